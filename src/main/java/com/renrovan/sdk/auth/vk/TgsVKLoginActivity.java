/*
 * Activity that writes one debug line when it is created and another when an activity result comes
 * back. It reads no request code, result code or intent data, and sends no callback.
 */
package com.renrovan.sdk.auth.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrovan.sdk.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class TgsVKLoginActivity extends Activity {
    static String TAG = "TgsVKLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.D(TAG, "onCreate: ");

        List<String> scope = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        Debug.D(TAG, "onActivityResult: -----");
    }
}
