/*
 * Lets a logged-in user spend one shovel per attempt to dig up a secret from the server, and shows
 * the remaining shovel count in the action bar. Creation reads the current user, the shovel count
 * and the saved gender filter, then init() shows the count, subscribes to user updates and asks
 * for a refresh. A tap runs the digging animation and sends a request. A successful response costs
 * a shovel and either plays the fail animation or, after a delay, opens a decrypt screen chosen by
 * the secret's decrypt type. Without a logged-in user only a login prompt is shown.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.interfaces.dtos.SecretDtoV2;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;

/**
 * @category 锄密界面
 * @category 显示点卡数目，这里呈现点卡使用情况,点击锄密呈现各种状态
 */
public class DigSecretActivity extends BaseGuideToLoginActivity implements View.OnClickListener, MessageCallback {
    private static final String TAG = "DigSecretActivity";

    /**
     * The image and the button are both dig targets and are switched on and off together, except
     * on the no-secret path, where the image is re-enabled even with no shovels left.
     */
    private ImageView mDigAnimIV;
    private Button mDigBtn;
    private TextView mChanceCountTV;
    /**
     * User read at creation; the dig request sends its id, and each successful response writes the
     * new shovel count back into it.
     */
    private UserDto current;
    /**
     * Copied from the user's bucket number, lowered by one for each successful response and
     * replaced by each user update; at zero or below, digging is blocked.
     */
    private int mChanceCount;//剩余的次数
    /**
     * Gender filter for the dig: 0 random, 1 male, 2 female, and the menu treats any other value
     * as female. It is persisted under "pref_key_digsecret_selectpoint" and sent to the server as
     * a decimal string.
     */
    private int appoint=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dig_secret);
        // The count label sits in a custom action bar view rather than the content layout, so it
        // is looked up on the inflated view and exists even when no user is logged in.
        View actionbarDigSecret = getLayoutInflater().inflate(R.layout.abc_dig_secret, null);
        mChanceCountTV = (TextView) actionbarDigSecret.findViewById(R.id.abc_search_chance_count_tv);

        // Content width, full action bar height, aligned right and centred vertically.
        final ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        getSupportActionBar().setCustomView(actionbarDigSecret, alp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Without a user the rest of setup is skipped: init() never runs, so the dig views stay
        // unset, no user updates are received, and the dialog leading to registration is the only
        // way on.
        current = SBDApplication.getInstance().getCurrentUser();
        if (current == null) {
            new AlertDialog.Builder(this).setTitle("登陆提示")
                    .setMessage("您需要登陆后才能挖秘密.").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent viewIntent = new Intent(DigSecretActivity.this, RegisterActivity.class);
                            startActivity(viewIntent);
                            finishNoAnim();
                        }
                    }).show();

        } else {
            mChanceCount = current.getBucketnumber();
            // Restores the last chosen filter, defaulting to 0 (random), so the menu check and the
            // first request both use it.
            appoint=SBDApplication.getInstance().getPreferences().getInt("pref_key_digsecret_selectpoint", 0);
            init();
        }
       }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_filter, menu);
        //获取当前选定值
        menu.findItem(appoint == 0 ? R.id.search_filter_random : appoint == 1 ? R.id.search_filter_male : R.id.search_filter_female).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each filter item marks itself checked, updates appoint and saves it with commit(), so
        // the next dig and later visits use the same choice. For example, picking male sets
        // appoint to 1 and the request sends "1". Other items fall through to the superclass.
        int id = item.getItemId();
        if (id == R.id.search_filter_female) {
            item.setChecked(true);
            appoint = 2;
            SharedPreferences sharedPreferences = SBDApplication.getInstance().getPreferences();
            sharedPreferences.edit().putInt("pref_key_digsecret_selectpoint", appoint).commit();
        } else if (id == R.id.search_filter_male) {
            item.setChecked(true);
            appoint = 1;
            SharedPreferences sharedPreferences = SBDApplication.getInstance().getPreferences();
            sharedPreferences.edit().putInt("pref_key_digsecret_selectpoint", appoint).commit();
        } else if (id == R.id.search_filter_random) {
            item.setChecked(true);
            appoint = 0;
            SharedPreferences sharedPreferences = SBDApplication.getInstance().getPreferences();
            sharedPreferences.edit().putInt("pref_key_digsecret_selectpoint", appoint).commit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only after onCreate has set the layout and found the count label, and only for a
     * logged-in user.
     */
    private void init() {
        mDigBtn = (Button) findViewById(R.id.dig_btn);
        mDigAnimIV = (ImageView) findViewById(R.id.dig_anim_iv);
        mChanceCountTV.setText(String.valueOf(mChanceCount));
        // With zero or fewer shovels both targets start disabled; a later user update that brings
        // shovels back re-enables them.
        if (mChanceCount <= 0) {
            // 锄密机会为0
            Toast.makeText(this, "您的铲子已用完，去埋秘密赚铁铲吧!", Toast.LENGTH_SHORT).show();
            mDigBtn.setEnabled(false);
            mDigAnimIV.setEnabled(false);
        }

        // Registration comes before the refresh request so that an update the refresh triggers is
        // delivered to onReceiveMessage.
        SBDApplication.getInstance().getMessagePump().register(Message.Type.MY_USER_UPDATE, this);
        SBDApplication.getInstance().updateUser();
    }

    @Override
    public void onClick(View view) {

        // Only the two dig targets react, and only while shovels remain. This count check is what
        // stops a tap on the image from digging after the no-secret path re-enabled it at zero
        // shovels.
        if ((mDigAnimIV == view || mDigBtn==view) && mChanceCount > 0) {
            //判断网络
            NetworkState state = NetworkStateManager.getNetworkState();
            // With no network nothing changes and no shovel is spent.
            if (NetworkState.UNAVAILABLE.equals(state)) {
                Toast.makeText(this, "无网络可用，请检查网络!", Toast.LENGTH_SHORT).show();
            } else {
                // Both targets stay disabled while the request runs, so a second tap cannot start
                // a parallel dig.
                mDigBtn.setEnabled(false);
                mDigAnimIV.setImageResource(R.drawable.diging_anim);
                mDigAnimIV.setEnabled(false);
                AnimationDrawable animationDrawable = (AnimationDrawable) mDigAnimIV.getDrawable();
                animationDrawable.start();

                // The filter goes out as a string, e.g. appoint 2 becomes "2".
                SbdClient.getOneSecretV2(current.getId(), String.valueOf(appoint), new HttpResponseHandler<SecretDtoV2>() {
                    @Override
                    public void onSuccess(final SecretDtoV2 result) {
                        // Responses can arrive after the screen starts closing, so isFinishing()
                        // guards every UI change here and in each delayed task.
                        if (!isFinishing()) {
                            // Every successful response costs a shovel, whether or not a secret
                            // was found. For example, a count of 1 becomes 0, and the no-secret
                            // path then shows the toast and leaves the button off.
                            mChanceCount--;
                            current.setBucketnumber(mChanceCount);
                            mChanceCountTV.setText(String.valueOf(mChanceCount));
                            // A false code means no secret was found. The fail animation starts
                            // 2000 ms later, so the digging animation keeps playing until then.
                            if (!result.getCode()) {
                                TaskExecutor.scheduleTaskOnUiThread(
                                        2000, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    if (mChanceCount <= 0) {
                                                        // 锄密机会为0
                                                        Toast.makeText(DigSecretActivity.this, "您的铲子已用完，去埋秘密赚铁铲吧!", Toast.LENGTH_SHORT).show();

                                                    } else {
                                                        mDigBtn.setEnabled(true);
                                                    }
                                                    mDigAnimIV.setImageResource(R.drawable.dig_fail_anim);
                                                    mDigAnimIV.setEnabled(true);
                                                    AnimationDrawable animationDrawable = (AnimationDrawable) mDigAnimIV.getDrawable();
                                                    animationDrawable.start();
                                                }
                                            }
                                        }
                                );
                            } else {
                                // When a secret is found, the success animation starts 2000 ms
                                // later with the image kept disabled. The decrypt screen opens
                                // another 1000 ms after that, about three seconds after the
                                // response.
                                TaskExecutor.scheduleTaskOnUiThread(
                                        2000, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    mDigAnimIV.setImageResource(R.drawable.dig_success_anim);
                                                    mDigAnimIV.setEnabled(false);
                                                    AnimationDrawable animationDrawable = (AnimationDrawable) mDigAnimIV.getDrawable();
                                                    animationDrawable.start();
                                                    TaskExecutor.scheduleTaskOnUiThread(
                                                            1000, new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!isFinishing()) {
                                                                        Intent intent;
                                                                        // A decrypt type of "0" opens DecryptActivity with a
                                                                        // SecretDto copied field by field, where the decrypt
                                                                        // key becomes its sudoku. Any other type, including
                                                                        // null, sends the SecretDtoV2 itself to
                                                                        // JigsawDecryptActivity. Both screens receive it
                                                                        // under the extra key "secret".
                                                                        if("0".equals(result.getDecryptype())){
                                                                            intent = new Intent(DigSecretActivity.this, DecryptActivity.class);
                                                                            SecretDto secretDto=new SecretDto();
                                                                            secretDto.setId(result.getId());
                                                                            secretDto.setContent(result.getContent());
                                                                            secretDto.setPhotopath(result.getPhotopath());
                                                                            secretDto.setSudoku(result.getDecrypkey());
                                                                            secretDto.setTip(result.getTip());
                                                                            secretDto.setType(result.getType());
                                                                            secretDto.setUserid(result.getUserid());
                                                                            intent.putExtra("secret", secretDto);
                                                                        }else{
                                                                            intent = new Intent(DigSecretActivity.this, JigsawDecryptActivity.class);
                                                                            intent.putExtra("secret", result);
                                                                        }
                                                                        // This screen closes once the decrypt screen starts,
                                                                        // and the slide-in transition is applied after
                                                                        // finishing.
                                                                        startActivity(intent);
                                                                        finishNoAnim();
                                                                        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        }
                                );

                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        // A failed request spends no shovel: the count and the user stay as they
                        // were, and both targets are re-enabled after the fail animation starts
                        // and a busy toast is shown.
                        if (!isFinishing()) {
                            mDigAnimIV.setImageResource(R.drawable.dig_fail_anim);
                            mDigAnimIV.setEnabled(true);
                            AnimationDrawable animationDrawable = (AnimationDrawable) mDigAnimIV.getDrawable();
                            animationDrawable.start();
                            Toast.makeText(DigSecretActivity.this, "系统繁忙,请稍后再试!", Toast.LENGTH_SHORT).show();
                            mDigBtn.setEnabled(true);
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the message pump from calling into this activity after it is destroyed.
        SBDApplication.getInstance().getMessagePump().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
            case MY_USER_UPDATE:
                // Only reachable after init() registered this activity, which happens only when a
                // user is logged in.
                // Both targets are enabled only when they were off for want of shovels; during a
                // dig or after a find they stay off.
                int previousCount = mChanceCount;
                // The count is taken from the application's current user, replacing the value this
                // screen decremented locally.
                mChanceCount = SBDApplication.getInstance().getCurrentUser().getBucketnumber();
                mChanceCountTV.setText(String.valueOf(mChanceCount));
                if (previousCount <= 0 && mChanceCount > 0) {
                    mDigBtn.setEnabled(true);
                    mDigAnimIV.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }
}
