/*
 * Places one full-screen GIF or video animation view in an activity's content frame and controls
 * it afterwards. The view is tagged with ANIM_VIEW_TAG and looked up again by that tag, so every
 * operation starts with findAnimView, and injection stops when a view is already present.
 * Injection lazily creates a shared AnimLifecycleManager and registers it with the Application, so
 * pause, resume and destroy follow the activity. animViewCount tracks the live views so the
 * callbacks can be unregistered when the last one goes. setMedia swaps the asset in place or
 * rebuilds the view, and status queries return JSON built from AnimStatus.
 */
package com.renrovan.sdk.anim;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.renrovan.sdk.anim.model.AnimStatus;
import com.renrovan.sdk.anim.view.CenterCropVideoView;
import com.renrovan.sdk.anim.view.GifImageView;
import com.renrovan.sdk.debug.Debug;

public class AnimManager {
    private static final String TAG = "AnimManager";
    private static final String ANIM_VIEW_TAG = "AnimManager_AnimView";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile AnimManager instance;
    /**
     * Null before the first inject and after the last removal; one instance is shared by all
     * activities.
     */
    private AnimLifecycleManager lifecycleManager;
    /**
     * Anim views added and not yet removed, over all activities; the shared lifecycle manager is
     * dropped only when the last one goes.
     */
    private int animViewCount = 0;

    private AnimManager() {}

    public static AnimManager getInstance() {
        if (instance == null) {
            synchronized (AnimManager.class) {
                if (instance == null) {
                    instance = new AnimManager();
                }
            }
        }
        return instance;
    }

    /**
     * Overloads without isFirstFrame pass true, which loads the asset through playAssetFirstFrame
     * instead of playAsset.
     */
    public void injectGifImage(Activity activity, String gifAssetPath) {
        injectAnimView(activity, gifAssetPath, MediaType.GIF, true);
    }

    public void injectGifImage(Activity activity, String gifAssetPath, boolean isFirstFrame) {
        injectAnimView(activity, gifAssetPath, MediaType.GIF, isFirstFrame);
    }

    public void injectVideo(Activity activity, String videoAssetPath) {
        injectAnimView(activity, videoAssetPath, MediaType.VIDEO, true);
    }

    public void injectVideo(Activity activity, String videoAssetPath, boolean isFirstFrame) {
        injectAnimView(activity, videoAssetPath, MediaType.VIDEO, isFirstFrame);
    }

    public void injectAnimView(Activity activity, String assetPath, MediaType mediaType) {
        injectAnimView(activity, assetPath, mediaType, true);
    }

    public void injectAnimView(Activity activity, String assetPath, MediaType mediaType, boolean isFirstFrame) {
        if (activity == null) return;

        // Registration happens before the checks below, so the callbacks stay registered even when
        // the call ends up adding no view.
        if (activity.getApplication() != null) {
            ensureLifecycleManager();
            lifecycleManager.registerLifecycleCallbacks(activity.getApplication());
        }

        FrameLayout rootLayout = getRootLayout(activity);
        if (rootLayout == null) return;

        // An existing view ends the call, so the asset and type passed here are ignored; setMedia
        // is the way to change them.
        View existingView = findAnimView(activity);
        if (existingView != null) {
            Debug.D(TAG, "AnimView is existing: " + existingView);
            return;
        }

        View animView = createAnimView(activity, assetPath, mediaType, isFirstFrame);
        // A null view (blank path or a load failure) returns before counting, so animViewCount
        // counts only views that were actually added.
        if (animView == null) return;

        animView.setTag(ANIM_VIEW_TAG);
        // The view fills the content area.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Index 0 makes the view the first child of the content frame, so it is drawn beneath the
        // views already there.
        rootLayout.addView(animView, 0, layoutParams);
        // Example: injecting into activities A and B gives 2; removing A leaves 1 and keeps the
        // callbacks, and removing B reaches 0 and unregisters them.
        animViewCount++;
    }

    private void ensureLifecycleManager() {
        if (lifecycleManager == null) {
            lifecycleManager = new AnimLifecycleManager();
        }
    }

    private void cleanupLifecycleManager(Application application) {
        if (lifecycleManager != null && application != null) {
            lifecycleManager.unregisterLifecycleCallbacks(application);
            lifecycleManager = null;
        }
    }

