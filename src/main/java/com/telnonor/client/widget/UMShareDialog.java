/*
 * A share panel anchored to the bottom. The constructor creates one UMSocialService named by the
 * model's share name and loads the model's title, text and url into it. Every button routes to
 * onClick, which maps the clicked id to a SHARE_MEDIA platform and posts through that same
 * service. setShareModel replaces the content on the existing service, and getUMSocialService
 * hands the service to callers.
 */
package com.telnonor.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.telnonor.client.R;
import com.telnonor.client.pojo.ShareModel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享面板：选择平台后通过友盟分享 ShareModel 的内容，结果交给调用方的 SnsPostListener（可以为 null）。
 */
public class UMShareDialog extends Dialog implements View.OnClickListener {
	private UMSocialService mController;
	private SocializeListeners.SnsPostListener mListener;

	public UMShareDialog(Context context, ShareModel model, SocializeListeners.SnsPostListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_um_share);
		getWindow().setGravity(Gravity.BOTTOM);
		// Fills the screen width and wraps the content's height.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.um_share_sina).setOnClickListener(this);
		findViewById(R.id.um_share_qq).setOnClickListener(this);
		findViewById(R.id.um_share_qzone).setOnClickListener(this);
		findViewById(R.id.um_share_weixin).setOnClickListener(this);
		findViewById(R.id.um_share_weixin_circle).setOnClickListener(this);
		findViewById(R.id.um_share_cancel).setOnClickListener(this);
		// The service name comes from the model given here; a later setShareModel changes only the
		// content.
		mController = new UMSocialService(model.getShareName());
		mListener = listener;
		setShareModel(model);
	}

	public UMSocialService getUMSocialService() {
		return mController;
	}

	public void setShareModel(ShareModel model) {
		mController.setShareContent(model.getTitle(), model.getText(), model.getUrl());
	}

	@Override
	public void onClick(View v) {
		// Dismisses on every click, cancel included, so the panel is gone before any share starts.
		dismiss();
		SHARE_MEDIA platform;
		switch (v.getId()) {
		case R.id.um_share_sina:
			platform = SHARE_MEDIA.SINA;
			break;
		case R.id.um_share_qq:
			platform = SHARE_MEDIA.QQ;
			break;
		case R.id.um_share_qzone:
			platform = SHARE_MEDIA.QZONE;
			break;
		case R.id.um_share_weixin:
			platform = SHARE_MEDIA.WEIXIN;
			break;
		case R.id.um_share_weixin_circle:
			platform = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		// Cancel, or any id not listed, only closes the panel.
		default:
			return;
		}
		// The share uses the dialog's context, and the result goes to the listener given to the
		// constructor.
		mController.postShare(getContext(), platform, mListener);
	}
}
