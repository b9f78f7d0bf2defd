/*
 * Shows the failure animation, then returns to DigSecretActivity either two seconds after the
 * window is attached or when the user taps the layout, whichever comes first.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telnonor.client.R;
import com.telnonor.client.lib.task.TaskExecutor;

public class DecryptFailActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.decrypt_secret_fail);
        setTitle("解密失败");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ImageView iv = (ImageView) findViewById(R.id.decrypt_secret_fail_iv);
        iv.setImageResource(R.drawable.store_anim);
        AnimationDrawable drawable = (AnimationDrawable) iv.getDrawable();
        drawable.start();

        // The timer is scheduled each time the window is attached.
        TaskExecutor.scheduleTaskOnUiThread(2000, new Runnable() {

            @Override
            public void run() {
                finishAndGotoDigSecretAct();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.decrypt_secret_fail_layout) {
            finishAndGotoDigSecretAct();
        }
    }

    private void finishAndGotoDigSecretAct() {
        // The isFinishing check makes the second trigger do nothing, whether the timer fires after
        // a tap or a tap comes after the timer, so DigSecretActivity starts only once.
        if (!isFinishing()) {
            finish();
            Intent i = new Intent(DecryptFailActivity.this, DigSecretActivity.class);
            startActivity(i);
        }
    }
}
