/*
 * A lazily created singleton that gets an image from the album picker or the camera and reports
 * the result to JavaScript. init must supply the activity, and setImageCutterSavePath the base
 * directory, before openPhotoHome or openCamraEx start an activity for result; dealPhotosResult
 * then handles the matching request code. Album images are decoded with downsampling to about one
 * megapixel by getBitmap and computeSampleSize, saved as PNG under the imagecutter folder and
 * reported with their size; camera results are reported with a path and zero size. Reports go
 * through notifySavePhotoComplate, which calls photoCutter.internalCutterCallback on the GL
 * thread.
 */
package com.zenmero.wanpiguo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Time;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ImageCutter {
	
	/**
	 * Base directory for saved images; getPhotoPath adds /imagecutter/ to it.
	 */
	public String m_strWritePath;
	
	/**
	 * Created by the first getInstance call and reused after that.
	 */
	static ImageCutter _instance = null;
	public static ImageCutter getInstance() 
	{
		if(_instance == null)
		{
			_instance = new ImageCutter();
		}
		
		return _instance;
	}
	
	private AppActivity m_kAppActivity;
	/**
	 * Timestamped .jpg name chosen by openCamraEx and read back when the camera result arrives, so
	 * it must survive between those two calls.
	 */
	private String m_strTempFileName;
	
	public void init(AppActivity _activity)
	{		
		m_kAppActivity = _activity;
	}
	
	public void setImageCutterSavePath( String path)
	{
		m_strWritePath = path;
	}
	
	/**
	 * Defers to the GL thread, where Cocos2d-x runs its JavaScript engine, and builds the script
	 * call from the four arguments.
	 */
	public void notifySavePhotoComplate(final boolean bSucceed, final String strCallabckFileName, final int nWidth, final int nHeight)
	{

		Cocos2dxHelper.runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	Log.i("Candy_agent", "------------------ strCallabckFileName:" + strCallabckFileName);
	        	// %b prints true or false, so success with /x/a.png at 640x480 gives: true,
	        	// "/x/a.png",640,480.
	        	String strParam = String.format("%b, \"%s\",%d,%d",bSucceed, strCallabckFileName, nWidth, nHeight);
	        	String strJSFunc = String.format("photoCutter.internalCutterCallback(%s);", strParam);
	        	Log.i("candy_agent", "Param:" + strParam);
	        	Log.i("candy_agent", "Function:" + strJSFunc);

	        	Cocos2dxJavascriptJavaBridge.evalString(strJSFunc);
	        }
		});
				
	}
	
	/**
	 * Creates the directory if it is missing, replaces any file with that name and writes the
	 * bitmap as PNG; returns true only after the stream is flushed and closed.
	 */
	public boolean saveBitmap(Bitmap bm,String path, String strFileName)
	{
		  File kFile = new File(path);
		  if(!kFile.exists())
		  {
			  kFile.mkdirs();			  
		  }
		  
		  // 已有此文件，则删除
		  File kFilePath = new File(path, strFileName);
		  if(kFilePath.exists())
		  {
			  kFilePath.delete();
		  }
		  
		  FileOutputStream out;
		  try {
		    out = new FileOutputStream(kFilePath);
		    // PNG is lossless, so compress ignores the quality value of 10.
		    bm.compress(Bitmap.CompressFormat.PNG, 10, out);
		    out.flush();
		    out.close();

		    return true;
		  } catch (FileNotFoundException e) {
			  e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		  return false;
	}
	
	public String getPhotoPath()
	{
		// E.g. base "/data/x" gives "/data/x/imagecutter/"; the trailing slash lets callers add a
		// bare file name.
		return m_strWritePath +"/imagecutter/";
	} 
	
	public File getSDTempPathFile()
	{
		// The external storage root, where the camera is told to write and where dealPhotosResult
		// reports the camera file; a null result is only logged and still returned.
		File kFile = Environment.getExternalStorageDirectory();
		if (kFile == null)
		{
			Log.e("candy", "---------------------------------------kFile = null");
		}
		return kFile;
	}
	
	public String getSDTempFileName()
	{
		return m_strTempFileName;
	}
	
	public String getPhotoTempName()
	{
		return "tempimge.png";
	}
	
	
	/**
	 * Acts only on OPEN_CAMERA and OPEN_ALBUM; any other request code is ignored.
	 */
	public void dealPhotosResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == ConstDefine.OPEN_CAMERA) 
		{ 	
			Log.e("candy", "-------------  4");
			// No photo was taken unless the camera answers RESULT_OK.
			if (resultCode != Activity.RESULT_OK)
			{
				notifySavePhotoComplate(false, "", 0, 0);
				return;
			}
 
			// The camera writes straight to the EXTRA_OUTPUT file, so only its path is reported;
			// width and height stay 0 because nothing is decoded here.
			notifySavePhotoComplate(true, String.format("%s/%s", getSDTempPathFile(), getSDTempFileName()),  0, 0);
		} 
		else if (requestCode == ConstDefine.OPEN_ALBUM) 
		{
			ContentResolver resolver = m_kAppActivity.getContentResolver();  
	        // A null intent means the picker returned nothing, e.g. the user backed out, and it is
	        // reported as failure.
	        if (data != null)   
	        { 
	            try {  
	                Uri uri = data.getData();                  

					String path = uri.getPath();
					
					String[] pathSegments = path.split("/");
					String fileName = pathSegments[pathSegments.length -1] + ".png";
					String strTempPath = "";
                    for(int i=1;i<pathSegments.length -1;i++)
                     {
                         strTempPath += "/" + pathSegments[i];
                     }

	                // When decoding gives null, the method returns without notifying the script.
	                Bitmap bm = getBitmap(resolver, uri);
	                if(bm == null)
	                {
	                	Log.e("candy", "ImageCutter getBitmap Failed");
	                	return;
	                }

	                // java.sql.Time prints hh:mm:ss, e.g. 14:05:09.png, so two picks in the same
	                // second get the same name and saveBitmap replaces the earlier file.
	                Time t = new Time(System.currentTimeMillis());
	                String strFileName = t.toString() + ".png";
	                
	                String strFilePath = String.format("%s/%s", getPhotoPath(), strFileName);
					  	
					if(!saveBitmap(bm, getPhotoPath(), strFileName))
					{      
						 notifySavePhotoComplate(false, "", 0, 0);
						 return;
					}

					// The reported size is that of the downsampled bitmap, not the original image.
					notifySavePhotoComplate(true, strFilePath, bm.getWidth(), bm.getHeight());
				} catch (FileNotFoundException e) {
					notifySavePhotoComplate(false, "", 0, 0);
					e.printStackTrace();                    
				} catch (IOException e) {
					notifySavePhotoComplate(false, "", 0, 0);
				}  
	        }
	        else 
	        {
	        	notifySavePhotoComplate(false, "" , 0, 0);
	        }
		}
	}
	
	
	public void openPhotoHome() 
	{		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*"); // 查看类型 
		// The picked image comes back under OPEN_ALBUM with its content URI in the intent data;
		// m_kAppActivity must have been set by init.
		m_kAppActivity.startActivityForResult(intent, ConstDefine.OPEN_ALBUM); 
	}
	
	/**
	 * Decodes in two passes: inJustDecodeBounds first fills only outWidth and outHeight without
	 * allocating pixels, then the stream is reopened because the first pass used it up, and the
	 * second pass decodes with the computed inSampleSize. If the second decode throws, the null
	 * from the first pass is returned.
	 */
	public Bitmap getBitmap(ContentResolver resolver, Uri uri) throws FileNotFoundException, IOException
	{	    
		InputStream input = resolver.openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();    
		options.inJustDecodeBounds = true;    
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options); 
		input.close();

		// E.g. a 4000x3000 image gets sample size 4 and decodes at 1000x750 = 750,000 pixels,
		// under the 1,048,576 cap.
		int maxNumOfPixels = 1024 * 1024;
		input = resolver.openInputStream(uri);
		options.inSampleSize = computeSampleSize(options, -1, maxNumOfPixels);
		options.inJustDecodeBounds = false;
		try
		{
			bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * The same two-pass decode from a file path, capped near 128*128 pixels; a decode exception
	 * gives null.
	 */
	public Bitmap createImageThumbnail(String filePath)
	{
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filePath, options);
		int maxNumOfPixels = 128 * 128;
		options.inSampleSize = computeSampleSize(options, -1, maxNumOfPixels);
		options.inJustDecodeBounds = false;

		try 
		{
			bitmap = BitmapFactory.decodeFile(filePath ,options);
		} 
		catch(Exception ex)
		{
			
		}
		return bitmap;
	}
	
	/**
	 * Rounds the estimate up to a power of two when it is 8 or less (3 gives 4, 5 gives 8), and
	 * otherwise up to a multiple of 8 (11 gives (11+7)/8*8 = 16).
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if(initialSize <= 8){
			roundedSize = 1;
			while(roundedSize < initialSize){
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}
	
	/**
	 * A value of -1 turns either limit off; lowerBound is the smallest factor that brings the
	 * pixel count under maxNumOfPixels, e.g. ceil(sqrt(12000000/1048576)) = 4, and upperBound is
	 * the largest factor that keeps both sides at least minSideLength, or 128 when no side limit
	 * is given.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w/minSideLength), Math.floor(h/minSideLength));

		if (upperBound < lowerBound) 
		{
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// When both limits are given and they overlap, upperBound is used; with only a pixel cap,
		// as in every call in this class, lowerBound is returned.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) 
		{
			return 1;
		} 
		else if (minSideLength == -1) 
		{
			return lowerBound;
		} 
		else 
		{
			return upperBound;
		}
	}
	
	/**
	 * Starts image capture into a new timestamped .jpg; returns without effect unless external
	 * storage is mounted.
	 */
	public void openCamraEx()
	{
		// 打开相机
		String sdStatus = Environment.getExternalStorageState();     
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) 
		{ 
			return;  
		}  
	
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
		// Stored in the field so the OPEN_CAMERA branch of dealPhotosResult can rebuild the same
		// path.
		m_strTempFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
	
		//形成文件 
		File file = new File(getPhotoPath() + getSDTempFileName());
		// 先创建目录
		if (!file.getParentFile().exists())
		{
			    file.getParentFile().mkdirs();
		}

		if (!file.exists())
		{
		    try {
		        file.createNewFile();
		    } catch (IOException e)
		    {
		        //创建失败
		    	Log.e("candy", "------------------------- IOException");
		        e.printStackTrace();
		        return;
		    }
		}
		
		// The capture target is the storage root joined with the temp name, the same path
		// dealPhotosResult reports on success.
		Uri contentUri = Uri.fromFile( new File( getSDTempPathFile(), getSDTempFileName()));
        // Set the output file location 
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
	
		m_kAppActivity.startActivityForResult(intent, ConstDefine.OPEN_CAMERA);
	}
	
	
	// android 6.0 以上需要动态权限
	private void checkPermission()
	{
		// Runtime permissions exist only from API 23 (M); on older versions nothing is checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{    
			int ret = 0;
			String[] PERMISSION_STORAGE = {
			            Manifest.permission.RECORD_AUDIO,
			            Manifest.permission.CAMERA,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

			
			// Any permission that is not yet granted triggers a request for all three, under
			// request code 2000.
			for(String s:PERMISSION_STORAGE)
			{
			    ret = Cocos2dxActivity.getContext().checkSelfPermission(s);
				if (ret != PackageManager.PERMISSION_GRANTED) 
				{
					//申请权限 
					m_kAppActivity.requestPermissions(PERMISSION_STORAGE, 2000);
				}
			}
		}
	}
}
