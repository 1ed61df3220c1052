package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenmero.wanpiguo.ConstDefine;
import com.zenmero.wanpiguo.ImageCutter;
import com.zenmero.wanpiguo.PermissionMgr;
import com.zenmero.wanpiguo.wxapi.WXEntryActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity that Splash opens. It hands itself to the helpers that the JS calls reach.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageCutter.getInstance().init(this);
        new PermissionMgr().iniActivity(this);
        WXEntryActivity.api = WXAPIFactory.createWXAPI(this, ConstDefine.WXAPPID);
        WXEntryActivity.api.registerApp(ConstDefine.WXAPPID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album and camera picks come back here.
        ImageCutter.getInstance().dealPhotosResult(requestCode, resultCode, data);
    }
}
