/*
 * Walks the sharing flow and the system screens the way a user reaches them, under Robolectric
 * with native graphics for the bitmap decoding and layout checks. openGroupRoom signs in, finds
 * the group row in the message tab by its name, opens it and waits for the invite code; two tests
 * start from it. Screens started by a click are picked up with AppTestSupport.openNext or
 * nextStarted and then driven directly. The share SDK classes keep their last request in lastSent
 * or lastShared, which the test reads to check what was sent. The layout test builds the map
 * containers directly, adds plain child views and reads back the positions the containers chose.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.AGENT;
import static com.norlavex.admin.AppTestSupport.AGENT_PWD;
import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.login;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.message.room.RoomMenuActivity;
import com.norlavex.admin.module.message.room.RoomMsgListAdapter;
import com.norlavex.admin.module.order.details.OrderDetailsActivity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.system.activity.BrowseImageActivity;
import com.norlavex.admin.system.activity.FullImageActivity;
import com.norlavex.admin.system.activity.ModalTextActivity;
import com.norlavex.admin.system.activity.QRCodeCaptureActivity;
import com.norlavex.admin.system.activity.WebURLActivity;
import com.norlavex.admin.system.library.interfaces.WebAppInterface;
import com.norlavex.admin.system.library.view.ChinaMapContainer;
import com.norlavex.admin.system.library.view.CustomTextViewType1;
import com.norlavex.admin.system.library.view.TextTypeFace;
import com.norlavex.admin.system.library.view.WorldMapContainer;
import com.norlavex.admin.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Sharing a group's invite code; the system screens and XML-only views, each used as the app opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSystemJobsTest extends AppTestBase {

    /**
     * The page the insurance row opens; the refresh check expects the screen to come back to it
     * after another page was loaded.
     */
    private static final String COVERAGE = "http://localhost:18080/doc/TA-BASIC-coverage.html";

    /**
     * The application context, used for string resources, files and building intents.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    /** The seed agent's group room "云南6日游咨询群", opened from the message tab's channel list */
    private static ActivityController<RoomActivity> openGroupRoom() {
        // Signing in first matters, because the channel list belongs to the signed-in agent.
        login(AGENT, AGENT_PWD);
        ListView channels = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.message_main_list);
        // Advances the main looper's clock by two seconds before polling the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        idleUntil("the group in the channel list", () -> groupRow(channels) >= 0);
        // The row index is looked up again because it can only be known once the list has loaded.
        int row = groupRow(channels);
        // performItemClick needs a row view, so one is built from the adapter; position and id are
        // both the row index.
        channels.performItemClick(channels.getAdapter().getView(row, null, channels), row, row);
        ActivityController<RoomActivity> room = openNext(RoomActivity.class);
        TextView code = room.get().findViewById(R.id.message_channel_room_cr_invite_code);
        // Waiting for the code makes sure the room has loaded its group details before a test acts
        // on it.
        idleUntil("the invite code", () -> code.getText().toString().equals("YN6D88"));
        return room;
    }

    /**
     * Builds each row fresh, with no recycled view, and matches the sender text exactly; it
     * returns -1 when no row matches, which keeps idleUntil polling.
     */
    private static int groupRow(ListView channels) {
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            TextView name = channels.getAdapter().getView(i, null, channels).findViewById(R.id.message_channel_listitem_sender);
            if (name.getText().toString().equals("云南6日游咨询群")) return i;
        }
        return -1;
    }

    /**
     * Checks title, description and link against the app's string resources; the description is
     * the invite prefix, the code in brackets, a dash and the app link.
     */
    private void assertInvite(String title, String desc, String url, byte[] thumbJpeg) {
        assertEquals(ct.getString(R.string.social_share_app_name), title);
        assertEquals(ct.getString(R.string.social_share_invite_code) + "【YN6D88】 - " + ct.getString(R.string.app_url), desc);
        assertEquals(ct.getString(R.string.app_url), url);
        // QQ sends no thumbnail bytes, so its caller passes null to skip the image check.
        if (thumbJpeg == null) return;
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbJpeg, 0, thumbJpeg.length);
        // Comparing the pixel count, 156 × 156 = 24336, accepts the thumbnail by its area rather
        // than by width and height separately.
        assertEquals(156 * 156, thumb.getWidth() * thumb.getHeight());
    }

    /**
     * A down and then an up at one point, 10 ms apart, sent to the window's root view so the
     * activity's own touch handling decides whether the tap falls inside its panel.
     */
    private static void tap(View window, float x, float y) {
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void inviteCodeIsSharedFromTheGroupRoomToWeChatMomentsWeiboAndQQ() {
        ActivityController<RoomActivity> roomScreen = openGroupRoom();
        RoomActivity room = roomScreen.get();
        View invitePanel = room.findViewById(R.id.message_channel_room_cr_invite_panel);
        // The invite panel starts hidden; only the menu's result shows it.
        assertEquals(View.GONE, invitePanel.getVisibility());
        room.findViewById(R.id.message_channel_room_menu).performClick();
        // The menu is built from the intent the room actually started, and its result is handed
        // back with that same intent.
        Intent toMenu = nextStarted(RoomMenuActivity.class);
        RoomMenuActivity menu = Robolectric.buildActivity(RoomMenuActivity.class, toMenu).setup().get();
        menu.findViewById(R.id.message_room_menu_cr).performClick();
        // receiveResult replays onActivityResult in the room with the menu's result code and data.
        shadowOf(room).receiveResult(toMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertEquals(View.VISIBLE, invitePanel.getVisibility());
        // The success toast every share below must end with.
        String okay = ct.getString(R.string.msg_share_okay);

        // WeChat chat and Moments: the result comes back in wxapi.WXEntryActivity
        int[][] buttonScene = {{R.id.share_panel_wechat, SendMessageToWX.Req.WXSceneSession},
                {R.id.share_panel_momento, SendMessageToWX.Req.WXSceneTimeline}};
        // Each pair is a panel button and the WeChat scene it must set: chat session first, then
        // timeline.
        for (int[] share : buttonScene) {
            // Toasts are reset on each round so latestToast reads only this round's message.
            ShadowToast.reset();
            room.findViewById(share[0]).performClick();
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSent;
            assertEquals(share[1], req.scene);
            assertInvite(req.message.title, req.message.description, req.message.mediaObject.webpageUrl, req.message.thumbData);
            // Opening the WXEntryActivity that the share started delivers the result; it shows the
            // toast and finishes itself.
            WXEntryActivity entry = openNext(WXEntryActivity.class).get();
            assertEquals(okay, latestToast());
            assertTrue(entry.isFinishing());
        }

        // Weibo: the result starts the room again, single top
        ShadowToast.reset();
        room.findViewById(R.id.share_panel_sina).performClick();
        // The Weibo request carries a webpage object whose actionUrl holds the link.
        WebpageObject page = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.lastSent).multiMessage.mediaObject;
        assertInvite(page.title, page.description, page.actionUrl, page.thumbData);
        // newIntent delivers the started intent to the existing room controller, so the same room
        // gets the result and shows the toast.
        roomScreen.newIntent(nextStarted(RoomActivity.class));
        assertEquals(okay, latestToast());

        // QQ: the result comes to the share's listener
        ShadowToast.reset();
        room.findViewById(R.id.share_panel_qq).performClick();
        // QQ's parameters are a bundle keyed title, summary and targetUrl.
        assertInvite(Tencent.lastShared.getString("title"), Tencent.lastShared.getString("summary"), Tencent.lastShared.getString("targetUrl"), null);
        // Idling runs the listener callback that shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(okay, latestToast());
    }

    @Test
    public void insuranceTermsOpenAsAWebPageWhoseBridgeOpensATour() throws Exception {
        login(AGENT, AGENT_PWD);
        // Opens the order by its code; its insurance rows come from the server.
        Intent toOrder = new Intent(ct, OrderDetailsActivity.class).putExtra(OrderDetailsActivity.EXTRA_ORDER_CODE, "NLX2612010001");
        ViewGroup insurances = Robolectric.buildActivity(OrderDetailsActivity.class, toOrder).setup().get().findViewById(R.id.order_info_insurance_container);
        idleUntil("the insurance rows", () -> insurances.getChildCount() > 0);
        // The coverage link in the first insurance row opens the web screen.
        insurances.getChildAt(0).findViewById(R.id.order_insurance_listitem_coverage).performClick();

        WebURLActivity web = openNext(WebURLActivity.class).get();
        WebView page = web.findViewById(R.id.system_web);
        ProgressBar progress = web.findViewById(R.id.system_web_progress);
        // The title shows the app name rather than the page's own title.
        assertEquals(ct.getString(R.string.app_name), ((TextView) web.findViewById(R.id.system_web_title)).getText().toString());
        assertEquals(COVERAGE, shadowOf(page).getLastLoadedUrl());
        // Reporting 100 percent progress by hand must hide the progress bar.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        page.loadUrl(COVERAGE.replace("coverage", "spec"));   // a link followed in the page
        // Refresh reloads the starting address, not the last page loaded, and shows the progress
        // bar again.
        web.findViewById(R.id.system_web_refresh).performClick();
        assertEquals(COVERAGE, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());

        ((WebAppInterface) shadowOf(page).getJavascriptInterface("NorlaVex")).loadTourDetail(11);
        assertEquals(11, nextStarted(TourDetailsActivity.class).getIntExtra("tour_id", -1));
    }

    @Test
    public void tourImagesOpenInTheGalleryAtTheTappedOne() {
        login(AGENT, AGENT_PWD);
        // Three intro rows are expected, and the gallery's 2 / 2 title below shows that the row at
        // index 2 is the second of two images.
        Intent toTour = new Intent(ct, TourDetailsActivity.class).putExtra("tour_id", 11);
        RecyclerView intro = Robolectric.buildActivity(TourDetailsActivity.class, toTour).setup().get().findViewById(R.id.tour_intro_listview);
        idleUntil("the tour's images", () -> intro.getAdapter() != null && intro.getAdapter().getItemCount() == 3);
        // Scrolling first makes the RecyclerView bind position 2; a position that is not bound has
        // no view holder.
        intro.scrollToPosition(2);
        idleUntil("the second image's row", () -> intro.findViewHolderForAdapterPosition(2) != null);
        intro.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tour_intro_listitem_image_iv).performClick();

        BrowseImageActivity gallery = openNext(BrowseImageActivity.class).get();
        TextView title = gallery.findViewById(R.id.system_browser_image_title);
        ViewPager pager = gallery.findViewById(R.id.system_browser_image_pager);
        // The title is position / count, counted from 1, so tapping the second image opens at 2 /
        // 2.
        assertEquals("2 / 2", title.getText().toString());
        idleUntil("both images from the server", () -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0)).getDrawable() != null && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // Moving the pager to the first page must update the title.
        pager.setCurrentItem(0);
        assertEquals("1 / 2", title.getText().toString());
        gallery.findViewById(R.id.system_browser_image_return).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void chatImageOrLocalFileShowsFullAndReturnCloses() throws Exception {
        ListView messages = openGroupRoom().get().findViewById(R.id.message_channel_room_msg_list);
        RoomMsgListAdapter rows = (RoomMsgListAdapter) messages.getAdapter();
        // At least four messages are awaited before searching them for the first image message.
        idleUntil("the room's messages", () -> rows.getCount() >= 4);
        int i = 0;
        while (rows.getMsgType(i) != RoomMsgListAdapter.TYPE_IMAGE) i++;
        // Tapping the bubble container, not the image alone, opens the full-screen viewer.
        rows.getView(i, null, messages).findViewById(R.id.message_r_listitem_container).performClick();

        FullImageActivity full = openNext(FullImageActivity.class).get();
        ImageView image = full.findViewById(R.id.system_imagefull_image);
        idleUntil("the chat image from the server", () -> image.getDrawable() != null);
        full.findViewById(R.id.system_imagefull_return).performClick();
        assertTrue(full.isFinishing());

        // A 90 × 60 PNG is written to the cache directory so the local-path extra can be tested.
        File local = new File(ct.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With image_path set, the screen loads the local file instead of a server image.
        full = Robolectric.buildActivity(FullImageActivity.class, new Intent(ct, FullImageActivity.class).putExtra("image_path", local.getPath())).setup().get();
        // A width of 90 shows that the local file itself was decoded and shown.
        assertEquals(90, ((ImageView) full.findViewById(R.id.system_imagefull_image)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void modalTextAndQRCaptureOpenWithTheirExtras() throws Exception {
        Intent text = new Intent(ct, ModalTextActivity.class).putExtra("display_text", "出发前7天以上取消全额退款");
        ModalTextActivity modal = Robolectric.buildActivity(ModalTextActivity.class, text).setup().get();
        assertEquals("出发前7天以上取消全额退款", ((TextView) modal.findViewById(R.id.system_modal_text_content)).getText().toString());
        int[] at = new int[2];
        modal.findViewById(R.id.system_modal_text_panel).getLocationInWindow(at);
        // A tap 5 px inside the panel's top-left corner, in window coordinates, must leave the
        // screen open.
        tap(modal.getWindow().getDecorView(), at[0] + 5, at[1] + 5);
        assertFalse(modal.isFinishing());
        // A tap at 1,1, outside the panel, must finish it.
        tap(modal.getWindow().getDecorView(), 1, 1);
        assertTrue(modal.isFinishing());

        Camera.CameraInfo back = new Camera.CameraInfo();   // the device's camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera under id 0 so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The camera permission is granted in advance so opening does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeCaptureActivity qr = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
        for (int k = 0; k < 25; k++) {   // it opens on its own thread; a failure shows an error dialog
            // 25 rounds of 20 ms give the camera thread about half a second, and the main looper
            // is idled on each round so its posted callbacks run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DecoratedBarcodeView scanner = qr.findViewById(R.id.zxing_barcode_scanner);
        // A camera instance together with no alert dialog shows that the camera opened without
        // error.
        assertNotNull(scanner.getBarcodeView().getCameraInstance());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(qr.isFinishing());
    }

    /** The map laid out 1000 wide over a 1000x500 "bg", other children 40x30: its height, then each child's left,top,width */
    private static String layOut(ViewGroup map, int heightSpec, String... tags) {
        // The bg tag gets 1000 × 500 params and every other tag 40 × 30; children are added in tag
        // order, so child i matches tags[i].
        for (String tag : tags) {
            View child = new View(map.getContext());
            child.setTag(tag);
            map.addView(child, tag.equals("bg") ? new ViewGroup.LayoutParams(1000, 500) : new ViewGroup.LayoutParams(40, 30));
        }
        // Width is fixed at 1000 while the height spec comes from the caller, so each container's
        // height rule shows in the first number.
        map.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), heightSpec);
        map.layout(0, 0, map.getMeasuredWidth(), map.getMeasuredHeight());
        StringBuilder at = new StringBuilder(map.getHeight() + ":");
        for (int i = 0; i < tags.length; i++) {
            View c = map.getChildAt(i);
            // Each child adds left, top and width after a space.
            at.append(" ").append(c.getLeft()).append(",").append(c.getTop()).append(",").append(c.getWidth());
        }
        return at.toString();
    }

    @Test
    public void mapsPlaceTheirRegionsAtTheirFractionsAndTheLabelUsesTheCartoonFont() {
        // With no height given, the China map takes 500, the bg's height at width 1000, and places
        // each region at fractions of the map: xb's 160,140 is 0.16 of 1000 and 0.28 of 500, while
        // tw stays at 0,0 with width 0.
        assertEquals("500: 0,0,1000 160,140,40 830,90,40 600,120,40 240,325,40 800,290,40 500,300,40 680,330,40 0,0,0",
                layOut(new ChinaMapContainer(ct, Robolectric.buildAttributeSet().build()), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        "bg", "xb", "db", "hb", "xn", "hd", "hn", "hz", "tw"));   // an unknown tag is not laid out
        // An exact 400 height is kept and regions scale to it: asia's 650,72 is 0.65 of 1000 and
        // 0.18 of 400.
        assertEquals("400: 0,0,1000 650,72,40 750,300,40 80,60,40 280,260,40 380,80,40",
                layOut(new WorldMapContainer(ct, Robolectric.buildAttributeSet().build()), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                        "bg", "asia", "oc", "na", "sa", "euro"));

        // Built through the attribute-set constructor, the path XML inflation takes.
        CustomTextViewType1 label = new CustomTextViewType1(ct, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "华东").build());
        assertEquals("华东", label.getText().toString());
        // assertSame shows that the label uses the very Typeface object TextTypeFace.get returns
        // for that font file.
        assertSame(TextTypeFace.get(ct, "fangzhengkatong.ttf"), label.getTypeface());
        assertNotEquals(label.getTypeface(), new CustomTextViewType1(ct).getTypeface());   // only the XML constructors set it
    }
}
