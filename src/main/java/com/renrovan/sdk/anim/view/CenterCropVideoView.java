/*
 * Plays a looping video from a raw resource or an asset and sizes itself from the video's aspect
 * ratio and the available height. Assets are first copied into the app cache directory and then
 * played by file path. playAssetFirstFrame sets two flags. shouldShowFirstFrameOnly makes the
 * prepared listener seek to 1 ms once instead of playing, and inFirstFrameMode keeps handleResume
 * from starting playback until playAsset or forcePlay clears it. Player errors are caught by the
 * error listener and reported through getStatus.
 */
package com.renrovan.sdk.anim.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.renrovan.sdk.anim.model.AnimStatus;
import com.renrovan.sdk.debug.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 依可用高度等比例縮放影片尺寸的影片 play view。
 */
public class CenterCropVideoView extends VideoView {
    private static final String TAG = "CenterCropVideoView";

    /**
     * Video size in pixels, zero until set from the prepared player; while either value is zero,
     * onMeasure uses the default size.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * One-shot request used up by the prepared listener, whereas inFirstFrameMode stays set and
     * keeps blocking resume.
     */
    private boolean shouldShowFirstFrameOnly = false;
    private boolean inFirstFrameMode = false;
    /**
     * Set by the error listener and never reset, so getStatus keeps reporting an error for this
     * view afterwards.
     */
    private boolean hasError = false;

    public CenterCropVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public CenterCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public CenterCropVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    private void initVideoView() {
        // 不使用 media controller UI。
        setMediaController(null);

        // Returning true marks the error as handled, so VideoView shows no error dialog and does
        // not call a completion listener.
        setOnErrorListener((mp, what, extra) -> {
            Debug.D(TAG, String.format(Locale.getDefault(), "Failed to play video: what=%d, extra=%d", what, extra));
            hasError = true;
            return true;
        });

        setOnPreparedListener(mp -> {
            mp.setLooping(true);
            // The real dimensions are known only once the player is prepared; storing them
            // triggers a new measure pass.
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

            if (shouldShowFirstFrameOnly) {
                try {
                    // VideoView.seekTo takes milliseconds, and seeking without start leaves a
                    // still frame near the beginning on screen.
                    seekTo(1);
                } catch (Exception e) {
                    Debug.D(TAG, String.format("Failed to seek first frame: %s", e.getMessage()));
                } finally {
                    shouldShowFirstFrameOnly = false;
                }
            }
        });
    }

    public void playRawResource(String resName) {
        Context context = getContext();
        // getIdentifier returns 0 when the app package has no raw resource of that name.
        int resId = context.getResources().getIdentifier(
                resName, "raw", context.getPackageName());
        if (resId == 0) {
            throw new IllegalArgumentException("the raw resource does not exist: " + resName);
        }

        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        setVideoURI(uri);
        start();
    }

    public void playAsset(String assetName) {
        // Plays fully, so an earlier first-frame mode no longer holds playback on resume.
        exitFirstFrameMode();
        setAssetVideoPath(assetName);
        start();
    }

    /**
     * 僅載入第一幀不播放影片。
     */
    public void playAssetFirstFrame(String assetName) {
        shouldShowFirstFrameOnly = true;
        inFirstFrameMode = true;
        setAssetVideoPath(assetName);
    }

    private void setAssetVideoPath(String assetFile) {
        // Copy the video to cache dir first.
        try {
            Context context = getContext();

            // For "clips/intro.mp4", ext is ".mp4" and fileName is "intro", giving the cache file
            // "asset_intro.mp4". A name without a dot makes substring throw, which ends up as the
            // IllegalArgumentException below.
            String ext = assetFile.substring(assetFile.lastIndexOf("."));
            String fileName = assetFile.substring(assetFile.lastIndexOf("/") + 1,
                    assetFile.lastIndexOf("."));

            File destFile = new File(context.getCacheDir(), "asset_" + fileName + ext);

            AssetManager am = context.getAssets();
            // An existing non-empty cache file is reused without comparing it to the asset. A
            // zero-length file is copied again, and a failed copy is deleted.
            if (!destFile.exists() || destFile.length() == 0) {
                try (InputStream in = am.open(assetFile);
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    // A partly written copy would be reused as it is, so it is not kept.
                    destFile.delete();
                    throw e;
                }

                Debug.D(TAG, String.format("Copied asset file to: %s", destFile.getAbsolutePath()));
            }

            setVideoPath(destFile.getAbsolutePath());
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to set asset video path: %s, error=%s", assetFile, e.getMessage()));
            // Every failure, from parsing the name to copying the file or setting the path, is
            // rethrown as IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException(String.format("Failed to set asset video path: %s", assetFile), e);
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    private void exitFirstFrameMode() {
        inFirstFrameMode = false;
    }

    public void forcePlay() {
        exitFirstFrameMode();
        start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize yields the spec size under AT_MOST or EXACTLY, and the video size only
        // under UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Only the height limits the result. For a 1920x1080 video and 540 px of height,
            // scaleY is 0.5 and the view measures 960x540, whatever the width spec allows.
            float scaleY = (float) height / mVideoHeight;
            int scaledWidth = Math.round(mVideoWidth * scaleY);
            int scaledHeight = Math.round(mVideoHeight * scaleY);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    public void handlePause() {
        if (isPlaying()) {
            pause();
        }
    }

    public void handleResume() {
        // A first-frame view stays still across lifecycle resumes until playAsset or forcePlay
        // clears the mode.
        if (inFirstFrameMode) {
            return;
        }
        if (!isPlaying()) {
            start();
        }
    }

    public void handleDestroy() {
        // Stops and releases the media player, so a new URI or path must be set before it can play
        // again.
        stopPlayback();
    }

    public AnimStatus getStatus() {
        return new AnimStatus(hasError);
    }
}
