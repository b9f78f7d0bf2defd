/*
 * Lets the user guess which of nine positions over a secret's background image hides the secret,
 * with three attempts. The correct position is the single digit in the sudoku field of the
 * "secret" extra. Each tap goes through handlePositionClick, which counts down decyptChance. On a
 * hit, or when attempts run out, it reports the result through updateDecryptResult. The server
 * reply then chooses between DecryptSuccessActivity and, after a one-second delay,
 * DecryptFailActivity.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.DecryptSecretResultDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.FileDownloadHelper;
import com.telnonor.client.tools.ProgressUpdateListener;

import java.io.File;

public class DecryptActivity extends BaseGuideToLoginActivity implements View.OnClickListener {

    private static final String TAG = "DecryptActivity";
    /**
     * Read once from the intent; onCreate finishes the screen before any other use if it is
     * missing or invalid.
     */
    private SecretDto secret;
    private TextView mDecyptTipTV;
    private TextView mDecyptUserTipTV;

    /**
     * The digit parsed from the sudoku field; onClick compares it with the position numbers 1 to
     * 9.
     */
    private int rightPosition;
    /**
     * Attempts left. It is formatted into the tip text, and reaching 0 ends the guessing.
     */
    private int decyptChance = 3;

    private View mSelectStoreLayout;
    /**
     * Set on the first hit. After that, handlePositionClick ignores every tap, so a hit is
     * reported only once.
     */
    private Boolean isSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        secret = getIntent().getParcelableExtra("secret");

        // Accepts only a sudoku of exactly one digit; for example, "7" gives rightPosition 7.
        // Anything else, or no secret at all, closes the screen before the layout is set, so init
        // never runs on bad data.
        if (secret == null || TextUtils.isEmpty(secret.getSudoku()) || !TextUtils.isDigitsOnly(secret.getSudoku())
                || secret.getSudoku().length() != 1) {
            finish();
        } else {
            setContentView(R.layout.decrypt_secret);

            rightPosition = Integer.parseInt(secret.getSudoku());

            init();
        }
    }

    private void init() {
        mSelectStoreLayout = findViewById(R.id.select_descryt_layout);
        loadBackroundImage();

        mDecyptTipTV = (TextView) findViewById(R.id.decypt_tip_tv);
        String tip = getString(R.string.decypt_tip);
        // The string resource takes the remaining attempts as its format argument, and the result
        // is rendered as HTML.
        tip = String.format(tip, decyptChance);
        mDecyptTipTV.setText(Html.fromHtml(tip));
        mDecyptUserTipTV = (TextView) findViewById(R.id.decypt_user_tip_tv);
        // Without a tip from the secret, the view keeps the layout's text.
        if (!TextUtils.isEmpty(secret.getTip())) {
            mDecyptUserTipTV.setText(secret.getTip());
        }
    }

    /**
     * Picks the background from photopath. A "system" prefix names a bundled drawable; anything
     * else is treated as a download location cached under the take_photo files dir. Any exception,
     * including a null photopath, falls back to the store_bg_defualt1 drawable.
     */
    private void loadBackroundImage() {
        String packageName = getPackageName();
        String backround = secret.getPhotopath();
        try {
            // 加载系统资源
            if (backround.startsWith("system")) {
                String backroundName = backround.replaceFirst("system://", "");
                L.d(backroundName);
                int id = getResources().getIdentifier(backroundName, "drawable", packageName);
                mSelectStoreLayout.setBackgroundResource(id);

            } else {

                // The cache file name comes from the path's hashCode, so the same photopath always
                // maps to the same file and later visits skip the download.
                final File backroundFile = new File(
                        SBDApplication.getInstance().getMyFilesDir("take_photo").getAbsolutePath() + String.format("/secret_backround_%d", backround.hashCode()));
                if (backroundFile.exists()) {
                    mSelectStoreLayout.setBackgroundDrawable(Drawable.createFromPath(backroundFile.getPath()));
                } else {
                    FileDownloadHelper.downloadFileByTaskExecutor(backround, backroundFile, 1, new ProgressUpdateListener() {

                        @Override
                        public void onComplete() {
                            // The view is updated through runOnUiThread, since the completion
                            // callback is not assumed to arrive on the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mSelectStoreLayout.setBackgroundDrawable(Drawable.createFromPath(backroundFile.getPath()));
                                }
                            });
                        }
                    });
                }

            }
        } catch (Exception e) {
            L.e(String.format("加载秘密解密图片失败:%s",e.toString()));
            int id = getResources().getIdentifier("store_bg_defualt1", "drawable", packageName);
            mSelectStoreLayout.setBackgroundResource(id);
        }
    }

    /**
     * Used once attempts reach zero, so that no further position can be tapped.
     */
    private void disableAllPosition() {
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_1).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_2).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_3).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_4).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_5).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_6).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_7).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_8).setEnabled(false);
        mSelectStoreLayout.findViewById(R.id.select_descryt_position_9).setEnabled(false);

    }

    /**
     * Worked case with rightPosition 5: tapping 2 leaves 2 attempts and marks it wrong, tapping 8
     * leaves 1, and tapping 5 marks it right and reports success. Had the third tap missed, all
     * positions would be disabled and a failure reported. Each tapped position is disabled so it
     * cannot cost a second attempt.
     */
    private void handlePositionClick(View v, boolean hitRightPos) {
        if (!isSuccess) {
            decyptChance--;

            // Runs before the hit check, so a hit on the last attempt still disables the grid
            // before success is reported.
            if (decyptChance == 0) {
                disableAllPosition();
            }

            v.setEnabled(false);
            if (hitRightPos) {
                isSuccess = true;
                v.setBackgroundResource(R.drawable.decrypt_position_true_selector);

                updateDecryptResult(hitRightPos);
            } else {
                String tip = getString(R.string.decypt_tip);
                tip = String.format(tip, decyptChance);
                mDecyptTipTV.setText(Html.fromHtml(tip));
                v.setBackgroundResource(R.drawable.decrypt_position_false_selector);

                if (decyptChance == 0) {
                    updateDecryptResult(hitRightPos);
                }
            }
        }
    }

    private void updateDecryptResult(final boolean hitRightPos) {

        DecryptSecretResultDto dto = new DecryptSecretResultDto();
        dto.setId(secret.getId());
        // The server receives the secret id and "1" for a hit or "0" for a miss.
        dto.setIssuccess(hitRightPos ? "1" : "0");

        SbdClient.decryptSecretResult(this, SBDApplication.getInstance().getCurrentUser().getId(), dto,
                new HttpResponseHandler<ResultDto>() {

                    @Override
                    public void onSuccess(ResultDto result) {
                        // A hit counts as success only with result code "00"; any other code shows
                        // the busy message and goes to the fail screen. A reported miss goes to
                        // the fail screen without a message, whatever the reply.
                        if (hitRightPos) {
                            if (result.getCode().equals("00")) {
                                decryptSuccess();
                            } else {
                                failHandler(true);
                            }
                        } else {
                            failHandler(false);
                        }
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        // A request failure always ends on the fail screen, with the busy message.
                        failHandler(true);
                    }
                });
    }

    private void failHandler(boolean error) {
        if (error) {
            Toast.makeText(DecryptActivity.this, "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        }

        // The one-second delay keeps the toast and the marked positions on screen before the
        // switch.
        TaskExecutor.scheduleTaskOnUiThread(1000, new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(DecryptActivity.this, DecryptFailActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                finishNoAnim();
            }
        });
    }

    private void decryptSuccess() {
        Intent i = new Intent(DecryptActivity.this, DecryptSuccessActivity.class);
        // The same secret is passed on under the "secret" key.
        i.putExtra("secret", secret);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        finishNoAnim();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Maps each of the nine position ids to its number 1 to 9 and counts it a hit when that
        // number equals rightPosition; other ids are ignored.
        switch (id) {
            case R.id.select_descryt_position_1:
                handlePositionClick(v, rightPosition == 1);
                break;
            case R.id.select_descryt_position_2:
                handlePositionClick(v, rightPosition == 2);
                break;
            case R.id.select_descryt_position_3:
                handlePositionClick(v, rightPosition == 3);
                break;
            case R.id.select_descryt_position_4:
                handlePositionClick(v, rightPosition == 4);
                break;
            case R.id.select_descryt_position_5:
                handlePositionClick(v, rightPosition == 5);
                break;
            case R.id.select_descryt_position_6:
                handlePositionClick(v, rightPosition == 6);
                break;
            case R.id.select_descryt_position_7:
                handlePositionClick(v, rightPosition == 7);
                break;
            case R.id.select_descryt_position_8:
                handlePositionClick(v, rightPosition == 8);
                break;
            case R.id.select_descryt_position_9:
                handlePositionClick(v, rightPosition == 9);
                break;
        }
    }
}
