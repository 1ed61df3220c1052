/*
 * Drives WeChat pay and share through the real SDK on a device without WeChat, so every request is
 * refused and success is judged by how far it got. The SDK's own log counts requests that reached
 * sendReq, and the bridge's log gives the JS callback. Result handling is checked by opening the
 * pay and share entry activities directly and handing them response objects, since no WeChat app
 * calls back.
 */
package com.zenmero.wanpiguo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zenmero.wanpiguo.CreatorCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** WeChat pay and share through the real SDK, on a machine without WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Last message logged under tag, or null if none.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** How many requests reached the SDK's sendReq, which logs each one it refuses. */
    private static long sentRequests() {
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(item -> item.msg.startsWith("sendReq")).count();
    }

    /**
     * Starts an entry activity with an empty Intent, as when WeChat returns to the app.
     */
    private static <T extends Activity> T openedByWeChat(Class<T> entry) {
        return Robolectric.buildActivity(entry, new Intent()).setup().get();
    }

    @Test
    public void payIsOnlyLoggedWithoutWeChatAndItsResultReachesJs() {
        // Starting AppActivity creates and registers WXEntryActivity.api before the pay call.
        Robolectric.buildActivity(AppActivity.class).setup();
        // Without WeChat the pay request stops before the SDK's sendReq, leaving only the openPay
        // log line.
        CreatorCall.openwxzf("app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign");
        assertEquals("请安装微信", lastLog("openPay"));
        assertEquals(0, sentRequests());

        // Each pair is an SDK error code and the number JS receives: success 1, user cancel 2,
        // send failure 0.
        int[][] results = {{BaseResp.ErrCode.ERR_OK, 1}, {BaseResp.ErrCode.ERR_USER_CANCEL, 2},
                {BaseResp.ErrCode.ERR_SENT_FAILED, 0}};
        for (int[] result : results) {
            WXPayEntryActivity pay = openedByWeChat(WXPayEntryActivity.class);
            PayResp resp = new PayResp();
            resp.errCode = result[0];
            pay.onResp(resp);
            assertEquals("cc.WXCallBack.wxZFHD(" + result[1] + ");", lastLog(Cocos2dxJavascriptJavaBridge.TAG));
            // Every response also finishes the entry activity.
            assertTrue(pay.isFinishing());
        }
    }

    private File writePng(String name, int width, int height) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareBuildsTheMessageForTheSdkAndItsOutcomeReachesJs() throws IOException {
        File image = writePng("shot.png", 320, 180);
        // api is static and can survive from earlier tests, so it is cleared to check that both
        // sends return false when no AppActivity has created it.
        WXEntryActivity.api = null;
        assertFalse(WXEntryActivity.sendImageToWX(true, image.getPath(), "title", "text"));
        assertFalse(WXEntryActivity.sendUrlToWX(true, image.getPath(), "https://example.com", "title", "text"));

        Robolectric.buildActivity(AppActivity.class).setup();
        // With api in place, a missing image file still returns false before any request is sent.
        String missing = new File(tmp.getRoot(), "missing.png").getPath();
        assertFalse(WXEntryActivity.sendImageToWX(true, missing, "title", "text"));
        assertFalse(WXEntryActivity.sendUrlToWX(false, missing, "https://example.com", "title", "text"));
        assertEquals(0, sentRequests());
        // Without WeChat the SDK refuses what it is handed: false, but each message got as far as sendReq.
        assertFalse(WXEntryActivity.sendImageToWX(true, image.getPath(), "title", "text"));
        assertFalse(WXEntryActivity.sendUrlToWX(false, image.getPath(), "https://example.com", "title", "text"));
        // The two real images reach sendReq once each, raising the count from 0 to 2.
        assertEquals(2, sentRequests());
        // Images already at the thumbnail sizes, 128x72 and 100x100, are their own thumbnails.
        assertFalse(WXEntryActivity.sendImageToWX(true, writePng("wide.png", 128, 72).getPath(), "title", "text"));
        assertFalse(WXEntryActivity.sendUrlToWX(false, writePng("square.png", 100, 100).getPath(),
                "https://example.com", "title", "text"));
        assertEquals(4, sentRequests());

        // Share outcomes: success 1, cancel 2, auth denied 3, unsupported 4, and another code,
        // here ERR_COMM, -1.
        int[][] outcomes = {{BaseResp.ErrCode.ERR_OK, 1}, {BaseResp.ErrCode.ERR_USER_CANCEL, 2},
                {BaseResp.ErrCode.ERR_AUTH_DENIED, 3}, {BaseResp.ErrCode.ERR_UNSUPPORT, 4},
                {BaseResp.ErrCode.ERR_COMM, -1}};
        for (int[] outcome : outcomes) {
            WXEntryActivity entry = openedByWeChat(WXEntryActivity.class);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = outcome[0];
            entry.onResp(resp);
            assertEquals("cc.WXCallBack.wxShare(" + outcome[1] + ");", lastLog(Cocos2dxJavascriptJavaBridge.TAG));
            assertTrue(entry.isFinishing());
        }
        // A request from WeChat, not just a response, also finishes the activity.
        WXEntryActivity entry = openedByWeChat(WXEntryActivity.class);
        entry.onReq(new ShowMessageFromWX.Req());
        assertTrue(entry.isFinishing());
    }
}
