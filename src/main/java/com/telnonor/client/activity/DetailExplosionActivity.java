/*
 * Shows one explosion item with its replies and lets the user answer it with a payment choice,
 * accept a reply if they own it, report it, or share it. onCreate reads the item from the
 * launching intent and builds a pull-to-refresh list with a header view. It then calls updateData,
 * which reloads the item into the header and refreshes the reply adapter. The isOwner and isFinish
 * flags are set once at creation and decide which taps do anything. Reports and a successful share
 * are both posted through comment with a numeric type. A payment choice opens another screen, and
 * the reply it creates comes back through onActivityResult.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.adapter.ExplosionReplyAdapter;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ExplosionReplyDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.pojo.ShareModel;
import com.telnonor.client.widget.ExplosionHeaderView;
import com.telnonor.client.widget.UMShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class DetailExplosionActivity extends BaseGuideToLoginActivity implements View.OnClickListener {
    /**
     * Values of the "mode" intent extra. USER_MODE hides the bottom toolbar, and any other value
     * leaves it visible.
     */
    public final static int CIRLE_MODE = 1;
    public final static int USER_MODE = 2;

    private ListView mListView;

    private ExplosionReplyAdapter mReplyAdapter;
    private ExplosionDto mExplosion;
    private PtrClassicFrameLayout mPtrFrame;
    private View mBottomView;
    /**
     * Computed once in onCreate: isOwner when the current user id equals the item's user id,
     * isFinish when the item's status is 1. Later status changes do not update these flags.
     */
    private boolean isOwner = false;
    private boolean isFinish = false;
    /**
     * Set from the "share" extra; when true, the share dialog opens right after the first data
     * load is requested.
     */
    private boolean isShowShare = false;

    private ExplosionHeaderView mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a serialized "explosion" extra there is nothing to show, so the activity
        // finishes before any layout is set. Every later method relies on mExplosion being
        // non-null.
        mExplosion = (ExplosionDto) intent.getSerializableExtra("explosion");
        if (mExplosion == null) {
            finish();
        } else {
            isShowShare = intent.getBooleanExtra("share", false);
            // equals is called on mMyUid, which comes from the base class, so it must be non-null
            // by this point.
            isOwner = mMyUid.equals(mExplosion.getUserid());
            isFinish = mExplosion.getStatus() == 1;

            setContentView(R.layout.activity_detail_order);
            mBottomView = getViewById(R.id.bottom_toolbar);

            // A custom report button placed at the right edge of the action bar; tapping it opens
            // the report dialog.
            View chanceLayout = getLayoutInflater().inflate(R.layout.abc_report, null);
            ActionBar.LayoutParams alp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            alp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            getSupportActionBar().setCustomView(chanceLayout, alp);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            chanceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog();
                }
            });

            mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    updateData();
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });
            // Resistance 1.7 makes the header move slower than the finger. A refresh needs a pull
            // of 1.2 times the header height. With pull-to-refresh off, the refresh starts on
            // release, not as soon as that distance is passed.
            mPtrFrame.setResistance(1.7f);
            mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
            mPtrFrame.setDurationToClose(200);
            mPtrFrame.setDurationToCloseHeader(1000);
            mPtrFrame.setPullToRefresh(false);
            mPtrFrame.setKeepHeaderWhenRefresh(true);
            mListView = (ListView) getViewById(R.id.lv_explosion);
            mHeaderView = new ExplosionHeaderView(this, mExplosion);
            // The header is added before setAdapter, so list position 0 is always this header
            // view.
            mListView.addHeaderView(mHeaderView);
            mReplyAdapter = new ExplosionReplyAdapter(this, mExplosion, mPtrFrame, mMyUid);
            mListView.setAdapter(mReplyAdapter);

            int mode = intent.getIntExtra("mode", CIRLE_MODE);
            if (mode == USER_MODE) {
                mBottomView.setVisibility(View.GONE);
            }

            // Only the owner of an unfinished item gets a click listener. The status is checked
            // again at click time, because accepting a reply in this session sets it to 1 without
            // changing isFinish.
            if (isOwner && !isFinish) {
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the header. With a header present, ListView wraps the
                        // adapter, and its getItem subtracts the header count, so position 1
                        // yields the first reply.
                        if (position != 0) {
                            if (mExplosion.getStatus() != 1) {
                                ExplosionReplyDto reply = (ExplosionReplyDto) parent.getAdapter().getItem(position);
                                showAcceptDialog(reply);
                            }
                        }
                    }
                });
            }

            // The first load is started directly, not through the refresh frame, so no pull
            // animation is shown.
            updateData();
            if (isShowShare) {
                share();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The intent stays null for the share button and any other view, so nothing is launched
        // for those.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_full_payment:
                // The payment extra is 0 for full, 1 for half and 2 for none. Taps from the owner,
                // or on a finished item, are ignored.
                if (!isOwner && !isFinish) {
                    intent = new Intent(this, AcceptExplosionActivity.class);
                    intent.putExtra("payment", 0);
                }
                break;
            case R.id.tv_half_payment:
                if (!isOwner && !isFinish) {
                    intent = new Intent(this, AcceptExplosionActivity.class);
                    intent.putExtra("payment", 1);
                }
                break;
            case R.id.tv_none_payment:
                if (!isOwner && !isFinish) {
                    intent = new Intent(this, AcceptExplosionActivity.class);
                    intent.putExtra("payment", 2);
                }
                break;
            case R.id.tv_share:
                share();
                break;
            default:
                break;
        }
        if (intent != null) {
            // The new screen's result comes back to onActivityResult under
            // REQUEST_CODE_ACCEPT_EXPLOSION.
            intent.putExtra("explosion", mExplosion);
            startActivityForResult(intent, REQUEST_CODE_ACCEPT_EXPLOSION);
        }
    }

    /**
     * Created on the first share and reused afterwards, so the model is built only once per
     * activity.
     */
    private UMShareDialog mShareBox;

    private void share() {
        if (mShareBox == null) {
            ShareModel model = new ShareModel();
            model.setShareName("ShareOrder");
            model.setText(mExplosion.getContent());
            model.setTitle("说不得");
            model.setUrl("http://fusion.qq.com/cgi-bin/qzapps/unified_jump?appid=YOUR_APP_ID&from=mqq&actionFlag=0&params=pname%3Dcom.sbd.client%26versioncode%3D2%26actionflag%3D0%26channelid%3D");
            mShareBox = new UMShareDialog(this, model, mListener);
        }
        mShareBox.show();
    }

    /**
     * Only status code 200 counts as success. On success a comment of type 5 with empty content is
     * posted; any other code only shows a toast.
     */
    private SocializeListeners.SnsPostListener mListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            if (eCode == 200) {
                Toast.makeText(DetailExplosionActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
                comment(5, "");
            } else {
                Toast.makeText(DetailExplosionActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in flows launched from the share dialog return here. Their result is first handed
        // to the dialog's single sign-on handler for that request code, before this activity's own
        // codes are handled.
        if (mShareBox != null) {
            if (mShareBox.getUMSocialService() != null) {
                UMSsoHandler ssoHandler = mShareBox.getUMSocialService().getConfig()
                        .getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
            }
        }
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_ACCEPT_EXPLOSION:
                    // The new reply arrives in the "explosion_reply" extra and is appended to the
                    // adapter without a reload.
                    if (data != null) {
                        ExplosionReplyDto replyDto = (ExplosionReplyDto) data.getSerializableExtra("explosion_reply");
                        mReplyAdapter.addExplosion(replyDto);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the latest copy of the item. On success that copy replaces mExplosion and is given
     * to the header on the UI thread. On failure the current copy is kept.
     */
    private void loadDetail() {
        SbdClient.getExplosionById(this, mMyUid, mExplosion.getId(), new HttpResponseHandler<ExplosionDto>() {
            @Override
            public void onSuccess(final ExplosionDto result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mExplosion = result;
                        mHeaderView.setExplosion(mExplosion);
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
     * Lists the entries of R.array.report_list. The tapped position becomes the type passed to
     * comment.
     */
    private void showReportDialog() {
        final String[] reportList = getResources().getStringArray(R.array.report_list);
        AlertDialog.Builder listDia = new AlertDialog.Builder(this);
        listDia.setTitle("举报该用户");
        listDia.setItems(reportList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Positions 0, 1 and 2 map to the same type number. Any other position keeps the
                // initial 0; a fourth entry, for example, is sent as type 0.
                int result = 0;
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

    /**
     * The owner's dialog for one reply. Only the first entry (position 0) does anything: it asks
     * the server to allow that reply.
     */
    private void showAcceptDialog(final ExplosionReplyDto dto) {
        final String[] acceptList = getResources().getStringArray(R.array.accept_explosion_list);
        AlertDialog.Builder listDia = new AlertDialog.Builder(this);
        listDia.setItems(acceptList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case 0:
                        SbdClient.allowExplosionReply(DetailExplosionActivity.this, mMyUid, dto.getId(), new HttpResponseHandler<ResultDto>() {
                            @Override
                            public void onSuccess(ResultDto result) {
                                Toast toast = new Toast(getApplicationContext());
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_toast_layout, null));
                                toast.show();
                                // Marks the item finished locally, so later list taps, which check
                                // the status, do nothing. The header refresh shows the new state.
                                mExplosion.setStatus(1);
                                mHeaderView.refresh();
                                super.onSuccess(result);
                            }

                            @Override
                            public void onFailure(int code, String error) {
                                // The server's error text is shown as it is.
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                super.onFailure(code, error);
                            }
                        });
                        break;
                }
            }
        });
        listDia.create().show();
    }

    /**
     * Request code for AcceptExplosionActivity. onActivityResult matches on it, after first using
     * the same code to look up a single sign-on handler.
     */
    private static final int REQUEST_CODE_ACCEPT_EXPLOSION = 17;

    /**
     * Called both on the first load and on each pull-to-refresh. It starts two separate loads, one
     * for the item detail and one for the replies, with no ordering between them.
     */
    protected void updateData() {
        loadDetail();
        mReplyAdapter.refresh();
    }

    private void comment(final int type, String content) {
        // Null or empty content is sent as "", so the request always carries a string.
        content = TextUtils.isEmpty(content) ? "" : content;

        SbdClient.commentExplosion(this, mMyUid, mExplosion.getId(), content, type,
                new HttpResponseHandler<ResultDto>() {
                    @Override
                    public void onSuccess(ResultDto result) {
                        // Code "00" means the server accepted the comment. Types 0 to 2 then show
                        // a confirmation toast, while other types, such as 5 from a share, show
                        // nothing. Any other code shows the failure toast.
                        if ("00".equals(result.getCode())) {
                            switch (type) {
                                case 0:// 举报
                                case 1:// 举报
                                case 2:// 举报
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(DetailExplosionActivity.this, "举报已提交", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DetailExplosionActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        // A request failure shows the same failure toast whatever the type was.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DetailExplosionActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                        super.onFailure(code, error);
                    }
                });

    }
}
