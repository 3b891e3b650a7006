package com.renrovan.sdk.utils;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import com.renrovan.sdk.core.OnFinish;
import com.renrovan.sdk.core.OnSDKFinish;
import com.renrovan.sdk.debug.Debug;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/*
 * Utility class
 */
public class Utils {

    /**
     * Checking current thread is UI thread
     * @return YES:current in UI thread,otherwise not in UI thread
     */
    public static boolean isUiThread(){
        // myLooper is null on threads without a Looper. Such threads count as not the UI thread.
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        return null != mainLooper && null != myLooper && mainLooper == myLooper;
    }

    /*
     * Safe close
     * @param closeables
     */
    public static void closeSafe(Closeable ... closeables) {
        // A null array and null entries are skipped. Close failures are logged instead of thrown,
        // so every remaining closeable is still closed.
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        Debug.D("Exception close safe.e=" + e);
                    }
                }
            }
        }
    }

    /*
     * Notify finish by try using main thread.
     * @param code Result code.
     * @param message Result message.
     * @param t The relate object.
     * @param onFinish Finish delegate.
     * @return YES To execute the callback. NO Fail invoke callback.
     */
    public static<T> boolean notifyFinishTryInUiThread(Activity activity,final int code,final String message,final T t,final OnFinish<T> onFinish){
        boolean ret = false;

        // Returns true whenever onFinish is non-null, even when the callback is only posted. With
        // a null activity, the callback runs on the calling thread.
        if (null != onFinish){
            ret = true;
            if (null == activity || Utils.isUiThread()){
                notifyFinish(code,message,t,onFinish);
            }else{
                activity.runOnUiThread(()->{
                    // The posted call runs on the main thread, so isUiThread is true there and the
                    // re-entry calls notifyFinish directly.
                    notifyFinishTryInUiThread(activity,code, message,t,onFinish);
                });
            }
        }

        return ret;
    }
    
    /*
     * Notify finish.
     * @param code Result code.
     * @param message Result message.
     * @param t The relate object.
     * @param onFinish Finish delegate.
     * @return YES To execute the callback. NO Fail invoke callback.
     */
    public static<T> boolean notifyFinish(final int code,final String message,final T t,final OnFinish<T> onFinish){
        boolean ret = false;

        if (null != onFinish){
            ret = true;
            onFinish.onFinish(code,message,t);
        }

        return ret;
    }

    /*
     * Notify finish by try using ui thread.
     * @param code Result code.
     * @param message Result message.
     * @param extra Custom info.
     * @param onSDKFinish Finish delegate.
     * @return YES To execute the callback. NO Fail invoke callback.
     */
    public static boolean notifySdkFinishTryInUiThread(Activity activity, final int code, String message, String extra, final OnSDKFinish onSDKFinish) {
        boolean ret = false;

        if (null != onSDKFinish) {
            ret = true;
            // Same dispatch as notifyFinishTryInUiThread: the current thread when activity is
            // null, otherwise the UI thread.
            if (null == activity || Utils.isUiThread()) {
                notifySdkFinish(code, message, extra, onSDKFinish);
            } else {
                activity.runOnUiThread(()->{
                    notifySdkFinishTryInUiThread(activity,code, message, extra, onSDKFinish);
                });
            }
        }

        return ret;
    }

    /*
     * Notify finish.
     * @param code Result code.
     * @param message Result message.
     * @param extra Custom info.
     * @param onSDKFinish Finish delegate.
     * @return YES To execute the callback. NO Fail invoke callback.
     */
    public static boolean notifySdkFinish(final int code, String message, String extra, final OnSDKFinish onSDKFinish) {
        boolean ret = false;
        if (null != onSDKFinish) {
            ret = true;
            // Null texts are passed on as "", so onSdkFinish never receives null strings.
            onSDKFinish.onSdkFinish(code,null == message ? "" : message, null==extra ? "" : extra);
        }

        return ret;
    }

    /*
     * Write text into the file
     * @param xFile Target file,Support param type String(file path),File.
     * @param text The text to write,if text is null delete the file.
     * @param autoCreate The flag is auto create file,not create and writing the destination file won't exist.
     * @param append YES: append to file tail,NO:rewrite the file.
     * @return File length after writing,-1 Fail write text to file.
     */
    public static long writeTextIntoFile(Object xFile, String text,boolean autoCreate,boolean append){
        // Returns -1 on any failure, and also after deleting the file for null text. The value
        // returned is the whole file length. For example, appending "abc" to a 10-byte file
        // returns 13.
        long ret = -1;
        File file = null;
        FileOutputStream fos = null;
        if (xFile == null) {
            Debug.D("Fail write text into file while file path invalid." + xFile);
        } else {
            if (xFile instanceof String) {
                String filePath = (String) xFile;
                if (filePath.length() > 0) {
                    ret = writeTextIntoFile(new File(filePath),text,autoCreate,append);
                } else {
                    Debug.D("Fail write text into file while file path invalid." + xFile);
                }
            } else if (xFile instanceof File) {
                file = (File)xFile;
                try {
                    // Null text deletes the file. The result stays -1 whether or not the delete
                    // succeeded.
                    if (null == text) {
                        // Delete file while write into NULL content.
                        Debug.D("Delete file while write NULL text into file.succeed="+file.delete() +" "+xFile);
                    } else {
                        // Without autoCreate, a missing file is left missing and the call returns
                        // -1.
                        if (!file.exists() && autoCreate){
                            Debug.D("To auto create file before write text into file."+xFile);
                            File parentFile = file.getParentFile();
                            if (null != parentFile && !parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            file.createNewFile();
                        }
                        if (!file.exists()) {
                            Debug.D("Fail write text into file while file not exist or create fail.autoCreate="+autoCreate +" "+xFile);
                        }else{
                            fos = new FileOutputStream(file,append);
                            // Length is counted in UTF-8 bytes. For example, "é" adds 2.
                            fos.write(text.getBytes("utf-8"));
                            fos.flush();
                            ret = file.exists() ? file.length() : ret;
                        }
                    }
                } catch (Exception e) {
                    Debug.D("Exception write text info file.e=" + e +" filePath="+xFile);
                } finally {
                    // The stream is closed on every path, including after an exception.
                    closeSafe(fos);
                }
            } else {
                Debug.D("Not support read file as text." + xFile);
            }
        }

        return ret;
    }

    /*
     * Read file as text
     * @param xFile The file path,Support param type String(file path),File.
     * @param defValue text The default value text to return when missing files or fail read files.
     * @return File text.
     */
    public static String readFileAsText(Object xFile,String defValue){
        // Returns defValue for a null or empty path, a missing file, an unsupported type, or a
        // read error. A partial read is discarded on error.
        String ret = defValue;
        File file = null;
        BufferedReader bReader = null;

        if (xFile == null){
            Debug.D("Fail read file as text while file path invalid.");
        }else{
            if (xFile instanceof String){
                String filePath = (String)xFile;
                if (filePath.length() > 0 ){
                    ret = readFileAsText(new File(filePath), defValue);
                } else {
                    Debug.D("Fail read file as text while file path invalid." + xFile);
                }
            } else if (xFile instanceof File){
                file = (File)xFile;
                try {
                    if(file.exists()){
                        StringBuilder sb = new StringBuilder();
                        bReader = new BufferedReader(new FileReader(file));
                        String line;
                        while((line=bReader.readLine()) != null) {
                            // readLine drops line terminators and lines are joined with nothing
                            // between them, so "a\nb" reads as "ab".
                            sb.append(line);
                        }
                        ret = sb.toString();
                    }
                } catch (Exception e) {
                    Debug.D("Exception read file as text.e=" + e +" filePath="+xFile);
                } finally {
                    closeSafe(bReader);
                }
            } else {
                Debug.D("Not support read file as text." + xFile);
            }
        }

        return ret;
    }

    /**
     * Shared by all callers, so a click anywhere counts against every other.
     */
    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = getBoostTimeMillis();
        long timeDelta = time - lastClickTime;
        // A fast click does not update lastClickTime, so the window runs from the last accepted
        // click. With a 500 ms timeout, clicks at 1000, 1300 and 1600 ms return false, true and
        // false. A zero delta is not treated as fast.
        if (0 < timeDelta && timeDelta < ViewConfiguration.getLongPressTimeout()) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    // Returns current time in milliseconds. This clock is guaranteed to be monotonic, 
    // and is suitable for interval timing.
    //
    // This will start from zero when device boots,not from 1970 or something; and not
    // the same frame of reference to currentTimeMillis().
    public static long getBoostTimeMillis(){
        // Also counts time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }
}
