/*
 * Receives requests and responses from the WeChat open SDK through a short-lived activity, and
 * sends image or web-page share messages. onCreate and onNewIntent pass the current intent to the
 * shared api, which calls back onReq or onResp; both of those close the activity with finish.
 * onResp maps the SDK error code to a small integer and hands it to the JavaScript function
 * cc.WXCallBack.wxShare on the Cocos2d-x GL thread. The static send methods build a WXMediaMessage
 * with a scaled thumbnail and return what api.sendReq returns, or false when a precondition fails.
 */
package com.zenmero.wanpiguo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static String TAG = "MicroMsg.WXEntryActivity";
	/**
	 * Shared SDK handle used by every method here; both send methods return false while it is
	 * null.
	 */
	public static IWXAPI api;
	static public WXEntryActivity s_Instance = null;
	/**
	 * Share result code handed to JS: 1 success, 2 cancelled, 3 denied, 4 unsupported, -1 for any
	 * other code.
	 */
	private int m_iWxShareResult = -1;
	
	private static final int THUMB_WIDTH = 128;
	private static final int THUMB_HEIGHT = 72;
	private static final int urlImageHeight = 100;
	private static final int urlImageWidth = 100;
	
	/**
	 * 监听 支付或者分享 返回的结果
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here, including one from a null api, is printed and swallowed.
        try {
        	Intent intent = getIntent();
        	api.handleIntent(intent, this);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
      
    @Override  
    protected void onNewIntent(Intent intent) {  
    	super.onNewIntent(intent);  
    	// setIntent keeps getIntent in step with the newest intent before that intent is handled.
    	setIntent(intent);  
        api.handleIntent(intent, this); 
 
    }
      
    
    @Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				goToGetMsg();
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				goToShowMsg((ShowMessageFromWX.Req) req);
				break;
			default:
				break;
		}
		// The activity only relays the request, so it closes whatever the request type was.
		finish();		
	}
	
	private void goToGetMsg() {

	}
	
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {

	}
    
    private static String getcode(String str)
    {
        //测试汉字的编码,一般为GB2312,ISO-8859-1,UTF-8
        final String code[] = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for (String item : code)
        {
            try 
            {
                if (str.equals(new String(str.getBytes(item), item)))
                {
                    return item;
                }
            } 
            catch (Exception e) 
            {
            }
        }
        return "";
    }
    
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			m_iWxShareResult = 1;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			m_iWxShareResult = 2;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			m_iWxShareResult = 3;
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			m_iWxShareResult = 4;
			break;
		default:
			m_iWxShareResult = -1;
			break;
		}
		// JS is evaluated on the GL thread, where the engine runs scripts. For example,
		// ERR_USER_CANCEL yields cc.WXCallBack.wxShare(2);
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	final String functionString = String.format("cc.WXCallBack.wxShare(%d);",m_iWxShareResult);  
		    	Cocos2dxJavascriptJavaBridge.evalString(functionString);
			}
		});

		// finish is called right after posting, so the Runnable runs while the activity is
		// closing; it only reads the result field, which is already set.
		finish();
		return;
	}
	
    
	public static boolean sendImageToWX(boolean bScene, String filepath, String strTitle, String strDescription)
	{
		if(api == null)
		{
			return false;
		}
		
		if(filepath == null)
		{
			return false;
		}
		
		File file = new File(filepath);
		if (!(file.exists())) 
		{
			System.out.println(" 分享文件不存在 filepath: " + filepath);
			return false;
		}
		
		// The path gets a file: prefix before it is handed to Util.GetLocalOrNetBitmap.
		String picturePath = "file:" + filepath;
		Bitmap bitmap = Util.GetLocalOrNetBitmap(picturePath);
		WXImageObject imgObj = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = strTitle;
		msg.description = strDescription;
		// Scaled to exactly 128 by 72 whatever the source aspect ratio is.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, THUMB_HEIGHT, true);
		// An image already at the thumbnail size comes back as the same bitmap, still needed.
		if (thumbBmp != bitmap)
			bitmap.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is the type followed by the current milliseconds, as in img12345.
		req.transaction = buildTransaction("img");
		req.message = msg;
		// true posts to the Timeline scene, false to a chat Session.
		req.scene = bScene? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
		System.out.println("Share Image to 微信");
		return api.sendReq(req);
	}
    	
	
    /**
     * Same scene rule as sendImageToWX, and false while api is null. filepath is only the
     * thumbnail source and must not be null.
     */
    public static boolean sendUrlToWX(boolean bScene, String filepath, String strUrl, String strTitle, String strText)
    {
    	if(api == null)
    	{
    		return false;
    	}
    	
    	WXWebpageObject webpage = new WXWebpageObject();
    	webpage.webpageUrl = strUrl;
    	WXMediaMessage msg = new WXMediaMessage(webpage);
    	msg.title = strTitle;
    	msg.description = strText;
    	
		// The message is built first, but a missing file still returns false before anything is
		// sent.
		File file = new File(filepath);
		if (!(file.exists()))
		{
			System.out.println(" 分享文件不存在 filepath: " + filepath);
			return false;
		}
    	
		String picturePath = "file:" + filepath;
		Bitmap bitmap = Util.GetLocalOrNetBitmap(picturePath);
    	// Web-page thumbnails are scaled to 100 by 100.
    	Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, urlImageWidth, urlImageHeight, true);
    	if (thumbBmp != bitmap)
    		bitmap.recycle();
    	msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
    	
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	req.transaction = buildTransaction("webpage");
    	req.message = msg;
    	req.scene = bScene? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
    	return api.sendReq(req);
    }
    
    /**
     * A null type yields just the millisecond count; otherwise the count follows the type, as in
     * webpage12345.
     */
    private static String buildTransaction(final String type) { 
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(); 
    }
    

}
