/*
 * Static methods that bundle native services: directory size and deletion, voice recording through
 * Recorder, clipboard text, avatar selection through the ImageCutter singleton, opening URLs or
 * the dialer, copying an image into external storage for the gallery, and starting a WeChat
 * payment. Each method works on its own and reaches Android through Cocos2dxActivity.getContext(),
 * so that activity must exist before any call. The permission helpers build a new PermissionMgr on
 * every call and depend on its static activity having been set already. Photo results are not
 * returned here; ImageCutter reports them later through notifySavePhotoComplate.
 */
package com.zenmero.wanpiguo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CreatorCall {
	
	
	//-------------------- 文件操作 ---------------------
	
    public static String getDirSize(String sUrl)
    {
    	// Formats the recursive byte total of a directory in the largest binary unit that fits,
    	// e.g. 1536 bytes gives 1536/1024 = 1.5, which "#.00" prints as "1.50KB"; a plain file or
    	// a missing path counts as 0 and gives "0KB".
    	File f = new File(sUrl);
    	DecimalFormat df = new DecimalFormat("#.00");
        long fileS = getFileSize(f);
        String fileSizeString = "";
        if(fileS<1)
        {
            fileSizeString = "0KB";
        }
        else if(fileS<1024)
        {
            // Whole bytes still get two decimals, e.g. 500 becomes "500.00B".
            fileSizeString = df.format(fileS) + "B";
        }
        else if(fileS<1048576)//1024 * 1024
        {
            fileSizeString = df.format((double) fileS/1024) + "KB";
        }
        else if(fileS<1073741824)//1024 * 1024 * 1024
        {
            fileSizeString = df.format((double) fileS/1048576) + "MB";
        }
        else
        {
            // At 1 GiB or more, e.g. 1610612736 bytes gives 1.50GB.
            fileSizeString = df.format((double) fileS/1073741824) + "GB";
        }
        return fileSizeString;    
    }

    /**
     * Adds up the lengths of files under a directory and recurses into subdirectories; null or
     * anything that is not a directory, a plain file included, counts as 0.
     */
    public static long getFileSize(File f)
    {
        if(f == null)
        {
            return 0;
        }

        if(!(f.isDirectory()))
        {
        	return 0;
        }

        long size = 0;
        File[] files = f.listFiles();

        // Entries that are neither a file nor a directory add nothing.
        for(File file : files)
        {
            if(file.isFile())
            {
                size += file.length();
            }
            else if(file.isDirectory())
            {
                size += getFileSize(file);
            }
        }

        return size;
    }
    
    /**
     * Deletes only a regular file that exists; directories and missing paths return false and
     * nothing on disk changes.
     */
    public static boolean deleteCurFile(String sFileName)
    {
    	boolean flag = false;
    	File file = new File(sFileName);
    	if(file.isFile() && file.exists())
    	{
    		flag = file.delete();
    	}
    	return flag;
    }

    /**
     * Deletes depth first, each file through deleteCurFile and each subdirectory recursively, and
     * removes the directory itself last because File.delete fails on a non-empty directory; it
     * stops at the first failure and returns false, and entries already deleted stay gone. A
     * missing path or one that is not a directory returns false.
     */
    public static boolean deleteDirectory(String sDir)
    {
    	if(! sDir.endsWith(File.separator))
    	{
    		sDir += File.separator;
    	}
    	File files = new File(sDir);
    	if(files.exists() && files.isDirectory())
		{
    		boolean bRet = true;
    		File [] s = files.listFiles();
    		for (int i = 0; i < s.length; i++ )
    		{
    			if(s[i].isFile())
    			{
    				bRet = deleteCurFile(s[i].getAbsolutePath());
    				if(! bRet)
    					break;
    			} else {
    				bRet = deleteDirectory(s[i].getAbsolutePath());
    				if(! bRet)
    					break;
    			}
    		}
    		if(! bRet)
    			return false;
			// Reached only when every child was removed, so the directory is empty now.
			return files.delete();
		}else {
			return false;
		}
    }

    /**
     * Chooses by path type: an existing file goes to deleteCurFile, any other existing path goes
     * to deleteDirectory, and a missing path returns false.
     */
    public static boolean DeleteFolder(String sPath)
    {
    	File file = new File(sPath);
        if (!file.exists())
        {
            return false;
        }
        else
        {
            if (file.isFile())
            {
                return CreatorCall.deleteCurFile(sPath);
            }
            else
            {
                return CreatorCall.deleteDirectory(sPath);
            }
        }
    }

	    	

	// -------------------------- 录音回放 ---------------------
		public static void requestRecorderPermisson()
		{
			// The new PermissionMgr shares the static activity set by iniActivity, so that call
			// must come first; the request is skipped when RECORD_AUDIO is already granted.
			PermissionMgr kPermission = new PermissionMgr();
			kPermission.getVoiceRecordPermission();
		}
		
		public static void setRecorderParam(String strKey, int nValue)
		{
			Recorder.setRecorderParam(strKey, nValue);
		}
		
		/**
		 * These recording wrappers pass names and flags to Recorder unchanged and only add log
		 * lines.
		 */
		public static void startRecord(String strRecordName)
		{
			Log.i("Candy_Agent", "enter startRecord");
			Recorder.startRecord(strRecordName);
		}
		
		public static void endRecord(boolean bDiscard)
		{
			Recorder.stopRecord(bDiscard);
			Log.i("Candy_Agent", "enter endRecord");
		}
		
		public static void playRecord(String strRecordName)
		{
			Log.i("Candy_Agent", "enter playRecord");
			Recorder.playRecord(strRecordName);
		}
		
		public static void stopPlay()
		{
			Log.i("Candy_Agent", "enter stopPlay");
			Recorder.stopPlay();
		}
		
		
	//-------------------com.zenmero.text.clipboard---------------------	
    public static void CopyToClipBoard(String val) {
        // Replaces the current primary clip with one plain-text item labelled "text".
        ClipboardManager clipboard = (ClipboardManager)Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", val);
        clipboard.setPrimaryClip(clipData);
    }
    
    /**
     * Returns the first clip item as text, or "" when there is no clipboard service, no clip, no
     * items or a null result; coerceToText also turns URI or intent items into text, so non-text
     * clips still give a string.
     */
    public static String getClipboardContent() {    
        ClipboardManager clipboard = (ClipboardManager)Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);  
        if(clipboard == null){  
            return "";  
        }  
        ClipData clip = clipboard.getPrimaryClip();  
        if(clip == null || clip.getItemCount() <= 0){  
            return "";  
        }  
        ClipData.Item item = clip.getItemAt(0);  
        if(item == null){  
            return "";  
        }  
        CharSequence sb = item.coerceToText(Cocos2dxActivity.getContext());  
        if(sb != null)  {
        	Log.d("ContentValues", "getClipboardContent: "+sb.toString());
        	return sb.toString();
        }
        return "";  
    }
    
    //请求头像权限  相机 相册 读写
    public static void requestHeadPermission()
    {
        // Asks for storage and camera permissions before openAlbum or openCamera; the callbacks
        // only log, so the caller is not told the outcome.
        PermissionMgr kPermission = new PermissionMgr();
        kPermission.getHeadPermission();
    }
    
    //打开相册
    public static void openAlbum()
    {
    	// ImageCutter.dealPhotosResult handles the OPEN_ALBUM result this starts, and
    	// ImageCutter.init must have supplied the activity.
    	ImageCutter.getInstance().openPhotoHome();
    }
    
    //打开相机
    public static void openCamera()
    {
    	// Returns without effect when external storage is not mounted; otherwise it starts a
    	// capture request with a timestamped .jpg name.
    	ImageCutter.getInstance().openCamraEx();
    }
    
    //设置头像保存路径
    public static void setImageCutterSavePath(String strWritePath)
    {
    	// Sets the base directory; getPhotoPath adds /imagecutter/ to it, so it must be set before
    	// the album result arrives, or a null base becomes "null/imagecutter/".
    	ImageCutter.getInstance().setImageCutterSavePath(strWritePath);
    }
    
    //--------------------- 打开浏览器 -------------------------
    public static void openBrowser(String url)
    {
    	Log.d("openBrowser", "openBrowser: "+url);

        // An implicit ACTION_VIEW intent lets the system choose the app for the URL's scheme, e.g.
        // a browser for https; if no app matches, startActivity throws ActivityNotFoundException.
        Intent intent= new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        Cocos2dxActivity.getContext().startActivity(intent);
    }
    
