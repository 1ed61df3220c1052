package com.zenmero.wanpiguo.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap helpers for building WeChat share messages.
 */
public class Util {
	private static final String TAG = "MicroMsg.Util";

	/**
	 * Reads a bitmap from a "file:" or http URL. Returns null when it can't be read.
	 */
	public static Bitmap GetLocalOrNetBitmap(String url)
	{
		try (InputStream in = new URL(url).openStream())
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			Log.e(TAG, "GetLocalOrNetBitmap failed: " + url, e);
			return null;
		}
	}

	/**
	 * The bitmap compressed as PNG; recycled afterwards when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle)
		{
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
