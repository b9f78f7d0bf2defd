/*
 * Lets the user compose a secret either as typed text or as a voice clip recorded by holding a
 * button, then hands it to JigsawStoreActivity in a StoreSecret extra. The activity is itself the
 * listener for clicks, record-button touches and text changes. Everything turns on two pieces of
 * shared state: the text in mContentTextET, and mAudioPath, which is set only after a recording
 * longer than zero seconds. turnToAudioMode and turnToTextMode swap the text and audio panels,
 * while toAudioReadyMode and toAudioDoneMode swap the record button for the done button inside the
 * audio panel. Leaving with unsaved text or audio goes through a confirmation dialog in finish.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.adapter.StoreSecret;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.widget.FloatView;

public class ConfideActivity extends BaseGuideToLoginActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener,
        TextWatcher {

    // 录音按钮上方150像素以内仍算录音区域，超出则取消录音
    private static final int CANCEL_RECORD_Y_DISTANCE = 150;
    private RadioButton mMultiDigSecretRB;
    private RadioButton mSingleDigSecretRB;

    private ImageView mTurnAudioIV;
    private ImageView mTurnTextIV;
    private ImageView mContentAudioIV;
    private ImageView mDeleteAudioIV;
    private Button mConfideTextDoneBtn;
    private Button mStartRecordBtn;
    private AudioRecorderHelper mAudioRecorderHelper;
    /**
     * Path of the last kept recording; null means nothing is kept. It is set only in onTouch when
     * the duration is positive and cleared only by the delete icon, and finish, playback and both
     * panel switches branch on it.
     */
    private String mAudioPath;
    private Button mConfideAudioDoneBtn;
    private EditText mContentTextET;
    private TextView mContentAudioTimeTV;

    private View mBottomTextLayout;
    private View mBottomAudioLayout;
    private TextView mContentAudioTipTV;
    private View mContentAudiolayout;
    /**
     * Created lazily by getFloatView on the first press of the record button and reused
     * afterwards; it is visible only while a press is being recorded.
     */
    private FloatView mFloatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confide_secret);

        // get tips click
        View rl = getLayoutInflater().inflate(R.layout.abc_play_tips, null);
        // The custom view fills the action bar height and sits at the right, centred vertically;
        // its clicks land in onClick.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        rl.setOnClickListener(this);
        getSupportActionBar().setCustomView(rl, lp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Must exist before any touch can reach onTouch; onDestroy releases it.
        mAudioRecorderHelper = new AudioRecorderHelper();
        init();
    }

    private void init() {
        mMultiDigSecretRB = (RadioButton) findViewById(R.id.confide_multi_rb);
        mMultiDigSecretRB.setOnCheckedChangeListener(this);
        mSingleDigSecretRB = (RadioButton) findViewById(R.id.confide_single_rb);
        mSingleDigSecretRB.setOnCheckedChangeListener(this);

        mTurnAudioIV = (ImageView) findViewById(R.id.confide_turn_audio_iv);
        mTurnTextIV = (ImageView) findViewById(R.id.confide_turn_text_iv);

        mContentAudioIV = (ImageView) findViewById(R.id.confide_content_audio_iv);
        mDeleteAudioIV = (ImageView) findViewById(R.id.confide_content_delete_audio_iv);

        mConfideTextDoneBtn = (Button) findViewById(R.id.confide_text_done_btn);
        mStartRecordBtn = (Button) findViewById(R.id.confide_start_record_btn);
        mConfideAudioDoneBtn = (Button) findViewById(R.id.confide_audio_done_btn);

        // Recording is driven by raw touch events rather than clicks, so that press, drag and
        // release can be told apart in onTouch.
        mStartRecordBtn.setOnTouchListener(this);

        mContentTextET = (EditText) findViewById(R.id.confide_content_text_et);
        // Each edit re-runs onTextChanged, which keeps the text done button enabled only while
        // there is text.
        mContentTextET.addTextChangedListener(this);

        mContentAudioTimeTV = (TextView) findViewById(R.id.confide_content_audio_time_tv);

        mContentAudioTipTV = (TextView) findViewById(R.id.confide_content_audio_tip_tv);
        mBottomTextLayout = findViewById(R.id.confide_text_rl);
        mBottomAudioLayout = findViewById(R.id.confide_audio_rl);

        // 录音区域
        mContentAudiolayout = findViewById(R.id.confide_content_audio_rl);
    }

    /**
     * Intercepts every close of the screen. If a recording is kept or the text box is non-empty,
     * the user must confirm in a dialog: "no" only dismisses it, and "yes" calls finishNoAnim with
     * a slide-out animation. With nothing entered, the screen closes at once through
     * super.finish().
     */
    @Override
    public void finish() {
        if (mAudioPath != null || !TextUtils.isEmpty(mContentTextET.getText().toString())) {
            new AlertDialog.Builder(this).setTitle("您确定要放弃埋秘密吗").setNegativeButton("否", null)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishNoAnim();
                            overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
                        }
                    }).show();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees whatever the helper holds once the activity is destroyed, whichever path closed
        // it.
        mAudioRecorderHelper.release();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // 切换成语音
        if (id == R.id.confide_turn_audio_iv) {
            turnToAudioMode();
        } else if (id == R.id.confide_text_done_btn) {
            // Hides the keyboard before switching screens so that it does not stay open over the
            // next one.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(mContentTextET.getWindowToken(), 0);
            }

            Intent i = new Intent(ConfideActivity.this, JigsawStoreActivity.class);
            // 保存信息
            StoreSecret s = new StoreSecret();
            s.setContent(mContentTextET.getText().toString());
            s.setNumber(mMultiDigSecretRB.isChecked() ? 2 : 1);
            s.setType(1);
            i.putExtra("storesecret", s);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            // Closes with finishNoAnim, not the finish override above, after the next screen has
            // been started.
            finishNoAnim();

        } else if (id == R.id.confide_turn_text_iv) {
            turnToTextMode();
        } else if (id == R.id.confide_audio_done_btn) {
            Intent i = new Intent(ConfideActivity.this, JigsawStoreActivity.class);
            // 保存信息
            StoreSecret s = new StoreSecret();
            s.setAudio(mAudioPath);
            s.setNumber(mMultiDigSecretRB.isChecked() ? 2 : 1);
            s.setType(2);
            i.putExtra("storesecret", s);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            finishNoAnim();
        } else if (id == R.id.confide_content_audio_iv) {
            // Tapping the clip toggles playback. While it plays, the tap stops it and restores the
            // idle icon; otherwise the tap starts playing mAudioPath.
            if (mAudioPath != null) {
                if (mAudioRecorderHelper.isPlaying()) {
                    mAudioRecorderHelper.stopPlaying();
                    mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
                } else {
                    // The icon switches to the playing image only once the player is prepared, and
                    // back to the idle image on completion or error.
                    mAudioRecorderHelper.startPlaying(mAudioPath, null, new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mContentAudioIV.setImageResource(R.drawable.audio_msg_play_ic);
                        }
                    }, new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
                        }
                    }, new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
                            // Returning false marks the error as unhandled, so MediaPlayer also
                            // calls the completion listener, which sets the same idle icon.
                            return false;
                        }
                    });
                }
            }
        } else if (id == R.id.confide_content_delete_audio_iv) {
            // Playback is stopped before the clip is discarded. Clearing mAudioPath also means
            // finish no longer prompts because of audio.
            if (mAudioPath != null && mAudioRecorderHelper.isPlaying()) {
                mAudioRecorderHelper.stopPlaying();
                mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
            }
            mAudioPath = null;
            toAudioReadyMode();
        } else if (id == R.id.abc_play_tips_ll) {
            Intent i = new Intent(ConfideActivity.this, ExplanationActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

        }
    }

    /**
     * Hides the text box and its done button and shows the audio panel. mAudioPath decides what
     * the clip area shows: with no recording only the tip is visible, and with one the clip, its
     * length and the delete icon are. The keyboard is hidden because the text box is gone.
     */
    private void turnToAudioMode() {
        mBottomTextLayout.setVisibility(View.GONE);

        mContentTextET.setVisibility(View.GONE);

        mBottomAudioLayout.setVisibility(View.VISIBLE);

        mContentAudiolayout.setVisibility(View.VISIBLE);
        if (mAudioPath == null) {
            mDeleteAudioIV.setVisibility(View.GONE);
            mContentAudioIV.setVisibility(View.GONE);
            mContentAudioTimeTV.setVisibility(View.GONE);
            mContentAudioTipTV.setVisibility(View.VISIBLE);
        } else {
            mDeleteAudioIV.setVisibility(View.VISIBLE);
            mContentAudioIV.setVisibility(View.VISIBLE);
            mContentAudioTimeTV.setVisibility(View.VISIBLE);
            mContentAudioTipTV.setVisibility(View.GONE);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mContentTextET.getWindowToken(), 0);
        }
    }

    /**
     * Shows the text box and its done button again and hides the audio panel, then opens the
     * keyboard for typing.
     */
    private void turnToTextMode() {
        mBottomTextLayout.setVisibility(View.VISIBLE);
        mContentTextET.setVisibility(View.VISIBLE);

        mBottomAudioLayout.setVisibility(View.GONE);
        mContentAudiolayout.setVisibility(View.GONE);
        if (mAudioPath == null) {
            mDeleteAudioIV.setVisibility(View.VISIBLE);
            mContentAudioIV.setVisibility(View.VISIBLE);
            mContentAudioTimeTV.setVisibility(View.VISIBLE);
            mContentAudioTipTV.setVisibility(View.GONE);
        } else {
            mDeleteAudioIV.setVisibility(View.GONE);
            mContentAudioIV.setVisibility(View.GONE);
            mContentAudioTimeTV.setVisibility(View.GONE);
            mContentAudioTipTV.setVisibility(View.VISIBLE);
        }

        // Focus must be on the text box before showSoftInput, which opens the keyboard only for
        // the focused view.
        mContentTextET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.showSoftInput(mContentTextET, InputMethodManager.SHOW_FORCED);
    }

    /**
     * State of the audio panel with nothing recorded: only the tip shows, the record button is
     * visible and enabled, and the done button is hidden and disabled, so the two buttons are
     * never usable at the same time.
     */
    private void toAudioReadyMode() {
        mDeleteAudioIV.setVisibility(View.GONE);
        mContentAudioIV.setVisibility(View.GONE);
        mContentAudioTimeTV.setVisibility(View.GONE);
        mContentAudioTipTV.setVisibility(View.VISIBLE);

        mConfideAudioDoneBtn.setVisibility(View.GONE);
        mConfideAudioDoneBtn.setEnabled(false);
        mStartRecordBtn.setVisibility(View.VISIBLE);
        mStartRecordBtn.setEnabled(true);
        mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
    }

    /**
     * State after a kept recording: the clip, its length and the delete icon show, and the done
     * button replaces the record button, so a new recording can start only after a delete.
     */
    private void toAudioDoneMode() {
        mDeleteAudioIV.setVisibility(View.VISIBLE);
        mContentAudioIV.setVisibility(View.VISIBLE);
        mContentAudioTimeTV.setVisibility(View.VISIBLE);
        mContentAudioTipTV.setVisibility(View.GONE);
        mStartRecordBtn.setVisibility(View.GONE);
        mStartRecordBtn.setEnabled(false);
        mConfideAudioDoneBtn.setVisibility(View.VISIBLE);
        mConfideAudioDoneBtn.setEnabled(true);

        // Resets the icon in case the previous clip was left showing the playing image.
        mContentAudioIV.setImageResource(R.drawable.audio_msg_ic);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    private FloatView getFloatView() {
        if (mFloatView == null) {
            mFloatView = new FloatView(this);
        }
        return mFloatView;
    }

    /**
     * Handles the record button's gesture. A press starts recording, and a release keeps the clip
     * if it lasted more than zero seconds. Dragging out of the zone or a cancelled gesture throws
     * the recording away. Returning false lets the button still process the events itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.confide_start_record_btn) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {

                // The float view and a 100 ms vibration signal that recording has begun.
                getFloatView().setVisible(true);

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                mAudioRecorderHelper.startRecording();
            } else if (action == MotionEvent.ACTION_UP) {

                getFloatView().setVisible(false);

                String path = mAudioRecorderHelper.stopRecording();
                // The duration is read from the file just written; a value of zero or less
                // discards the clip instead of keeping it.
                int duration = mAudioRecorderHelper.getAudioDurationSecond(path);
                if (duration > 0) {
                    mAudioPath = path;
                    L.d("@@@@@@@@@@@@@2 duration " + duration);
                    mContentAudioTimeTV.setText(ChatContent.toShowAudioLengthText(duration));
                    // For example, a four-second hold gives duration 4, which is formatted into
                    // the length label before the panel switches to its done state.
                    toAudioDoneMode();
                } else {
                    // A zero-length clip is cancelled and the event consumed; mAudioPath keeps its
                    // earlier value.
                    mAudioRecorderHelper.cancelRecording();
                    return true;
                }

            } else if (action == MotionEvent.ACTION_MOVE) {
                // getRawY is relative to the screen, matching the screen coordinates that
                // isInRecordTouchZone compares against. Every move outside the zone hides the
                // float view and cancels again.
                if (!isInRecordTouchZone(v, (int) event.getRawY())) {

                    getFloatView().setVisible(false);
                    mAudioRecorderHelper.cancelRecording();

                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                getFloatView().setVisible(false);
                mAudioRecorderHelper.cancelRecording();
            }
            return false;
        }
        return false;
    }

    /**
     * Caches the record zone as [upper limit, lower limit] in screen Y. It is filled on the first
     * call to isInRecordTouchZone and reused afterwards, so it reflects where the button was at
     * that moment.
     */
    private int[] mYLocation = null;

    /**
     * Returns true when y lies strictly between the button's top minus CANCEL_RECORD_Y_DISTANCE
     * and its bottom. For example, a top at 800 px and a drawing-rect bottom of 120 give the range
     * 650 to 920, so y = 700 stays in while y = 650 or y = 930 cancels.
     */
    private boolean isInRecordTouchZone(View recordView, int y) {

        if (mYLocation == null) {
            mYLocation = new int[2];
            Rect r = new Rect();
            recordView.getDrawingRect(r);

            recordView.getLocationOnScreen(mYLocation);
            // Order matters: element 1 still holds the top from getLocationOnScreen when the upper
            // limit is written into element 0, and element 1 is overwritten last.
            mYLocation[0] = mYLocation[1] - CANCEL_RECORD_Y_DISTANCE;
            mYLocation[1] = r.bottom + mYLocation[1];
        }

        return !(mYLocation[0] >= y || y >= mYLocation[1]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text disables the text done button, so a blank text secret cannot be submitted
        // through it.
        mConfideTextDoneBtn.setEnabled(mContentTextET.getText().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
