/*
 * Lets a logged-in user accept an explosion task by writing a reply and picking a payment type,
 * then hands the created reply back to the calling screen. onCreate reads the task and the
 * starting payment index from the launching Intent. It puts a tappable label in the action bar
 * that cycles through the payment options. onClick checks the reply text and builds an
 * ExplosionReplyDto. addExplosionReply posts it and, when the server accepts it, returns it
 * through setResult with RESULT_OK.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ExplosionReplyDto;
import com.telnonor.client.interfaces.dtos.ResultDto;

/*******************************************************************************
 * <p>
 * 接单页面
 * <p/>
 ******************************************************************************/
public class AcceptExplosionActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

	private EditText mContentView;

	private ExplosionDto mExplosion;

	/**
	 * Index shared by mColor and mText: 0, 1 or 2. It is sent to the server as the reply's taker
	 * type.
	 */
	private int mPayType;

	/**
	 * The order of these colours must match the entries in R.array.payment_info, because both
	 * arrays are read with the same index.
	 */
	private int[] mColor = { R.color.payment_full, R.color.payment_half, R.color.payment_none };

	private String[] mText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mExplosion = (ExplosionDto) intent.getSerializableExtra("explosion");
		mPayType = intent.getIntExtra("payment", 0);

		// The payment index must fall between 0 and mColor.length - 1, which is 2. An index of 3
		// or -1, or a missing task, closes the screen before any view is built.
		if (mExplosion == null || mPayType > mColor.length - 1 || mPayType < 0) {
			finish();
		} else {
			// R.array.payment_info must have at least as many entries as mColor, or
			// mText[mPayType] below can go out of bounds.
			mText = getResources().getStringArray(R.array.payment_info);

			setContentView(R.layout.acitivity_accpet_task);

			View chanceLayout = getLayoutInflater().inflate(R.layout.abc_report, null);
			ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
			alp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			final TextView pv = (TextView) chanceLayout.findViewById(R.id.textView4);
			pv.setText(mText[mPayType]);
			pv.setTextColor(getResources().getColor(mColor[mPayType]));
			pv.setCompoundDrawables(null, null, null, null);
			getSupportActionBar().setCustomView(chanceLayout, alp);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			chanceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap moves to the next option and wraps past the last one, so 0 goes to
					// 1, then 2, then back to 0.
					mPayType++;

					if (mPayType > mColor.length - 1) {
						mPayType = 0;
					}

					pv.setText(mText[mPayType]);
					pv.setTextColor(getResources().getColor(mColor[mPayType]));
				}
			});

			mContentView = (EditText) getViewById(R.id.et_reply_content);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_post:
				String content = mContentView.getText().toString();

				if (TextUtils.isEmpty(content)) {
					Toast.makeText(this, "请输入接单宣言内容!", Toast.LENGTH_SHORT).show();
					break;
				}

				final ExplosionReplyDto dto = new ExplosionReplyDto();
				dto.setContent(content);
				dto.setSingleexplosionid(mExplosion.getId());
				dto.setTakertype(mPayType);

				addExplosionReply(dto);
				break;

			default:
				break;
		}
	}

	private void addExplosionReply(final ExplosionReplyDto dto) {
		SbdClient.addExplosionReply(this, mMyUid, dto, new HttpResponseHandler<ResultDto>() {
			@Override
			public void onFailure(int code, String error) {
				Toast.makeText(AcceptExplosionActivity.this, "发布接单申请失败", Toast.LENGTH_SHORT).show();

				super.onFailure(code, error);
			}

			@Override
			public void onSuccess(ResultDto result) {
				// Only the code "00" counts as accepted. Any other code shows the server's message
				// and keeps the screen open, so the user can retry.
				if ("00".equals(result.getCode())) {
					// The server returns only the new id. The remaining display fields are filled
					// in locally from the current user and the device clock, so the caller can
					// show the reply without fetching it again.
					dto.setHeadphoto("");
					dto.setNickname(mUser.getNickname());
					dto.setTimeline(System.currentTimeMillis());
					dto.setUserid(mMyUid);
					dto.setId(result.getId());

					Intent data = new Intent();
					data.putExtra("explosion_reply", dto);
					setResult(RESULT_OK, data);

					finish();
				} else {
					Toast.makeText(AcceptExplosionActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
