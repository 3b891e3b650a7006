/*
 * Shows the image from the launching intent's data in one of two crop views, chosen by the "type"
 * extra, and returns the cropped result to the caller. Confirm clips the visible view, compresses
 * the bitmap to JPEG under a byte limit from the optional "tailor_config" extra, writes it to a
 * timestamped file and returns that file's Uri with RESULT_OK. Back and cancel return
 * RESULT_CANCELED, and failures return RESULT_ERROR_CROP_PHOTO with a message under
 * EXTRA_ERROR_CROP_PHOTO_KEY. When both the app's target and the device are API 35 or later, the
 * root layout is padded by cutout, status bar and navigation bar insets.
 */
package com.renrovan.sdk.fileserver.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrovan.sdk.activity.BaseActivity;
import com.renrovan.sdk.android.R;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.fileserver.profile.utils.FileUtil;
import com.renrovan.sdk.fileserver.profile.view.ClipViewLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipImageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TGS...ClipImageActivity";

    private ClipViewLayout clipViewLayout1;
    private ClipViewLayout clipViewLayout2;

    private ImageView back;
    private TextView btnCancel;
    private TextView btnOk;
    /**
     * Optional crop settings from the intent; it is null when the extra is absent or unreadable,
     * and then the size limit falls back to DEFAULT_MAX_IMAGE_SIZE.
     */
    private ProfileTailorConfig tailorConfig = null;

    /**
     * Values of the "type" extra; TYPE_QQ selects clipViewLayout1, and any other value selects
     * clipViewLayout2.
     */
    public static final int TYPE_QQ = 1;
    public static final int TYPE_WECHAT = 2;

    //err code , returned when crop photo error
    public static final int RESULT_ERROR_CROP_PHOTO = 1001;
    //err msg, returned when crop photo error
    public static final String EXTRA_ERROR_CROP_PHOTO_KEY = "CLIPIMAGEACTIVITY_ERROR";
    //system default max file size while choose photo from album
    public static final int DEFAULT_MAX_IMAGE_SIZE = 50*1024;
    //system default max file quality while choose photo from album
    public static final int DEFAULT_MAX_QUALITY = 100;

    //缓存的状态栏高度
    private int statusBarHeight;
    //get status_bar_height from System resources File
    @SuppressLint("DiscouragedApi")
    private int getStatusBarHeight(){
        // Zero means the height has not been read yet, so a device whose lookup yields 0 queries
        // again on every call.
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        try {
            @SuppressLint("InternalInsetResource")
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // A missing resource (id 0) gives a height of 0.
            statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        }catch (Exception e){
            // The 20dp fallback is rounded to pixels and not cached; for example, density 2.0
            // gives 40.5, which truncates to 40.
            return (int) (20 * getResources().getDisplayMetrics().density + 0.5);
        }
        return statusBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks portrait orientation before the layout is created.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdkfileserver_clip_image);
        
        // Edge-to-edge on API 35+: pad the root layout by the system insets
		LinearLayout rootLayout = findViewById(R.id.clip_image_activity_root_layout);
        // Inset handling applies only when both the app's target SDK and the running device are
        // API 35 or later.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			rootLayout.setOnApplyWindowInsetsListener((view, insets) -> {
				DisplayCutout displayCutout = insets.getDisplayCutout();
				Insets navigationBarInsets = insets.getInsets(WindowInsets.Type.navigationBars());

				if (displayCutout != null) {
					// 刘海屏，水滴屏，圆孔
					// 获取凹槽的范围，并给根布局设置对应的padding
					int statusBarHeight = displayCutout.getSafeInsetTop();
					// Uses the larger side inset on both sides so the content stays symmetric.
					int screenMargin = Math.max(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
					rootLayout.setPadding(screenMargin, statusBarHeight, screenMargin, navigationBarInsets.bottom);
				} else {
					// Without a cutout, keeps the existing side padding and takes the top padding
					// from the resource status bar height.
					rootLayout.setPadding(rootLayout.getPaddingLeft(), getStatusBarHeight(), rootLayout.getPaddingRight(), navigationBarInsets.bottom);
				}
				// Returned unconsumed so that child views still receive the insets.
				return insets;
			});

			// Forces an inset pass so the listener runs for the current window.
			rootLayout.requestApplyInsets();
		}
        // A missing extra defaults to TYPE_QQ.
        type = getIntent().getIntExtra("type", TYPE_QQ);

        try {
            // A wrong type or a failed deserialization is caught and leaves tailorConfig null.
            tailorConfig = (ProfileTailorConfig) getIntent().getSerializableExtra("tailor_config");
        } catch (Exception e) {
            tailorConfig = null;
        }
        initView();
    }
    
    private int type;

    public void initView() {
        clipViewLayout1 = findViewById(R.id.clipViewLayout1);
        clipViewLayout2 = findViewById(R.id.clipViewLayout2);
        back = findViewById(R.id.iv_back);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.bt_ok);

        back.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the image from the intent data is set again each time the
        // activity returns to the foreground.
        if (type == TYPE_QQ) {
            clipViewLayout1.setVisibility(View.VISIBLE);
            clipViewLayout2.setVisibility(View.GONE);
            clipViewLayout1.setImageSrc(getIntent().getData());
        } else {
            clipViewLayout2.setVisibility(View.VISIBLE);
            clipViewLayout1.setVisibility(View.GONE);
            clipViewLayout2.setImageSrc(getIntent().getData());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back arrow and the cancel button both end with RESULT_CANCELED.
        if (id == R.id.iv_back) {
            cancelAndBack();
        } else if (id == R.id.btn_cancel) {
            cancelAndBack();
        } else if (id == R.id.bt_ok) {
            generateUriAndReturn();
        }
    }

    private void cancelAndBack(){
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void errorAndBack(String error){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR_CROP_PHOTO_KEY,error);
        setResult(RESULT_ERROR_CROP_PHOTO, intent);
        finish();
    }

    /**
     * compress zoomed image and generate Uri.fromFile for return
     * make sure compressed image size <= tailor_config  defined "size"
     * when "size" not defined ,use DEFAULT_MAX_IMAGE_SIZE
     * */
    private void generateUriAndReturn(){
        // 调用返回剪切图
        Bitmap zoomedCropBitmap = type == TYPE_QQ?clipViewLayout1.clip():clipViewLayout2.clip();
        if (zoomedCropBitmap == null) {
            Debug.D(TAG, "zoomedCropBitmap == null");
            errorAndBack("zoomedCropBitmap == null");
            return;
        }

        // The file goes under FileUtil.getSDCardPath, with the current time in its name.
        File zoomFile = new File(FileUtil.getSDCardPath(this),"cropped_"+System.currentTimeMillis()+"_for_"+System.currentTimeMillis()+".jpg");
        Uri desFileUri = Uri.fromFile(zoomFile);
        if(desFileUri!=null){
            OutputStream out = null;
            try{
                Debug.D(TAG, "Compress image file."+zoomFile);
                // Becomes -1 when there is no config, which compressImage replaces with
                // DEFAULT_MAX_IMAGE_SIZE.
                long size = tailorConfig != null ? tailorConfig.getSize() : -1;
                // Opens the file Uri through the content resolver; any exception here or during
                // compression returns the error result.
                out = getContentResolver().openOutputStream(desFileUri);
                if(out != null){
                    compressImage(zoomedCropBitmap,Bitmap.CompressFormat.JPEG,DEFAULT_MAX_QUALITY,out,size);
                }else {
                    errorAndBack("zoom image not read");
                    return;
                }
            }catch (Exception ex){
                Debug.D(TAG, "Cannot open file: " + desFileUri+",ex="+ex);
                errorAndBack("Cannot open file: " + desFileUri);
                return;
            }finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            try {
                desFileUri = Uri.fromFile(zoomFile);
                if(desFileUri!=null){
                    // On success, the file Uri is returned as the intent data with RESULT_OK.
                    Intent intent = new Intent();
                    intent.setData(desFileUri);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    errorAndBack("crop image not exist");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorAndBack("crop image error"+e.toString());
            }

        }else{
            errorAndBack("fromFile image file not exist at: "+zoomFile);
        }
    }

    private void compressImage(Bitmap bitmap, Bitmap.CompressFormat format, int quality, OutputStream os,long size)
            throws IOException {
        // A null bitmap or stream writes nothing and returns normally.
        if(bitmap == null || os == null){
            return ;
        }
        if(format == null){
            format = Bitmap.CompressFormat.JPEG;
        }
        // A quality outside 1 to 100 is reset to 100.
        if(quality <= 0 || quality > 100){
            quality = DEFAULT_MAX_QUALITY;
        }
        long length = 0;
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The first encoding uses the requested quality, so an image already under the limit is
        // written as is.
        bitmap.compress(format, quality, encoded);
        if(size <= 0){
            size = DEFAULT_MAX_IMAGE_SIZE;
        }
        // Each pass measures the buffer; if it exceeds size, the bitmap is re-encoded at the
        // current quality, and then quality drops by 10. For example, with size 51200 and 80000
        // bytes at quality 100, the pass re-encodes at 100 and sets quality to 90, then re-encodes
        // at 90 and sets it to 80. This continues until a measured length fits or quality reaches
        // 0 after the encode at 10.
        while(quality > 0){
            length = encoded.toByteArray().length;
            if(length <= size){
                break;
            }
            encoded.reset();
            bitmap.compress(format, quality, encoded);
            quality -= 10;
        }
        // The logged quality is the value after the last decrement, and length is the last
        // measured size rather than necessarily the size of the bytes written.
        Debug.D(TAG, "Compress image.size="+size+" options="+quality+" length="+length);
        // Writes whichever encoding is in the buffer when the loop stops.
        encoded.writeTo(os);
    }
}
