/*
 * Builds the invite-code share payload for one target platform and turns Sina share responses into
 * toast messages. forShareInviteCode returns an untyped object whose real type depends on the
 * target, and the caller must hand it to the SocialShareManager method for the same platform,
 * which casts it back.
 */
package com.norlavex.admin.service.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannorix.alib.ui.customize.JToast;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.norlavex.admin.R;

public class SocialShareHelper {
	/**
	 * Returns null for a target with no case or when building fails; the failure path also shows a
	 * rejection toast.
	 */
	public static Object forShareInviteCode(
			Context ct,
			String invite_code,
			SocialShareManager.MEDIA target)
	{
		try{
			String title = ct.getString(R.string.social_share_app_name);
			String desc = ct.getString(R.string.social_share_invite_code)+
						ct.getString(R.string.common_bracket, invite_code)+
						" - "+ct.getString(R.string.app_url);
			String url = ct.getString(R.string.app_url);
			Bitmap bmp = BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_share);
			// Every platform except QQ gets this 156 by 156 pixel thumbnail; QQ receives the app
			// name instead.
			Bitmap pic = Bitmap.createScaledBitmap(bmp, 156, 156, true);
			bmp.recycle();
			
			switch(target){
			case CIRCLE:
			case WECHAT:
				return SocialShareManager.createWeChatWebPageObj(title, desc, url, pic);
			case SINA:
				return SocialShareManager.createSinaWebPageObj(title, desc, url, pic);
			case QQ:
				return SocialShareManager.createQQWebPageObj(title, desc, url, ct.getString(R.string.app_name));
			default:
				break;
			}
		}catch(Exception e){
			JToast.customize(ct, ct.getString(R.string.msg_share_reject), R.mipmap.icon_toast, JToast.DFT_SHORT);
			e.printStackTrace();
		}
		return null;
	}
	
	public static void handleSinaShareResponse(Context ct, BaseResponse baseResp){
		// A null response, or a code other than 0, 1 or 2, shows nothing.
		if(baseResp!=null){
			String text;
			// 0: ok, 1: cancelled, 2: failed
			switch (baseResp.errCode) {
			case 0:
				text = ct.getString(R.string.msg_share_okay);
				JToast.customize(ct, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			case 1:
				text = ct.getString(R.string.msg_share_cancel);
				JToast.customize(ct, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			case 2:
				text = ct.getString(R.string.msg_share_reject) + 
						" - " + baseResp.errMsg;
				JToast.customize(ct, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			}
		}
	}
}
