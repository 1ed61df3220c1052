/*
 * Requests Android runtime permissions through the PermissionHelper library for audio recording,
 * saving to the gallery and choosing an avatar. The activity is static and shared by every
 * instance, so iniActivity must run once before any request, and other classes create throwaway
 * instances. Each request builds a new PermissionHelper with its own request code (100 audio, 200
 * avatar, 300 save), and every callback only writes to the log, so callers never learn the
 * outcome.
 */
package com.zenmero.wanpiguo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.master.permissionhelper.PermissionHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PermissionMgr 
{
	/**
	 * Holds the helper from the latest request; each new request overwrites it.
	 */
	private PermissionHelper permissionHelper;	
	/**
	 * Static so that instances created elsewhere with new PermissionMgr() see the activity set
	 * once by iniActivity.
	 */
	static Activity activity;
	
	/**
	 * Must run before any request, because each helper is built with this activity.
	 */
	public void iniActivity(Activity _activity)
	{ 
		activity = _activity;
	}
	
    //获取语音权限
    public void getVoiceRecordPermission(){
        // Goes through requestPermission, which returns without a prompt when RECORD_AUDIO is
        // already held.
        requestPermission(Manifest.permission.RECORD_AUDIO,100);
    }
    //保存到相册
    public void getSavePermisssion() {
        // 参数依次为 当前的activity的实例，请求的权限们，回调标识。
        permissionHelper = new PermissionHelper(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 300);
        // 调用request开启申请
        permissionHelper.request(new PermissionHelper.PermissionCallback() {

            /*
            以回调形式，通知申请的权限们全部授权成功
            */
            @Override
            public void onPermissionGranted() {
                // Nothing here tells the game whether saving may go ahead; the storage request
                // uses code 300 and does not check existing grants first.
                Log.e("ContentValues", "onPermissionGranted...");
            }

            /*
            以回调形式，通知其中一个权限已经被授权成功
            */
            @Override
            public void onIndividualPermissionGranted(String[] grantedPermission) {
                Log.e("ContentValues", "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]");
            }

            /*
            权限取消
            */
            @Override
            public void onPermissionDenied() {
                Log.e("ContentValues", "onPermissionDenied...");
            }

            /*
            权限拒绝（选中Don't not ask again）
            */
            @Override
            public void onPermissionDeniedBySystem() {
                Log.e("ContentValues", "onPermissionDeniedBySystem...");
            }
        });
    }


    // 选择头像获取权限
    public void getHeadPermission() {

        // 参数依次为 当前的activity的实例，请求的权限们，回调标识。
        permissionHelper = new PermissionHelper(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 200);
        // 调用request开启申请
        permissionHelper.request(new PermissionHelper.PermissionCallback() {

            /*
            以回调形式，通知申请的权限们全部授权成功
            */
            @Override
            public void onPermissionGranted() {
                // Same flow as getSavePermisssion with CAMERA added and request code 200;
                // openAlbum and openCamera do not wait for these callbacks.
                Log.e("ContentValues", "onPermissionGranted...");
            }

            /*
            以回调形式，通知其中一个权限已经被授权成功
            */
            @Override
            public void onIndividualPermissionGranted(String[] grantedPermission) {
                Log.e("ContentValues", "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]");
            }

            /*
            权限取消
            */
            @Override
            public void onPermissionDenied() {
                Log.e("ContentValues", "onPermissionDenied...");
            }

            /*
            权限拒绝（选中Don't not ask again）
            */
            @Override
            public void onPermissionDeniedBySystem() {
                Log.e("ContentValues", "onPermissionDeniedBySystem...");
            }
        });
    }
    	
	//判断是否已经有指定权限

	private boolean hasPermission(String permission)
	{
	    // Below API 23 permissions are granted at install time, so the check returns true.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
	    return ContextCompat.checkSelfPermission(
	            Cocos2dxActivity.getContext(), permission
	    ) == PackageManager.PERMISSION_GRANTED;
	}
	//添加一个指定权限请求
	private void requestPermission(String permission,int requestCode)
	{
	    // An existing grant returns early, so no dialog is shown and no callback fires.
	    if (hasPermission(permission)) return;
		
		// Requests the single permission under the caller's code, e.g. 100 for RECORD_AUDIO.
		permissionHelper = new PermissionHelper(activity, new String[]{permission}, requestCode);
		permissionHelper.request(new PermissionHelper.PermissionCallback() {
		    /*
		    以回调形式，通知申请的权限们全部授权成功
		    */
		    @Override
		    public void onPermissionGranted() {
		        Log.e("ContentValues", "onPermissionGranted...");
		    }

		    /*
		    以回调形式，通知其中一个权限已经被授权成功
		    */
		    @Override
		    public void onIndividualPermissionGranted(String[] grantedPermission) {
		        Log.e("ContentValues", "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]");

		    }

		    /*
		    权限取消
		    */
		    @Override
		    public void onPermissionDenied() {
		        Log.e("ContentValues", "onPermissionDenied...");
		    }

		    /*
		    权限拒绝（选中Don't not ask again）
		    */
		    @Override
		    public void onPermissionDeniedBySystem() {
		        Log.e("ContentValues", "onPermissionDeniedBySystem...");
		    }
		});
	}
	
}
