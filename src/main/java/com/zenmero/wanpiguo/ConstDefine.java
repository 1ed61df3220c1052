/*
 * Shared constants: the WeChat app id and two activity request codes.
 */
package com.zenmero.wanpiguo;

public class ConstDefine {
	
	public static String WXAPPID =	"YOUR_WX_APP_ID";
	
	public  static int OPEN_CAMERA = 10001;
	public  static int OPEN_ALBUM = 10002;
	
}
