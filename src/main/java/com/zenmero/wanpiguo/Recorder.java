/*
 * Records microphone audio to an AAC file and plays recordings back, reporting each outcome to the
 * game's JavaScript side through the Cocos2d-x JS bridge. All state is static, so one recorder and
 * one player are shared across the app. setRecorderParam must run before startRecord. startRecord
 * builds a fresh MediaRecorder that writes to the directory plus the file name, and sets
 * m_bRecoding; stopRecord ends the recording and releases the recorder. Start and stop both report
 * through internalRecordCallback, while playRecord reports through internalPlayRecordCallback when
 * playback ends or fails.
 */
package com.zenmero.wanpiguo;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Recorder
{
	/**
	 * Non-null only while a recording is being set up or is running; every failure path and
	 * stopRecord release it and set it back to null.
	 */
	public static MediaRecorder m_MediaRecorder = null;
	
	public static String  m_strDirString;
	private static String  m_strFileName;
	private static int     m_nMaxLenght;
	public static File    audioFile;
	/**
	 * Raised just before MediaRecorder.start and cleared if start fails or by stopRecord, so
	 * stopRecord can tell whether a recording is under way.
	 */
	public  static boolean m_bRecoding = false;
	/**
	 * Created lazily by the first playRecord and reused after that.
	 */
	private static MediaPlayer m_MediaPlayer = null;

	public static  void setRecorderParam (String dir, int time)
	{
		// Must be set before startRecord, because a null directory makes new File(m_strDirString)
		// throw.
		m_strDirString = dir;
		m_nMaxLenght   = time;
		Log.i("录音路径：", m_strDirString);
	}
	
	/*
	 *  msg:  开始录音结果回调字符串
	 *  说      明: 录音结果回调JS 每次回调会收到success参数和录音文件名
	 */
	public static void startRecordResult(boolean bSucceed, String msg) {
	
    	// Evaluated on whatever thread calls this method. For example, bSucceed true and msg a.aac
    	// give the call audioRecorder.internalRecordCallback(true, "a.aac");
    	final String paramString = String.format("%b, \"%s\"", bSucceed, msg);  
    	final String functionString = String.format("audioRecorder.internalRecordCallback(%s);",paramString);  
    	Log.i("candy_agent", "Param:" + paramString);
    	Log.i("candy_agent", "Function:" + functionString);
    	Cocos2dxJavascriptJavaBridge.evalString(functionString);	
	}
	
	/*
	 *  说      明: 播放录音结果回调JS, 回调函数获得成功或失败结果标记和录音文件名
	 *         播放录音在完成时会回调JS函数
	 *  bSucceed: 播放是否成功
	 *  strFileName:录音文件名(路径没有传递)
	 */ 
	public static void playRecordResult(final boolean bSucceed, final String strFileName) 
	{
		//在引擎线程上回调JS
		 Cocos2dxHelper.runOnGLThread(new Runnable() 
	    {
			@Override
			public void run() {
		    	// Built and evaluated on the GL thread, where the bridge runs JS; callers pass
		    	// only the base file name, not its path.
		    	final String paramString = String.format("%b, \"%s\"", bSucceed, strFileName);  
		    	final String functionString = String.format("audioRecorder.internalPlayRecordCallback(%s);",paramString);  
		    	
		    	Log.i("candy_agent", "Param:" + paramString);
		    	Log.i("candy_agent", "Function:" + functionString);
		    	Cocos2dxJavascriptJavaBridge.evalString(functionString);	
			}
	    });	
	}
	
	public static void startRecord(String fileName)
	{
		
		Log.i("candy_agent", "录音文件名：" + fileName);
		m_strFileName = fileName;
		File directory = new File(m_strDirString);

		//初始化录音
		m_MediaRecorder = new MediaRecorder();
		//设置录音的声音来源 麦克风
		try{
			// MediaRecorder needs audio source, output format, encoder, output file, prepare and
			// start in that order; calling them out of order throws IllegalStateException.
			m_MediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		}catch(Exception e){
		  	Log.e("Candy", "设置麦克风 - 失败 查看手机权限");
		  	m_MediaRecorder.release();
			m_MediaRecorder = null;
			startRecordResult(false, m_strFileName);//向JS列表返回开始录音失败
			return;
		}
		
		Log.i("Candy", "设置麦克风-成功");

		m_MediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		
		Log.i("Candy", "设置输入格式-成功");
		
		m_MediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		Log.i("Candy", "设置编码-成功");
		
		// If the directory still cannot be made, createNewFile below throws and the failure branch
		// reports it.
		if (!directory.exists())
			directory.mkdirs();
		
		Log.i("Candy", "创建文件路径-成功");
		try
		{
			audioFile = new File(m_strDirString, m_strFileName);
			// An old file of the same name is deleted so each recording starts from an empty file.
			if (audioFile.exists())
			{
				//如果文件存在则删除
				audioFile.delete();
				Log.i("Candy", "删除已存在的文件路径-成功");
			}
			
			audioFile.createNewFile();
			Log.i("Candy", "创建录音文件-成功");
			
		}catch (Exception e){
			startRecordResult(false, m_strFileName);//向JS列表返回开始录音失败 
			Log.e("Candy", "创建录音文件失败,请检查内存或用户存储写入权限");
			m_MediaRecorder.release();
			m_MediaRecorder = null;
			return;
		}
		m_MediaRecorder.setOutputFile(audioFile.getAbsolutePath());
		Log.i("Candy", "设置录音文件输出路径-成功 Path:" + audioFile.getAbsolutePath());
		
		try {
			m_MediaRecorder.prepare();
		} catch (IllegalStateException e) {
			startRecordResult(false, m_strFileName);//向JS列表返回开始录音失败
	    	Log.e("Candy", "IllegalStateException on MediaRecorder.prepare");
			m_MediaRecorder.release();
			m_MediaRecorder = null;
	    	return;	
		} catch (IOException e) {
			startRecordResult(false, m_strFileName);//向JS列表返回开始录音失败
			Log.e("Candy", "IOException on MediaRecorder.prepare");
			m_MediaRecorder.release();
			m_MediaRecorder = null;
	    	return;
		}
		// Set before start so the flag is already true once recording begins; the catch below
		// clears it again.
		m_bRecoding = true;
		try {
			m_MediaRecorder.start();
		} catch (RuntimeException e) {
			// start fails at run time, for example when the microphone is busy.
			m_bRecoding = false;
			startRecordResult(false, m_strFileName);//向JS列表返回开始录音失败
			Log.e("Candy", "RuntimeException on MediaRecorder.start");
			m_MediaRecorder.release();
			m_MediaRecorder = null;
			return;
		}
		Log.i("Candy", "正在录音.....");
	}
	
  public static void stopRecord(boolean success)
  {
      // A stop with no recording running, or a repeated stop, reports false with the last file
      // name.
      if (m_bRecoding == false) {
          startRecordResult(false, m_strFileName);//向JS列表返回停止录音失败
      	return;
      }

  	// Cleared before stopping so any later call takes the branch above, even if stop throws.
  	m_bRecoding = false;
      if (m_MediaRecorder == null) 
      {
          startRecordResult(false, m_strFileName);//向JS列表返回停止录音失败
      	return;
      }
      else {
      	try {
              m_MediaRecorder.stop();
              Log.i("Candy", "录音完成");
          } catch (IllegalStateException e) {
              m_MediaRecorder.release();
              e.printStackTrace();
              m_MediaRecorder=null;
              startRecordResult(false, m_strFileName);//向JS列表返回停止录音失败
              return;
          }
		  m_MediaRecorder.release();
		  m_MediaRecorder = null;
          // The caller's success flag is passed through only after stop succeeded; every failure
          // path reports false.
          startRecordResult(success, m_strFileName);//向JS列表返回停止录音结果
          return;
      }
      
  }
	
	public static void playRecord(String strFileName){
		// One player is kept. reset returns an existing player to the idle state so a new data
		// source can be set.
		if (m_MediaPlayer == null) {
			Log.i("Candy", "新建播放类");
			m_MediaPlayer = new MediaPlayer();
			
			m_MediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {	
						@Override
						public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
							Log.e("Candy", "mMediaPlayer错误监听null：错误");
							m_MediaPlayer.reset();
							return false;
						}
					});
		} else {
			// 重置已有的播放器
			Log.i("Candy", "重置播放器");
			m_MediaPlayer.reset();
		}	

		try {
			m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Log.i("Candy", "播放器设置类型");
			// Replaced on every call, so it always reports the file passed to the latest
			// playRecord. Only the base name goes to JS: /data/rec/a.aac gives a.aac.
			m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					playRecordResult(true, new File(strFileName).getName());	
				}
			});
			Log.i("Candy", "开始播放 文件名:"+strFileName);
			m_MediaPlayer.setDataSource(strFileName);
			// prepare is synchronous, so start runs only once the file is ready; any failure from
			// setting the stream type through start lands in the catch and reports false.
			m_MediaPlayer.prepare();
			m_MediaPlayer.start();
			Log.i("Candy", "开始播放 成功");
		} catch (Exception e) {
			e.printStackTrace();
			playRecordResult(false, new File(strFileName).getName());
			Log.e("Candy", "播放语音出错：" + e.getMessage());
		}
		
	}

	public static void stopPlay() {
		// Stops without resetting; the next playRecord resets the player before reusing it.
		if (m_MediaPlayer != null)
			m_MediaPlayer.stop();
	}
}
