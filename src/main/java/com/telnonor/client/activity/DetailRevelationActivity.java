/*
 * Shows one revelation with its replies and lets the user favor, hate, share, report, copy and
 * reply to it. The revelation comes serialized in the launching intent; onCreate builds a header
 * view and a reply adapter over it, then updateData reloads both from the server, as every
 * pull-to-refresh does too. Favor, hate, share and the comment bar are routed through
 * onOptionClick, which updates the shared mRevelation and header at once and sends a type code
 * through comment, whose callbacks undo a favor or hate the server refuses. The back key first
 * closes the comment bar, and finish hands the current mRevelation back as the result.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.DetailRevelationAdapter;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PhotoDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.RevelationReplyDto;
import com.telnonor.client.pojo.ShareModel;
import com.telnonor.client.tools.AppUtils;
import com.telnonor.client.widget.RevelationHeaderView;
import com.telnonor.client.widget.UMShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the list, the two bottom toolbars and the floating reaction icons, and acts as click
 * listener for the toolbar buttons and as the header's photo and option listener.
 */
public class DetailRevelationActivity extends BaseImageFetcherActivity implements
        View.OnClickListener, RevelationHeaderView.OnPhotoClickListener {
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Whether a posted reply is sent as anonymous; starts true and is flipped by the anonymous
     * toggle, which mirrors it in mAnonymous's selected state.
     */
    private boolean isAnonymous = true;
    private RevelationDto mRevelation;
    private DetailRevelationAdapter mReplyAdapter;
    private RevelationHeaderView mHeaderView;
    private RelativeLayout mRootView;
    private EditText mReplyView;
    private UMShareDialog mShareBox;
    /**
     * Filled in by the post in onCreate once the window is laid out; until then both heights are
     * 0, so an icon animated earlier sits lower by their sum.
     */
    private int mActionBarHeight;
    private int mStatusHeight;
    private ListView mListView;
    private View mOptionBar;
    private View mCommentBar;
    private ImageView mRedFavorView;
    private ImageView mRedHateView;
    private ImageView mAnonymous;
    /**
     * True while the comment bar replaces the option bar; onOptionClick, a successful reply and
     * onBackPressed keep it in step with the bars' visibility.
     */
    private boolean mCommentMode = false;
    /**
     * Share callback handed to the share dialog. Only code 200 counts as a share: the local share
     * count is bumped, the header redrawn through post, and the share is reported to the server as
     * type 5, which comment never rolls back.
     */
    private SocializeListeners.SnsPostListener mListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA shareMedia, int code, SocializeEntity entity) {
            if (code == 200) {
                mRevelation.setShare(mRevelation.getShare() + 1);
                mHeaderView.post(new Runnable() {
                    @Override
                    public void run() {
                        mHeaderView.refresh();
                    }
                });
                Toast.makeText(DetailRevelationActivity.this, "分享成功.", Toast.LENGTH_SHORT)
                        .show();
                comment(5, "");
            } else {
                Toast.makeText(DetailRevelationActivity.this, "分享失败", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must pass the revelation under this key; without it the screen closes before
        // any view is built, which is why onDestroy checks the adapter for null.
        mRevelation = (RevelationDto) intent.getSerializableExtra("revelation");
        if (mRevelation == null) {
            finish();
            return;
        }
        this.mImageFetcher.setLoadingImage(R.drawable.action_bar_logo);
        mRootView = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.activity_detail_revelation, null);
        setContentView(mRootView);
        // The custom action bar view, pinned right and vertically centered, is the entry point to
        // the report dialog.
        View chanceLayout = getLayoutInflater().inflate(R.layout.abc_report,
                null);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        alp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        getSupportActionBar().setCustomView(chanceLayout, alp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        chanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });
        mOptionBar = getViewById(R.id.bottom_option_toolbar);
        mCommentBar = getViewById(R.id.bottom_comment_toolbar);
        // Callers may open the screen straight into reply mode, swapping the option toolbar for
        // the comment toolbar from the start.
        mCommentMode = intent.getBooleanExtra("isComment", false);
        if (mCommentMode) {
            mCommentBar.setVisibility(View.VISIBLE);
            mOptionBar.setVisibility(View.GONE);
        }
        mRedFavorView = (ImageView) getViewById(R.id.iv_favor);
        mRedHateView = (ImageView) getViewById(R.id.iv_hate);
        // A revelation already favored by this user shows the red favor icon from the start; the
        // hate icon gets no such initial state.
        if (mRevelation.getIsexpect() == 1) {
            mRedFavorView.setImageResource(R.drawable.red_love);
        }

        this.mPtrFrame = (PtrClassicFrameLayout) this
                .findViewById(R.id.rotate_header_list_view_frame);
        this.mPtrFrame.setLastUpdateTimeRelateObject(this);
        // Pulling the list down far enough reloads both the detail and the replies through
        // updateData.
        this.mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                DetailRevelationActivity.this.updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                    View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        // With pull-to-refresh off, the refresh fires on release once the pull exceeds 1.2 times
        // the header height, and the header stays visible while loading.
        this.mPtrFrame.setResistance(1.7f);
        this.mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        this.mPtrFrame.setDurationToClose(200);
        this.mPtrFrame.setDurationToCloseHeader(1000);
        this.mPtrFrame.setPullToRefresh(false);
        this.mPtrFrame.setKeepHeaderWhenRefresh(true);

        mListView = (ListView) this.getViewById(R.id.lv_revelation);
        mHeaderView = new RevelationHeaderView(this, mRevelation);
        mHeaderView.setOnPhotoClickListener(this);
        // The header is added before setAdapter, as ListView requires on older platform versions.
        mListView.addHeaderView(mHeaderView);
        // A long press on the header offers a one-item dialog that copies the revelation text to
        // the clipboard.
        mHeaderView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] reportList = new String[1];
                reportList[0] = "复制到剪切板";
                AlertDialog.Builder listDia = new AlertDialog.Builder(DetailRevelationActivity.this);
                listDia.setTitle("复制");
                listDia.setItems(reportList,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Before Honeycomb only android.text.ClipboardManager exists;
                                // later versions return android.content.ClipboardManager from the
                                // same service name.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    ClipboardManager cp = (ClipboardManager) DetailRevelationActivity.this
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cp.setText(mRevelation.getContent());
                                } else {
                                    android.content.ClipboardManager clip =
                                            (android.content.ClipboardManager) DetailRevelationActivity.this
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    clip.setText(mRevelation.getContent());
                                }
                                Toast.makeText(DetailRevelationActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                listDia.create().show();
                return true;
            }
        });
        // The adapter receives the pull frame and the user id together with the revelation, and
        // loads replies itself on refresh.
        mReplyAdapter = new DetailRevelationAdapter(this, mRevelation,
                mPtrFrame, mMyUid);
        mListView.setAdapter(mReplyAdapter);

        mReplyView = (EditText) getViewById(R.id.et_reply_content);
        mAnonymous = (ImageView) getViewById(R.id.iv_anonymous);
        mAnonymous.setSelected(isAnonymous);
        getViewById(R.id.ll_anonymous).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAnonymous = !isAnonymous;
                        mAnonymous.setSelected(isAnonymous);
                    }
                });

        // The first load starts here, once the header, the adapter and the toolbars all exist.
        updateData();
        // Posted so it runs after layout, when the visible frame and the action bar height are
        // known; frame.top is the status bar height. Both are later subtracted from screen
        // coordinates in addAnimImageView.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                mStatusHeight = frame.top;
                mActionBarHeight = getSupportActionBar().getHeight();
            }
        });
    }

    /**
     * Fetches a fresh copy of the revelation; the result replaces mRevelation and is pushed into
     * the header on the UI thread, so later counts start from server values.
     */
    private void loadDetail() {
        SbdClient.getDetailRevelationById(this, mMyUid, mRevelation.getId(),
                new HttpResponseHandler<RevelationDto>() {
                    @Override
                    public void onSuccess(final RevelationDto result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRevelation = result;
                                mHeaderView
                                        .setRevelation(mRevelation);
                            }
                        });
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        super.onFailure(code, error);
                    }
                });
    }

    /**
     * Lists the report reasons from resources; the chosen position becomes the report type sent
     * through comment.
     */
    private void showReportDialog() {
        String[] reportList = getResources().getStringArray(R.array.report_list);
        AlertDialog.Builder listDia = new AlertDialog.Builder(this);
        listDia.setTitle("举报该用户");
        listDia.setItems(reportList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                int result = 0;
                // Positions 0 to 2 map to themselves; any further entry in the array would fall
                // back to type 0.
                switch (position) {
                case 0:
                    result = 0;
                    break;
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                }
                comment(result, "");
            }
        });
        listDia.create().show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 1 is the only entry, matched in onContextItemSelected.
        menu.add(0, 1, 0, "复制到剪切板");
    }

    /**
     * Copies the revelation text with the same version split as the header's long-press dialog,
     * but without a toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cp = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cp.setText(mRevelation.getContent());
            } else {
                android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(mRevelation.getContent());
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_post:
            // Empty text sends nothing; otherwise the keyboard is hidden and a reply is built from
            // the signed-in user's name, photo and id with a local timestamp.
            String content = mReplyView.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                AppUtils.hideInputMethod(mReplyView);
                final RevelationReplyDto replyDto = new RevelationReplyDto();
                replyDto.setContent(content);
                replyDto.setRevelationid(mRevelation.getId());
                // The server takes the anonymous flag as the string "1" or "0".
                replyDto.setIsanonymous(isAnonymous ? "1" : "0");
                replyDto.setNickname(mUser.getNickname());
                replyDto.setUserid(mMyUid);
                replyDto.setHeadphoto(mUser.getHeadphoto());
                replyDto.setTimeline(System.currentTimeMillis());

                SbdClient.addReveReply(this, mMyUid, replyDto,
                        new HttpResponseHandler<ResultDto>() {
                            @Override
                            public void onFailure(int code, String error) {
                            }

                            @Override
                            public void onSuccess(ResultDto result) {
                                // Only result code "00" counts as accepted: the input is cleared,
                                // the option bar returns, the comment count rises by one and the
                                // reply, now carrying the server id, is appended to the list. Any
                                // other code or a failure leaves the typed text in place.
                                if ("00".equals(result.getCode())) {
                                    mReplyView.setText("");
                                    mCommentBar.setVisibility(View.GONE);
                                    mCommentMode = false;
                                    mOptionBar.setVisibility(View.VISIBLE);
                                    mRevelation.setComment(mRevelation.getComment() + 1);
                                    mHeaderView.setRevelation(mRevelation);
                                    replyDto.setId(result.getId());
                                    mReplyAdapter.addReply(replyDto);
                                }
                            }
                        });
            }
            break;
        case R.id.tv_share:
            // Buttons map to the option type codes: 5 share, 3 favor, 4 hate, -1 open the comment
            // bar. Favor and hate pass their icons so the floating animation starts where the icon
            // is.
            onOptionClick(v, 5);
            break;
        case R.id.btn_favor:
            onOptionClick(mRedFavorView, 3);
            break;
        case R.id.btn_hate:
            onOptionClick(mRedHateView, 4);
            break;
        case R.id.tv_comment:
            onOptionClick(v, -1);
            break;
        default:
            break;
        }
    }

    /**
     * Reloads the header data and the reply list together; called from onCreate and from every
     * pull-to-refresh.
     */
    protected void updateData() {
        loadDetail();
        mReplyAdapter.refresh();
    }

    /**
     * Opens the photo viewer at the tapped photo; the list is cast to ArrayList so it can travel
     * as a serializable extra.
     */
    @Override
    public void onPictureClick(View view, int position, List<PhotoDto> photos) {
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("pos", position);
        intent.putExtra("photos", (ArrayList<PhotoDto>) photos);
        startActivity(intent);
    }

    /**
     * Type codes match those sent to the server: 3 favor, 4 hate, 5 share; -1 only switches to the
     * comment bar and sends nothing.
     */
    @Override
    public void onOptionClick(View view, int type) {
        switch (type) {
        case -1:
            mCommentMode = true;
            mCommentBar.setVisibility(View.VISIBLE);
            mOptionBar.setVisibility(View.GONE);
            break;
        case 3:
            // A favor is applied before the server answers: flag and count go up, the icon turns
            // red and floats away, then type 3 is sent; comment reverses all of it if the request
            // fails or is refused.
            if (mRevelation.isInteractive()) {
                mRevelation.setIsexpect(1);
                mRevelation.setExpect(mRevelation.getExpect() + 1);
                mHeaderView.refresh();
                mRedFavorView.setImageResource(R.drawable.red_love);
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                addAnimImageView(R.drawable.red_love, location);
                comment(3, "");
            } else {
                // When the revelation no longer allows a reaction, the toast says which one was
                // already given, checking hate before favor.
                if (mRevelation.getIsbored() == 1) {
                    Toast.makeText(this, R.string.already_borded,
                            Toast.LENGTH_SHORT).show();
                } else if (mRevelation.getIsexpect() == 1) {
                    Toast.makeText(this, R.string.already_expect,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case 4:
            // A hate updates flag and count locally and animates the hate drawable from the tapped
            // view, but leaves mRedHateView unchanged; comment undoes the count on failure.
            if (mRevelation.isInteractive()) {
                mRevelation.setIsbored(1);
                mRevelation.setBored(mRevelation.getBored() + 1);
                mHeaderView.refresh();
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                addAnimImageView(R.drawable.hate, loc);
                comment(4, "");
            } else {
                if (mRevelation.getIsbored() == 1) {
                    Toast.makeText(this, R.string.already_borded,
                            Toast.LENGTH_SHORT).show();
                } else
                    if (mRevelation.getIsexpect() == 1) {
                    Toast.makeText(this, R.string.already_expect,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case 5:
            share();
            break;
        }
    }

    /**
     * Places a floating copy of the icon at a screen position converted to root-view coordinates.
     * For example, an icon at screen y 1700 with a 50 pixel status bar and a 112 pixel action bar
     * gets a top margin of 1538.
     */
    private void addAnimImageView(int resId, int[] loc) {
        final ImageView view = new ImageView(this);
        view.setImageResource(resId);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.leftMargin = loc[0];
        lp2.topMargin = loc[1] - mActionBarHeight - mStatusHeight;
        mRootView.addView(view, lp2);
        startAnimation(view);
    }

    /**
     * The share dialog and its model are built once, on first use, so later changes to
     * mRevelation's text do not reach it.
     */
    private void share() {
        if (mShareBox == null) {
            ShareModel model = new ShareModel();
            model.setShareName("ShareRevalation");
            model.setText(mRevelation.getContent());
            model.setTitle("说不得");
            model.setUrl("http://fusion.qq.com/cgi-bin/qzapps/unified_jump?appid=" +
                    "YOUR_QQ_APP_ID&from=mqq&actionFlag=0&params=" +
                    "pname%3Dcom.sbd.client%26versioncode%3D2%26actionflag%3D0%26channelid%3D");
            mShareBox = new UMShareDialog(this, model, mListener);
        }
        mShareBox.show();
    }

    /**
     * Fades the icon from opaque to clear, grows it to 1.4 times around its center and moves it
     * 150 pixels up, all over one second with one shared interpolator.
     */
    private void startAnimation(final View view) {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(1000);
        set.addAnimation(alpha);
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        set.addAnimation(scale);
        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -150);
        translate.setDuration(1000);
        set.addAnimation(translate);
        view.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Removal is posted so the view leaves the hierarchy after the drawing pass
                    // that ends the animation, not during it.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            mRootView.removeView(view);
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * In comment mode back only closes the comment bar and restores the option bar; a second back
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mCommentMode) {
            mCommentMode = false;
            mCommentBar.setVisibility(View.GONE);
            mOptionBar.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Always returns RESULT_OK with the current revelation, so the caller can pick up changed
     * counts and flags whichever way the screen closes.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("revelation", mRevelation);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Sends one action to the server: types 0 to 2 are reports, 3 favor, 4 hate and 5 share. A
     * null or empty reason is sent as an empty string.
     */
    private void comment(final int type, final String reason) {
        String s = reason;
        if (TextUtils.isEmpty(s)) {
            s = "";
        }
        SbdClient.comment(this, mMyUid, mRevelation.getId(), s, type,
                new HttpResponseHandler<ResultDto>() {
                    @Override
                    public void onSuccess(
                            final ResultDto result) {
                        // "00" means accepted; only reports need feedback then, since favor, hate
                        // and share were already applied locally.
                        if ("00".equals(result.getCode())) {
                            switch (type) {
                            case 0:
                            case 1:
                            case 2:
                                runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(DetailRevelationActivity.this, "举报已提交", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                break;
                            default:
                                break;
                            }
                        } else {
                            // A refused report shows the server's message on the UI thread.
                            switch (type) {
                            case 0:
                            case 1:
                            case 2:
                                runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(DetailRevelationActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                break;
                            // A rejected favor or hate restores the flag and takes back the +1
                            // from onOptionClick. A rejected favor also resets the red favor icon
                            // to the plain one, as onFailure does.
                            case 3:
                                mRevelation.setIsexpect(0);
                                mRevelation.setExpect(mRevelation.getExpect() - 1);
                                mHeaderView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHeaderView.refresh();
                                        mRedFavorView.setImageResource(R.drawable.love);
                                    }
                                });
                                break;
                            case 4:
                                mRevelation.setIsbored(0);
                                mRevelation.setBored(mRevelation.getBored() - 1);
                                mHeaderView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHeaderView.refresh();
                                    }
                                });
                                break;
                            default:
                                break;
                            }
                        }
                        super.onSuccess(result);
                    }

                    // A failed request rolls favor and hate back as a refused one does, and a
                    // failed report gets its own toast; a failed share keeps its raised count.
                    @Override
                    public void onFailure(int code, String error) {
                        switch (type) {
                        case 0:
                        case 1:
                        case 2:
                            runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(DetailRevelationActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            break;
                        case 3:
                            mRevelation.setIsexpect(0);
                            mRevelation.setExpect(mRevelation.getExpect() - 1);
                            mHeaderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHeaderView.refresh();
                                    mRedFavorView.setImageResource(R.drawable.love);
                                }
                            });
                            break;
                        case 4:
                            mRevelation.setIsbored(0);
                            mRevelation.setBored(mRevelation.getBored() - 1);
                            mHeaderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHeaderView.refresh();
                                }
                            });
                            break;
                        default:
                            break;
                        }
                        super.onFailure(code, error);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The adapter is cleared before the base class tears down the activity; a screen closed at
        // once for want of a revelation has none.
        if (mReplyAdapter != null) {
            mReplyAdapter.clear();
        }
        super.onDestroy();
    }

    /**
     * Passes the result to the share service's single sign-on handler for this request code, so a
     * sign-in started from the share dialog can finish its authorization before the share goes on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mShareBox != null && mShareBox.getUMSocialService() != null) {
            UMSsoHandler ssoHandler = mShareBox.getUMSocialService().getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
