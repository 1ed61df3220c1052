/*
 * Shows a splash layout for about two seconds, then opens AppActivity and finishes itself.
 * onCreate sets up a full-screen window that extends into the display cutout. onStart starts a
 * fresh HandlerThread and posts mBackgroundRunnable to it, which sleeps off the delay and then
 * launches the next screen. The thread and handler fields are shared by onStart, the runnable and
 * onDestroy. onDestroy interrupts and quits the thread, so a pending sleep ends without opening
 * AppActivity.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

import com.zenmero.wanpiguo.R;

public class Splash extends Activity {

    /**
     * Delay in milliseconds that the splash stays visible before the main screen is opened.
     */
    @SuppressLint("ResourceType")
    private static final int sleepTime = 2000;

    private Handler mHandler;
    HandlerThread thread;
    /**
     * Static handle to the most recently created splash instance, set in onCreate and never
     * cleared in this class.
     */
    public static Activity SplahsActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplahsActivity = this;
        View view = View.inflate(this,R.layout.splash,null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        try {
            // The cutout mode field and its constant are looked up by reflection. Where they are
            // absent, NoSuchFieldException jumps to the catch, so the immersive flags below are
            // skipped as well.
            Class<? extends WindowManager.LayoutParams> layoutParamsClass = lp.getClass();
            Field cutoutModeField  = layoutParamsClass.getField("layoutInDisplayCutoutMode");
            // This is a static constant, so getInt takes a null receiver.
            int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = layoutParamsClass.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null);
            cutoutModeField.setInt(lp,LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

            Class<View> viewClass = View.class;
            int SYSTEM_UI_FLAG_IMMERSIVE_STICKY =  viewClass.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);
            view.setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart creates and starts another thread and posts the runnable to it, so the
        // previous start's thread is stopped first and only one loop opens the main screen.
        if (thread != null) {
            thread.interrupt();
            thread.quit();
        }
        thread = new HandlerThread("MyHandlerThread");
        //再启动线程
        thread.start();
        //获取与线程绑定的looper
        mHandler = new Handler(thread.getLooper());
        mHandler.post(mBackgroundRunnable);
    }

    Runnable mBackgroundRunnable = new Runnable() {
        public void run() {
            // endTime is taken right after startTime, so it is about 0 and the sleep below lasts
            // close to the full delay, for example 2000 - 0 = 2000 ms.
            long startTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis() - startTime;
            System.out.println("+++++++++++++++++++++++++++++++++++++++++时间：" + startTime);
            System.out.println("+++++++++++++++++++++++++++++++++++++++++时间：" + endTime);
            // The loop ends once the main screen is opened, or through the InterruptedException
            // return when onDestroy or the next onStart interrupts this thread.
            while(!thread.isInterrupted()){
                System.out.println("+++++++++++++++++++++++++++++++++++++++++线程操作");
                if( (sleepTime-endTime) > 0 ) {
                    try {
                        System.out.println("+++++++++++++++++++++++++++++++++++++++++睡眠" + (sleepTime-endTime));
                        Thread.sleep( sleepTime-endTime );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        System.out.println("+++++++++++++++++++++++++++++++++++++++++线程停止了");
                        return;
                    }
                    System.out.println("+++++++++++++++++++++++++++++++++++++++++进入主页面");
                    // This runs on the handler thread; after startActivity and finish, run
                    // returns, which ends the loop.
                    startActivity(new Intent(Splash.this, AppActivity.class));
                    finish();
                    return;
                }
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++调用到了销毁");
        // Interrupting wakes a sleeping runnable into its InterruptedException return, so
        // AppActivity is not opened after the splash has been destroyed.
        thread.interrupt();
        thread.quit();
        mHandler.removeCallbacks(mBackgroundRunnable);
    }
}
