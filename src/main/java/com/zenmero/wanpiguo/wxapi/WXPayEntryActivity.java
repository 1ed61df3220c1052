/*
 * Receives WeChat payment responses and forwards them to JavaScript. onCreate makes a new api,
 * stores it in the static field and passes it each incoming intent. onResp maps the result, calls
 * cc.WXCallBack.wxZFHD on the GL thread, then closes the activity.
 */
package com.zenmero.wanpiguo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	public  static IWXAPI api;
	/**
	 * 1 paid, 2 cancelled, 0 denied; any other error code leaves the previous value, which is 0
	 * for a fresh activity.
	 */
	private int m_iWxResult = 0;//微信支付结果
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation replaces the static api with one bound to this activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    	api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.d("onResp:", "onResp: "+resp.errStr);
		Log.d("onResp:", "onResp: "+resp.errCode);
		
		switch (resp.errCode) {
    	case BaseResp.ErrCode.ERR_OK:
    		m_iWxResult = 1;
    		break;
    	case BaseResp.ErrCode.ERR_USER_CANCEL:
    		m_iWxResult = 2;
    		break;
    	case BaseResp.ErrCode.ERR_AUTH_DENIED:
    		m_iWxResult = 0;
    		break;
		}
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	// For example, ERR_OK gives cc.WXCallBack.wxZFHD(1);
		    	final String functionString = String.format("cc.WXCallBack.wxZFHD(%d);",m_iWxResult);  
		    	Cocos2dxJavascriptJavaBridge.evalString(functionString);
			}
		});
		finish();
	}
}
