package com.telnonor.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.tools.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * Publishes a task to the circle passed in the intent. On success it returns the created
 * ExplosionDto as the "explosion" extra with RESULT_OK.
 */
public class PubTaskActivity extends BaseGuideToLoginActivity implements OnClickListener, TextWatcher {

    private static final String TAG = PubTaskActivity.class.getSimpleName();

    private RevelationCircleDto mCircle;

    private CheckBox mSameSchoolView;
    private EditText mContentView;
    private EditText mMoneyView;
    private TextView mFinishTimeView;
    private View btnTime;
    private Date mDate;
    private DatePickerDialog mDatePick = null;

    private RelativeLayout mRootView;
    private Button mBtnPost;
    /**
     * Integer.MIN_VALUE means the root has not been measured yet. The first layout pass stores the
     * baseline bottom.
     */
    private int rootBottom = Integer.MIN_VALUE;
    private boolean isChanged = false;
    private View mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The "circle" extra is required. Without it the screen closes at once. The overridden
        // finish() sees mContentView still null here, so no confirmation dialog appears.
        mCircle = getIntent().getParcelableExtra("circle");

        if (mCircle == null) {
            finish();
            return;
        }

        // The finish date defaults to today.
        mDate = new Date();

        setContentView(R.layout.activity_pub_order);
        mHintView = findViewById(R.id.ll_hint_view);
        btnTime = getViewById(R.id.btn_time);
        btnTime.setOnClickListener(this);
        mContentView = (EditText) getViewById(R.id.et_explosion_content);
        mMoneyView = (EditText) getViewById(R.id.et_money);
        mContentView.addTextChangedListener(this);
        mMoneyView.addTextChangedListener(this);

        mFinishTimeView = (TextView) getViewById(R.id.tv_date_pick);
        mFinishTimeView.setText(Util.formatTime(mDate, "yyyy-MM-dd"));
        mSameSchoolView = (CheckBox) getViewById(R.id.cb_same_school);
        mBtnPost = (Button) getViewById(R.id.btn_post);

        mRootView = (RelativeLayout) findViewById(R.id.rl_root);
        // Hide the hint while the soft keyboard shrinks the visible root area
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                    Rect r = new Rect();
                    mRootView.getGlobalVisibleRect(r);

                    // A bottom above the baseline is treated like the baseline. isChanged makes
                    // sure the hint is shown again only after it was hidden.
                    if (rootBottom == Integer.MIN_VALUE) {
                        rootBottom = r.bottom;
                    } else {
                        if (r.bottom < rootBottom) {
                            isChanged = true;
                            mHintView.setVisibility(View.GONE);
                        } else {
                            if (isChanged) {
                                isChanged = false;
                                mHintView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_post:
            pub();
            break;
        case R.id.btn_time:
            showDatePick();
            break;
        default:
            break;
        }

    }

    private void showDatePick() {
        // The dialog is built once and reused. Only year, month and day are overwritten, so the
        // time of day stays as when the dialog was built. DatePicker months are zero-based, like
        // Calendar.MONTH, so no conversion is needed.
        if (mDatePick == null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(mDate);
            mDatePick = new DatePickerDialog(PubTaskActivity.this, R.style.AppTheme_Dialog, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    mDate = calendar.getTime();
                    mFinishTimeView.setText(Util.formatTime(mDate, "yyyy-MM-dd"));

                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }
        mDatePick.show();
    }

    /**
     * Both fields are checked after trimming. The amount is sent as the trimmed text and never
     * parsed as a number.
     */
    private void pub() {

        String content = mContentView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        String money = mMoneyView.getText().toString().trim();

        if (TextUtils.isEmpty(money)) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }

        final ExplosionDto dto = new ExplosionDto();
        dto.setBid(money);
        dto.setContent(content);
        // The same-school flag is sent as "1" or "0".
        dto.setIssameschool(mSameSchoolView.isChecked() ? "1" : "0");
        dto.setCirleid(mCircle.getId());
        dto.setFinishtime(Util.formatTime(mDate, "yyyy-MM-dd"));

        SbdClient.addExplosion(PubTaskActivity.this, mMyUid, dto, new HttpResponseHandler<ResultDto>() {

            @Override
            public void onSuccess(final ResultDto result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The spinner is dismissed for any result. Only code "00" counts as
                        // success. Any other result leaves the screen open with no message.
                        dismissSpinningPopupWindow();
                        if (result != null && "00".equals(result.getCode())) {
                            // Clearing the content first lets the overridden finish() close
                            // without asking to discard.
                            mContentView.setText("");
                            Toast.makeText(PubTaskActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            // The DTO is completed with the server id and local values, so the
                            // caller receives a full item.
                            dto.setId(result.getId());
                            dto.setUserid(mMyUid);
                            dto.setSex(mUser.getSex());
                            dto.setTime(Util.formatTime(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            intent.putExtra("explosion", dto);

                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                super.onSuccess(result);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Uses untrimmed lengths. Whitespace-only input therefore enables the button, but pub()
        // still rejects it.
        mBtnPost.setEnabled(mContentView.getText().length() > 0 && mMoneyView.getText().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Asks for confirmation only when the trimmed content is non-empty. An amount alone does not
     * prompt.
     */
    @Override
    public void finish() {
        if (mContentView != null && !TextUtils.isEmpty(mContentView.getText().toString().trim())) {
            new AlertDialog.Builder(this).setTitle("是否放弃编辑").setNegativeButton("否", null
            ).setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishNoAnim();
                    // The slide-out animation is applied after finishNoAnim, on both paths.
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
                }
            }).show();
        } else {
            finishNoAnim();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
        }
    }
}
