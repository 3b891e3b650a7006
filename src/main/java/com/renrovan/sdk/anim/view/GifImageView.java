/*
 * Shows an asset GIF through the android-gif-drawable library's GifDrawable, centre-cropped by the
 * ImageView scale type. playAsset decodes the asset, sets it as the drawable and records any
 * failure in loadFailed. playAssetFirstFrame then stops and rewinds it, while inFirstFrameMode
 * keeps handleResume from restarting it. The lifecycle methods act only when the current drawable
 * is a GifDrawable. getStatus combines the load flag with the drawable's own error code.
 */
package com.renrovan.sdk.anim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renrovan.sdk.anim.model.AnimStatus;
import com.renrovan.sdk.debug.Debug;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifError;

/**
 * GIF play view 實作，以 CENTER CROP 顯示動圖。
 */
public class GifImageView extends ImageView {
    private static final String TAG = "GifImageView";

    private boolean inFirstFrameMode = false;
    private boolean loadFailed = false;

    public GifImageView(Context context) {
        super(context);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void playAsset(String assetName) {
        // Plays fully, so an earlier first-frame mode no longer holds playback on resume.
        exitFirstFrameMode();
        try {
            // On failure the previous drawable stays in place, so later pause, resume and status
            // calls still act on it.
            GifDrawable gif = new GifDrawable(getContext().getAssets(), assetName);
            setImageDrawable(gif);
            loadFailed = false;
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to set GIF asset '%s': %s", assetName, e.getMessage()));
            loadFailed = true;
        }
    }

    /**
     * 僅載入第一幀不播放動圖。
     */
    public void playAssetFirstFrame(String assetName) {
        playAsset(assetName);
        // Runs after playAsset, which has just cleared the mode. If loading failed, the GIF shown
        // before is the one that gets stopped and rewound.
        enterFirstFrameMode();
    }

    private void enterFirstFrameMode() {
        inFirstFrameMode = true;

        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null) {
            try {
                gifDrawable.stop();
                // Position 0 ms is the first frame, and it stays on screen because the drawable is
                // stopped.
                gifDrawable.seekTo(0);
            } catch (Exception e) {
                Debug.D(TAG, String.format("Failed to stop/seek GIF: %s", e.getMessage()));
            }
        }
    }

    private void exitFirstFrameMode() {
        inFirstFrameMode = false;
    }

    public void forcePlay() {
        exitFirstFrameMode();
        // Reuses the resume path, which starts the drawable only if it is not already playing.
        handleResume();
    }

    public void handleResume() {
        if (inFirstFrameMode) {
            // 第一幀模式不播放動圖。
            return;
        }
        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null && !gifDrawable.isPlaying()) {
            try {
                gifDrawable.start();
            } catch (Exception e) {
                Debug.D(TAG, String.format("Failed to resume GIF: %s", e.getMessage()));
            }
        }
    }

    public void handlePause() {
        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null && gifDrawable.isPlaying()) {
            try {
                gifDrawable.stop();
            } catch (Exception e) {
                Debug.D(TAG, String.format("Failed to pause GIF: %s", e.getMessage()));
            }
        }
    }

    public void handleDestroy() {
        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null) {
            try {
                // recycle frees the decoded frame buffers and leaves the drawable unusable, so it
                // is also removed from the view below.
                gifDrawable.recycle();
            } catch (Exception e) {
                Debug.D(TAG, String.format("Failed to release GIF: %s", e.getMessage()));
            }
        }
        setImageDrawable(null);
    }

    private GifDrawable getGifDrawable() {
        // A null or non-GIF drawable gives null, which every caller treats as nothing to do.
        if (getDrawable() instanceof GifDrawable) {
            return (GifDrawable) getDrawable();
        }
        return null;
    }

    public AnimStatus getStatus() {
        try {
            GifDrawable gifDrawable = getGifDrawable();
            // A GIF that failed to load counts as an error; no drawable otherwise counts as none.
            boolean hasError = loadFailed || (gifDrawable != null && gifDrawable.getError() != GifError.NO_ERROR);
            return new AnimStatus(hasError);
        } catch (Exception e) {
            // Any failure while reading the state is reported as the shared no-error default.
            return AnimStatus.defaultStatus();
        }
    }
}
