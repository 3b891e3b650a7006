package com.renrovan.sdk.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.renrovan.sdk.anim.view.CenterCropVideoView;
import com.renrovan.sdk.anim.view.GifImageView;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AnimManagerTest {
    static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=", Base64.DEFAULT);
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    static void addAssets(Activity activity) throws Exception {
        File zip = new File(activity.getCacheDir(), "test-assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "assets/anim/intro.mp4", MP4);
            put(out, "assets/anim/a.gif", GIF);
        }
        activity.getAssets().addAssetPath(zip.getPath());
    }

    static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    @Test
    public void probe() throws Exception {
        ActivityController<UnityPlayerActivity> c = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Activity a = c.get();
        addAssets(a);
        System.out.println("OPEN " + a.getAssets().open("anim/intro.mp4").available());
        AnimManager.getInstance().injectVideo(a, "anim/intro.mp4");
        FrameLayout root = a.findViewById(android.R.id.content);
        System.out.println("CHILD " + root.getChildAt(0) + " " + new File(a.getCacheDir(), "asset_intro.mp4").length());
        AnimManager.getInstance().setGifImage(a, "anim/a.gif");
        System.out.println("CHILD " + root.getChildAt(0) + " " + AnimManager.getInstance().getAnimStatus(a));
    }
}
