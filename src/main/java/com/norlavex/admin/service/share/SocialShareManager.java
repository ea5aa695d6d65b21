/*
 * Creates share messages for WeChat, Sina Weibo and QQ and sends them through each platform's SDK.
 * The static create methods build the payload, and each shareTo method casts its Object argument
 * back to the type its create method returns: WXMediaMessage for both WeChat targets, WeiboMessage
 * for Sina, Bundle for QQ. A wrong type throws inside the try block and is only printed, so
 * nothing is sent. App IDs and other settings come from string resources read through the stored
 * context, which is also used for toasts.
 */
package com.norlavex.admin.service.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lannorix.alib.ui.customize.JToast;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.norlavex.admin.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class SocialShareManager {
	/**
	 * Used for resources, toasts and SDK setup, including from the Sina and QQ callbacks that run
	 * after a share call returns.
	 */
	private Context ct;
	public enum MEDIA{WECHAT, CIRCLE, SINA, QQ};
	
	public SocialShareManager(Context context){
		this.ct = context;
	}
	
	/**
	 * Same flow as shareToWechat, except the request targets the timeline scene instead of a chat
	 * session.
	 */
	public void shareToCircle(Object msgObj){
		try{
			WXMediaMessage msg = (WXMediaMessage)msgObj;

			String appID = ct.getString(R.string.app_social_wechat_appid);
			IWXAPI api = WXAPIFactory.createWXAPI(ct, appID, false);

			// A new API object is created and registered with the app ID on every call, before
			// anything is sent.
			api.registerApp(appID);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction string.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void shareToWechat(Object msgObj){
		try{
			WXMediaMessage msg = (WXMediaMessage)msgObj;
			
			String appID = ct.getString(R.string.app_social_wechat_appid);
			IWXAPI api = WXAPIFactory.createWXAPI(ct, appID, false);

			api.registerApp(appID);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void shareToSina(Activity activity, Object msgObj){
		try{
			WeiboMessage msg = (WeiboMessage)msgObj;
			
			String appID = ct.getString(R.string.app_social_sina_appid);
			String redirect = ct.getString(R.string.app_social_sina_redirect);
			String scope = ct.getString(R.string.app_social_sina_scope);
			
			String token = "";
			IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, appID);
			weiboShareAPI.registerApp();
			
			String text;
			// Three paths: an unsupported or missing client shows a toast and sends nothing; a
			// supported level of at least 10351 sends a multi-message with auth details; any lower
			// level sends the plain single message.
			if(!weiboShareAPI.isWeiboAppSupportAPI()){
				text = ct.getString(R.string.app_social_sina_invalid);
				JToast.customize(ct, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
			}else if(weiboShareAPI.getWeiboAppSupportAPI() >= 10351){
				WeiboMultiMessage msgMulti = new WeiboMultiMessage();
				// Only the media object is carried over from the single message into the
				// multi-message.
				msgMulti.mediaObject = msg.mediaObject;
				
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.multiMessage = msgMulti;
				
				AuthInfo authInfo = new AuthInfo(ct, appID, redirect, scope);
				// A stored token is passed along when one is available; otherwise the token keeps
				// its initial value.
				Oauth2AccessToken accessToken = SinaAccessTokenKeeper.readAccessToken(ct);
				if(accessToken != null){
					token = accessToken.getToken();
				}
				weiboShareAPI.sendRequest(activity, request, authInfo, token, new WeiboAuthListener(){
					@Override
					public void onComplete(Bundle bundle) {
						// Parses the token returned after authorization and saves it, so the next
						// share can reuse it.
						Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
						SinaAccessTokenKeeper.writeAccessToken(ct, newToken);
						JToast.customize(ct, "onAuthorizeComplete", R.mipmap.icon_toast, JToast.DFT_SHORT);
					}
					
					@Override
					public void onWeiboException(WeiboException e) {}
					
					@Override
					public void onCancel() {}
				});
			}else{
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.message = msg;
				weiboShareAPI.sendRequest(activity, request);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void shareToQQ(final Activity activity, Object msgObj){
		try{
			Bundle params = (Bundle)msgObj;
			
			String appID = ct.getString(R.string.app_social_qq_appid);
			// A Tencent instance is created per call; the listener reports cancel, success or
			// error through toasts, adding the SDK's error message on error.
			Tencent mTencent = Tencent.createInstance(appID, ct);
			mTencent.shareToQQ(activity, params, new IUiListener(){
				@Override
				public void onCancel() {
					JToast.customize(ct, ct.getString(R.string.msg_share_cancel), R.mipmap.icon_toast, JToast.DFT_SHORT);
				}
				@Override
				public void onComplete(Object response) {
					JToast.customize(ct, ct.getString(R.string.msg_share_okay), R.mipmap.icon_toast, JToast.DFT_SHORT);
				}
				@Override
				public void onError(UiError e) {
					String text = ct.getString(R.string.msg_share_reject) + 
								" - " + e.errorMessage;
					JToast.customize(ct, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static WXMediaMessage createWeChatWebPageObj(String title, String desc, String url, Bitmap pic){
		WXMediaMessage result;
		WXWebpageObject pageObj = new WXWebpageObject();
		pageObj.webpageUrl = url;
		result = new WXMediaMessage(pageObj);
		result.title = title;
		result.description = desc;
		result.setThumbImage(pic);
		return result;
	}
	
	public static WeiboMessage createSinaWebPageObj(String title, String desc, String url, Bitmap pic){
		WeiboMessage result;
		WebpageObject webObj = new WebpageObject();
		// Each message gets a fresh GUID as its identifier, and the description doubles as the
		// default text.
		webObj.identify = Utility.generateGUID();
		webObj.title = title;
		webObj.description = desc;
		
		webObj.setThumbImage(pic);
		webObj.actionUrl = url;
		webObj.defaultText = desc;
		
		result = new WeiboMessage();
		result.mediaObject = webObj;
		return result;
	}
	
	public static Bundle createQQWebPageObj(String title, String desc, String url, String app){
		// This bundle is what shareToQQ passes on as its share parameters; no thumbnail is
		// included.
		Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", url);
        params.putString("appName", app);
        return params;
	}

}
