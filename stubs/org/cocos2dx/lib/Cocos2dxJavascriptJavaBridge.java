/*
 * Stand-in for the Cocos2d-x engine's Java-to-JS bridge: there is no JS runtime here, so each JS
 * line that Java sends is written to the log, where a run or a test reads it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