//    ---------------------打电话-------------------
    public static void takeAPhoneCall(String number)
    {
    	Log.i("takeAPhoneCall", number);
    	// ACTION_DIAL only opens the dialer with the number filled in, so no CALL_PHONE permission
    	// is needed and the user still has to press call; e.g. "12345" becomes tel:12345.
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_DIAL); //打开拨号界面
    	intent.setData(Uri.parse("tel:"+ number));
    	Cocos2dxActivity.getContext().startActivity(intent);
    }
    
    // ----------------- 保存到手机相册  获取权限-----------------------
    public static void savePhoto(String filename,String tablename) throws FileNotFoundException
    {
    	// refreshPhoto runs straight after the request is sent, and the permission callbacks only
    	// log, so the copy does not wait for the user's answer.
    	PermissionMgr kPermission = new PermissionMgr();
    	kPermission.getSavePermisssion();

    	Log.d("CC_Video", filename);
    	Log.d("CC_Video", tablename);
    	refreshPhoto(filename, tablename);
    }

    // 保存完毕再刷新相册
    public static void refreshPhoto(String filename, String tablename) throws FileNotFoundException
    {
    	Log.i("RefreshPhoto", filename);

    	// The copy goes to the root of external storage under tablename, e.g. tablename "shot.png"
    	// gives "<root>/shot.png", and the media scanner is then pointed at it.
    	String sDcim = Environment.getExternalStorageDirectory().getPath();
    	
    	File source = new File(filename);
    	String tempStr = sDcim + "/" + tablename;
    	boolean res = copyFile(source, tempStr);

    	Log.i("CC_Video", "copyres: " + res + " tempFile:" + tempStr);
    	// When the copy fails, the original file is inserted into MediaStore directly and the
    	// scanner is sent the source path instead of the copy.
    	if(res == false)
    	{
    		//相册保存图片功能
            // 需要传入ContentResolver 图片的绝对路径 图片名称 图片描述
    		MediaStore.Images.Media.insertImage(Cocos2dxActivity.getContext().getContentResolver(), filename, tablename, null);
    		
    		//接下来还需要获取图片显示在媒体库中，把显示在媒体库中的Uri添加到消息队列，这样图片就立刻显示在媒体库
            Cocos2dxActivity.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename)));

    		Log.i("CC_Video", "方案2");
    	}
    	else 
    	{
        // 最后通知图库更新
    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    		// Scanning the copied file makes it show up in the gallery without a full rescan.
    		intent.setData(Uri.fromFile(new File(tempStr)));
    		Cocos2dxActivity.getContext().sendBroadcast(intent);	
            Log.i("RefreshPhoto", "over");
     	}
    }

    // 复制文件
    public static boolean copyFile(File sourceFile, String savePathFile)
    {
    	// Returns false for null arguments or when opening or transferring fails; an existing
    	// target is deleted and recreated first, and a failed create is only logged because
    	// FileOutputStream creates the file anyway.
    	boolean res = false;
    	if(sourceFile == null || savePathFile == null)
    	{
    		return res;
    	}
    	File saveFile = new File(savePathFile);
    	if(saveFile.exists())
    	{
    		saveFile.delete();
    	}		
    	try {
			saveFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    	FileInputStream fi = null;
    	FileOutputStream fo = null;
    	FileChannel in = null;
    	FileChannel out = null;
    	try {
			fi = new FileInputStream(sourceFile);
			fo = new FileOutputStream(saveFile);
			in = fi.getChannel();//得到对应的文件通道
			out = fo.getChannel();//得到对应的文件通道
			in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return res;
		} catch (IOException e) {
			e.printStackTrace();
			return res;
		}
    	
    	// Closing each channel also closes the stream it came from; an error here is only logged
    	// and the method still returns true, since the transfer has already finished.
    	try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	
    	return true;	
    }
    
    
    //-------------------微信支付----------------
    public static void openwxzf(String appId,String partnerId,String prepayId,String packageValue,String nonceStr,String timeStamp,String sign)
    {
        // The API handle is built with the app's fixed id, while the request carries the caller's
        // appId.
        IWXAPI api = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), ConstDefine.WXAPPID);
        // Without the WeChat app the request is only logged and dropped, so the caller gets no
        // failure signal.
        boolean hasInstalled = api.isWXAppInstalled();
        if(hasInstalled) {

            Log.i("openPay", "有微信");
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.packageValue = packageValue;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;
            // The payment outcome comes later through the SDK, not as a return value of this
            // method.
            api.sendReq(req);
        } else {
                Log.i("openPay", "请安装微信");
        }
    }

}
