/*
 * Checks under Robolectric how sharing and the system screens behave: the payload
 * SocialShareHelper builds for each share target, which toast each share result code raises, how
 * MyDialogActivity lays out and answers in each mode, and which screens close at once when their
 * extras are missing. Every screen is built through open, which points the given intent at the
 * screen class and runs the full setup lifecycle before the assertions read its views, its result
 * or its finishing state. dialog narrows open to MyDialogActivity with a mode and one more extra.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.system.activity.MyDialogActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavex.admin.service.share.SocialShareHelper;
import com.norlavex.admin.service.share.SocialShareManager.MEDIA;
import com.norlavex.admin.system.activity.BrowseImageActivity;
import com.norlavex.admin.system.activity.ModalTextActivity;
import com.norlavex.admin.system.activity.MyDialogActivity;
import com.norlavex.admin.system.activity.WebURLActivity;
import com.norlavex.admin.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules under the sharing and system-screen jobs: share payloads and results, dialog modes, missing extras. */
public class ShareSystemRulesTest extends AppTestBase {

    /**
     * Application context, used both to build intents and to resolve the expected strings, so the
     * assertions follow the current resource values.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    private Activity open(Class<? extends Activity> screen, Intent extras) {
        // setClass sets the component on the caller's intent and returns that intent, so the
        // extras travel with it. setup() runs create, start and resume, so any finish() done in
        // onCreate has already happened when get() returns.
        return Robolectric.buildActivity(screen, extras.setClass(ct, screen)).setup().get();
    }

    private Activity dialog(String mode, String extra, String value) {
        return open(MyDialogActivity.class, new Intent().putExtra(DIALOG_MODE, mode).putExtra(extra, value));
    }

    @Test
    public void sharePayloadFitsEachTarget() {
        // The MEDIA argument decides the return type: QQ gets a Bundle and SINA gets a
        // WeiboMessage, so each result is cast to match its target.
        Bundle qq = (Bundle) SocialShareHelper.forShareInviteCode(ct, "AB12", MEDIA.QQ);
        assertEquals(1, qq.getInt("req_type"));
        assertEquals(ct.getString(R.string.app_name), qq.getString("appName"));
        WeiboMessage first = (WeiboMessage) SocialShareHelper.forShareInviteCode(ct, "AB12", MEDIA.SINA);
        WeiboMessage second = (WeiboMessage) SocialShareHelper.forShareInviteCode(ct, "AB12", MEDIA.SINA);
        assertEquals(first.mediaObject.description, first.mediaObject.defaultText);
        // Two calls with the same invite code must still give different identify values, so the id
        // cannot be derived from the code alone.
        assertNotEquals(first.mediaObject.identify, second.mediaObject.identify);
    }

    @Test
    public void shareResultsShowCancelOrRejectAndOtherCodesNothing() {
        // Each row pairs a WeChat error code with the string id of the toast it should raise. A 0
        // in the second slot marks a code (-3 here) that must raise no toast.
        int[][] wechat = {{BaseResp.ErrCode.ERR_USER_CANCEL, R.string.msg_share_cancel}, {BaseResp.ErrCode.ERR_AUTH_DENIED, R.string.msg_share_reject}, {-3, 0}};
        for (int[] c : wechat) {
            // Clearing the toasts each round lets latestToast see only this round. Without it, the
            // -3 case would still see the reject toast from the round before.
            ShadowToast.reset();
            // A fresh entry activity is built for each code because onResp finishes it in every
            // case, as the last assertion in the loop checks.
            WXEntryActivity entry = (WXEntryActivity) open(WXEntryActivity.class, new Intent());
            BaseResp resp = new BaseResp();
            resp.errCode = c[0];
            entry.onResp(resp);
            assertEquals(c[1] == 0 ? null : ct.getString(c[1]), latestToast());
            assertTrue(entry.isFinishing());
        }

        // On the Weibo path, code 1 gives the cancel toast. Code 2 gives the reject text followed
        // by " - " and errMsg, so "auth expired" yields "<reject> - auth expired".
        BaseResponse weibo = new BaseResponse();
        weibo.errCode = 1;
        SocialShareHelper.handleSinaShareResponse(ct, weibo);
        assertEquals(ct.getString(R.string.msg_share_cancel), latestToast());
        weibo.errCode = 2;
        weibo.errMsg = "auth expired";
        SocialShareHelper.handleSinaShareResponse(ct, weibo);
        assertEquals(ct.getString(R.string.msg_share_reject) + " - auth expired", latestToast());
        // After clearing, neither code 3 nor a null response may add a toast.
        ShadowToast.reset();
        weibo.errCode = 3;
        SocialShareHelper.handleSinaShareResponse(ct, weibo);
        SocialShareHelper.handleSinaShareResponse(ct, null);
        assertNull(latestToast());
    }

    @Test
    public void dialogOpensInItsModeAndReturnsTheButtonAndInput() {
        // Info mode shows the description only: the input and both buttons are GONE.
        Activity info = dialog(DIALOG_MODE_INFO, DIALOG_DESC, "订单已提交");
        for (int id : new int[]{R.id.system_dialog_input, R.id.system_dialog_btn_yes, R.id.system_dialog_btn_no})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        info.findViewById(R.id.system_dialog_container).performClick();   // the body does not close it
        assertFalse(info.isFinishing());

        // In confirm mode, DIALOG_BTN_N sets the label of the No button, and the input stays
        // hidden.
        Activity confirm = dialog(DIALOG_MODE_CONFIRM, DIALOG_BTN_N, "保留");
        assertEquals(View.GONE, confirm.findViewById(R.id.system_dialog_input).getVisibility());
        assertEquals("保留", ((TextView) confirm.findViewById(R.id.system_dialog_btn_no)).getText().toString());
        confirm.findViewById(R.id.system_dialog_btn_no).performClick();
        // Pressing No still returns RESULT_OK. The button pressed is reported in
        // DIALOG_RESULT_BTN, and confirm mode adds no input extra.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(DIALOG_RESULT_BTN_N, shadowOf(confirm).getResultIntent().getStringExtra(DIALOG_RESULT_BTN));
        assertFalse(shadowOf(confirm).getResultIntent().hasExtra(DIALOG_RESULT_INPUT));

        // Single-line edit mode pre-fills the field from DIALOG_INPUT and hides the description.
        Activity input = dialog(DIALOG_MODE_EDIT_SINGLE, DIALOG_INPUT, "旧名称");
        EditText field = input.findViewById(R.id.system_dialog_input);
        assertEquals("旧名称", field.getText().toString());
        assertEquals(View.GONE, input.findViewById(R.id.system_dialog_desc).getVisibility());
        // With an empty field, Yes only raises a toast. The result stays at the default
        // RESULT_CANCELED and the dialog stays open, so the user can type again.
        field.setText("");
        input.findViewById(R.id.system_dialog_btn_yes).performClick();
        assertEquals(ct.getString(R.string.common_dialog_input_empty), latestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
        assertFalse(input.isFinishing());
        field.setText("三亚亲子团");
        input.findViewById(R.id.system_dialog_btn_yes).performClick();
        assertEquals(DIALOG_RESULT_BTN_Y, shadowOf(input).getResultIntent().getStringExtra(DIALOG_RESULT_BTN));
        assertEquals("三亚亲子团", shadowOf(input).getResultIntent().getStringExtra(DIALOG_RESULT_INPUT));
        assertTrue(input.isFinishing());

        // A mode string that matches none of the known modes makes the dialog finish during setup.
        assertTrue(dialog("dialog_mode_other", DIALOG_TITLE, "?").isFinishing());
    }

    @Test
    public void screensCloseWithoutTheirExtrasAndTheWebPageAddsTheUserWhenGiven() {
        // Each of these screens finishes during setup when its required extras are absent.
        // BrowseImageActivity is given only EXTRA_URLS and still finishes.
        assertTrue(open(MyDialogActivity.class, new Intent()).isFinishing());
        assertTrue(open(ModalTextActivity.class, new Intent()).isFinishing());
        assertTrue(open(WebURLActivity.class, new Intent()).isFinishing());
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://h/image/load/product/p11_a"));
        assertTrue(open(BrowseImageActivity.class, new Intent().putStringArrayListExtra(BrowseImageActivity.EXTRA_URLS, urls)).isFinishing());

        // WebURLActivity adds userid and token to the page URL. Because web_url already has a
        // query, they are joined with "&", and the space in the token is encoded as %20, giving
        // "...?lang=zh&userid=101&token=a%20b".
        Activity web = open(WebURLActivity.class, new Intent().putExtra("web_url", "http://h/doc?lang=zh").putExtra("self_id", "101").putExtra("token", "a b"));
        assertEquals("http://h/doc?lang=zh&userid=101&token=a%20b", shadowOf((WebView) web.findViewById(R.id.system_web)).getLastLoadedUrl());
    }
}
