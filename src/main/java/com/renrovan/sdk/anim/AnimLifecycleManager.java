/*
 * Ties a per-activity animation view to the activity lifecycle by listening to application-wide
 * activity callbacks. It acts only on UnityPlayerActivity instances: resume goes to the view's
 * handleResume, pause to handlePause, and destroy to handleDestroy. The view is found through
 * AnimManager.findAnimView, so an activity without an injected view is skipped, and tagged views
 * other than CenterCropVideoView or GifImageView are ignored. AnimManager creates, registers and
 * unregisters this object.
 */
package com.renrovan.sdk.anim;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.renrovan.sdk.anim.view.CenterCropVideoView;
import com.renrovan.sdk.anim.view.GifImageView;
import com.renrovan.sdk.debug.Debug;
import com.unity3d.player.UnityPlayerActivity;

public class AnimLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AnimLifecycleManager";
    /**
     * Guards against adding the same callbacks twice, or removing them when they were never added.
     */
    private boolean isRegistered = false;

    public void registerLifecycleCallbacks(Application application) {
        if (application != null && !isRegistered) {
            application.registerActivityLifecycleCallbacks(this);
            isRegistered = true;
        }
    }

    public void unregisterLifecycleCallbacks(Application application) {
        if (application != null && isRegistered) {
            application.unregisterActivityLifecycleCallbacks(this);
            isRegistered = false;
        }
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    /**
     * The view is looked up on each call, so a view injected after the activity was created is
     * still found.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (isUnityPlayerActivity(activity)) {
            resumeAnimForActivity(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isUnityPlayerActivity(activity)) {
            pauseAnimForActivity(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Only the view's playback resources are released here; the view stays in the layout, and
     * removing it is left to AnimManager.removeAnimView.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isUnityPlayerActivity(activity)) {
            releaseAnimResourcesForActivity(activity);
        }
    }

    private boolean isUnityPlayerActivity(Activity activity) {
        return activity instanceof UnityPlayerActivity;
    }

    /**
     * Public so that AnimManager.pauseAnim can pause on demand outside the lifecycle; it does
     * nothing when the activity has no anim view.
     */
    public void pauseAnimForActivity(Activity activity) {
        View animView = AnimManager.getInstance().findAnimView(activity);
        if (animView == null) {
            return;
        }
        if (animView instanceof CenterCropVideoView) {
            ((CenterCropVideoView) animView).handlePause();
        } else if (animView instanceof GifImageView) {
            ((GifImageView) animView).handlePause();
        }
    }

    public void resumeAnimForActivity(Activity activity) {
        View animView = AnimManager.getInstance().findAnimView(activity);
        if (animView == null) {
            return;
        }
        if (animView instanceof CenterCropVideoView) {
            ((CenterCropVideoView) animView).handleResume();
        } else if (animView instanceof GifImageView) {
            ((GifImageView) animView).handleResume();
        }
    }

    /**
     * Release failures are logged and swallowed, so an exception from handleDestroy does not leave
     * this lifecycle callback.
     */
    private void releaseAnimResourcesForActivity(Activity activity) {
        View animView = AnimManager.getInstance().findAnimView(activity);
        if (animView == null) {
            return;
        }
        if (animView instanceof CenterCropVideoView) {
            try {
                ((CenterCropVideoView) animView).handleDestroy();
            } catch (Exception e) {
                e.printStackTrace();
                Debug.D(TAG, "Failed to release video resource: " + e.getMessage());
            }
        } else if (animView instanceof GifImageView) {
            try {
                ((GifImageView) animView).handleDestroy();
            } catch (Exception e) {
                e.printStackTrace();
                Debug.D(TAG, "Failed to release GIF resource: " + e.getMessage());
            }
        }
    }
}