    private View createAnimView(Activity activity, String assetPath, MediaType mediaType) {
        return createAnimView(activity, assetPath, mediaType, true);
    }

    private View createAnimView(Activity activity, String assetPath, MediaType mediaType, boolean isFirstFrame) {
        // A path made only of spaces counts as blank after trim and yields null, the same as a
        // missing path.
        if (activity == null || assetPath == null || assetPath.trim().isEmpty()) {
            return null;
        }

        // Any type other than GIF, including null, takes the video branch.
        if (mediaType == MediaType.GIF) {
            GifImageView gifImageView = new GifImageView(activity);
            try {
                if (isFirstFrame) {
                    gifImageView.playAssetFirstFrame(assetPath);
                } else {
                    gifImageView.playAsset(assetPath);
                }
                return gifImageView;
            } catch (Exception e) {
                Debug.D(TAG, "Failed to load GIF: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            CenterCropVideoView videoView = new CenterCropVideoView(activity);
            try {
                if (isFirstFrame) {
                    videoView.playAssetFirstFrame(assetPath);
                } else {
                    videoView.playAsset(assetPath);
                }
                return videoView;
            } catch (Exception e) {
                Debug.D(TAG, "Failed to set video: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached only when loading threw; the view built so far is dropped without being added.
        return null;
    }

    public void setGifImage(Activity activity, String gifAssetPath) {
        setMedia(activity, gifAssetPath, MediaType.GIF);
    }

    public void setVideo(Activity activity, String videoAssetPath) {
        setMedia(activity, videoAssetPath, MediaType.VIDEO);
    }

    /**
     * Needs an anim view to be present already; with none it does nothing rather than injecting
     * one.
     */
    public void setMedia(Activity activity, String assetPath, MediaType mediaType) {
        if (activity == null || assetPath == null || assetPath.trim().isEmpty()) return;

        View view = findAnimView(activity);
        if (view == null) return;

        // Example: the frame holds a GifImageView and VIDEO is requested, so needRecreate is true;
        // a GIF request on a GifImageView gives false and reuses the view.
        boolean needRecreate = (mediaType == MediaType.GIF && !(view instanceof GifImageView)) ||
                (mediaType == MediaType.VIDEO && !(view instanceof CenterCropVideoView));

        if (needRecreate) {
            // Removal may bring animViewCount to zero and drop the lifecycle manager; the inject
            // that follows creates and registers a new one. isFirstFrame is false, so the new
            // asset goes through playAsset.
            removeAnimView(activity);
            injectAnimView(activity, assetPath, mediaType, false);
        } else {
            updateExistingMedia(activity, view, assetPath, mediaType);
        }
    }

    public void playAnim(Activity activity) {
        if (activity == null) {
            return;
        }

        View animView = findAnimView(activity);
        if (animView == null) {
            return;
        }

        // Only the two known view types respond; any other view carrying the tag is left alone.
        if (animView instanceof CenterCropVideoView) {
            ((CenterCropVideoView) animView).forcePlay();
        } else if (animView instanceof GifImageView) {
            ((GifImageView) animView).forcePlay();
        }
    }

    public void pauseAnim(Activity activity) {
        // Does nothing before the first inject or after the last removeAnimView, since the
        // lifecycle manager only exists between those calls.
        if (activity == null || lifecycleManager == null) {
            return;
        }

        lifecycleManager.pauseAnimForActivity(activity);
    }

    /**
     * Each failure path, including an exception thrown while reading the status, yields the
     * default status JSON.
     */
    public String getAnimStatus(Activity activity) {
        try {
            if (activity == null) {
                return AnimStatus.defaultStatus().toJsonString();
            }

            View animView = findAnimView(activity);
            if (animView == null) {
                return AnimStatus.defaultStatus().toJsonString();
            }

            AnimStatus status = null;

            if (animView instanceof CenterCropVideoView) {
                status = ((CenterCropVideoView) animView).getStatus();
            } else if (animView instanceof GifImageView) {
                status = ((GifImageView) animView).getStatus();
            }

            if (status == null) {
                status = AnimStatus.defaultStatus();
            }

            return status.toJsonString();
        } catch (Exception e) {
            Debug.D(TAG, "Failed to get anim status: " + e.getMessage());
            return AnimStatus.defaultStatus().toJsonString();
        }
    }

    public interface AnimStatusCallback {
        void onStatus(String jsonStatus);
    }

    /**
     * With an activity, the status is read and delivered on the UI thread: directly when already
     * there, otherwise posted with runOnUiThread. A null activity gets the default status on the
     * calling thread.
     */
    public void getAnimStatusAsync(Activity activity, AnimStatusCallback callback) {
        if (callback == null) {
            Debug.D(TAG, "getAnimStatusAsync: callback is null");
            return;
        }

        try {
            if (activity == null) {
                callback.onStatus(AnimStatus.defaultStatus().toJsonString());
                return;
            }

            boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
            if (isMainThread) {
                callback.onStatus(getAnimStatus(activity));
            } else {
                activity.runOnUiThread(() -> callback.onStatus(getAnimStatus(activity)));
            }
        } catch (Exception e) {
            Debug.D(TAG, "getAnimStatusAsync error: " + e.getMessage());
            callback.onStatus(AnimStatus.defaultStatus().toJsonString());
        }
    }

    /**
     * Releases the current player and then loads the new asset into the same view; the view keeps
     * its tag and position, so animViewCount is unchanged.
     */
    private void updateExistingMedia(Activity activity, View view, String assetPath, MediaType mediaType) {
        if (mediaType == MediaType.GIF && view instanceof GifImageView) {
            releaseGifResource((GifImageView) view);
            try {
                ((GifImageView) view).playAsset(assetPath);
            } catch (Exception e) {
                Debug.D(TAG, "Failed to load new GIF: " + e.getMessage());
                e.printStackTrace();
            }
        } else if (mediaType == MediaType.VIDEO && view instanceof CenterCropVideoView) {
            CenterCropVideoView videoView = (CenterCropVideoView) view;
            releaseVideoResource(videoView);
            videoView.playAsset(assetPath);
        }
    }

    /**
     * Used both when swapping assets and when removing the view.
     */
    private void releaseGifResource(GifImageView gifImageView) {
        if (gifImageView == null) return;
        
        gifImageView.handlePause();
        gifImageView.handleDestroy();
    }

    /**
     * Exceptions from pause or destroy are logged and swallowed, so removal and asset swaps carry
     * on.
     */
    private void releaseVideoResource(CenterCropVideoView videoView) {
        if (videoView == null) return;
        
        try {
            videoView.handlePause();
            videoView.handleDestroy();
        } catch (Exception e) {
            Debug.D(TAG, "Failed to release video resource: " + e.getMessage());
        }
    }

    /**
     * Resources are released before the view is detached, and a missing view returns early without
     * touching animViewCount.
     */
    public void removeAnimView(Activity activity) {
        View animView = findAnimView(activity);
        if (animView == null) return;

        releaseAnimViewResources(animView);

        FrameLayout rootLayout = getRootLayout(activity);
        if (rootLayout != null) {
            rootLayout.removeView(animView);
        }

        // The last view removed also unregisters the callbacks and drops the single shared
        // manager, so pauseAnim does nothing until the next inject.
        if (--animViewCount <= 0) {
            cleanupLifecycleManager(activity.getApplication());
        }
    }

    private void releaseAnimViewResources(View animView) {
        if (animView instanceof GifImageView) {
            releaseGifResource((GifImageView) animView);
        } else if (animView instanceof CenterCropVideoView) {
            releaseVideoResource((CenterCropVideoView) animView);
        }
    }

    /**
     * android.R.id.content is the frame that holds the activity's content view; the generic return
     * of findViewById is taken as a FrameLayout.
     */
    private FrameLayout getRootLayout(Activity activity) {
        if (activity == null) return null;
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Package-private so that AnimLifecycleManager can find the view; returns null when the
     * activity or its content frame is absent.
     */
    View findAnimView(Activity activity) {
        FrameLayout rootLayout = getRootLayout(activity);
        if (rootLayout == null) return null;
        return rootLayout.findViewWithTag(ANIM_VIEW_TAG);
    }

    public enum MediaType {
        GIF,
        VIDEO
    }
}
