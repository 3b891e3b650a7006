/*
 * Shows the first consent dialog and stores, in static fields, that dialog and the callback both
 * dialogs call with the chosen consents.
 */
package com.renrovan.sdk.permissions;

import android.app.Activity;

import com.renrovan.sdk.android.R;

public class TgsADPermissionsManager {

    static private TgsADPermissionsView adPermissionsView;
    public static TgsADPermissionsInterface adPermissionsInterface;

    public static void show(Activity activity, TgsADPermissionsInterface callback){

        adPermissionsView = new TgsADPermissionsView(activity, R.style.NoTitleDialogTheme);

        adPermissionsView.show();

        adPermissionsInterface = callback;
    }
}
