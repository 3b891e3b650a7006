/*
 * Wraps each activity's base context with LocaleHelper.applyCustomLanguage before it is attached.
 * When the helper returns null, the original context is attached unchanged, so attachBaseContext
 * always receives a context.
 */
package com.renrovan.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.renrovan.sdk.utils.LocaleHelper;

public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        ContextWrapper context = LocaleHelper.applyCustomLanguage(newBase);
        if(context != null) {
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
