/*
 * Shows the second consent dialog, where the user turns three optional consents on or off with
 * switches. The constructor inflates the layout, shrinks it for short screens through
 * adjustViewHeight, then sets the background and dim and wires both buttons. Save builds the
 * consent string from the switches. Reject sends only ad_storage. Both buttons dismiss the dialog
 * first and then call the callback stored in TgsADPermissionsManager.adPermissionsInterface, if
 * one is set.
 */
package com.renrovan.sdk.permissions;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renrovan.sdk.android.R;

public class TgsADPermissionsManageView extends Dialog {

    /**
     * Design sizes in dp, each multiplied by scale when the screen is short: the screen padding
     * subtracted, the top margins, the switch-row height and the button height.
     */
    private static final float DPHeightPadding = 30f;
    private static final float DPMarginTop = 15f;
    private static final float DPHeight = 50f;
    private static final float DPHeightBTN = 42f;

    /**
     * Lets the anonymous click listeners dismiss the dialog, because this inside them refers to
     * the listener.
     */
    private TgsADPermissionsManageView instance;

    public TgsADPermissionsManageView(Context context, int theme) {
        super(context, theme);
        instance = this;
        // Back presses and outside taps do not close the dialog, so a choice is normally reported
        // through one of the two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.tgs_ad_permissions_manage_dialog);

        // Must run after setContentView, because it looks up views from the inflated layout.
        adjustViewHeight();

        getWindow().setBackgroundDrawableResource(R.drawable.tgs_ad_permissions_view_bg);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.1f; //设置阴影透明度
        getWindow().setAttributes(lp);

        /****************TgsButton****************/
        Button btn1 = (Button) findViewById(R.id.buttonSave);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs. The switches are still read
                // afterwards through findViewById on the dismissed dialog.
                instance.dismiss();
                if(TgsADPermissionsManager.adPermissionsInterface != null){

                    Switch AnalyticsStorageSwitch = (Switch) findViewById(R.id.AnalyticsStorageSwitch);
                    boolean AnalyticsStorageValue = AnalyticsStorageSwitch.isChecked();
                    // ad_storage is always sent, and each checked switch adds its name in a fixed
                    // order. For example, analytics on, user data off and personalization on gives
                    // "ad_storage,analytics_storage,ad_personalization_signals".
                    String values = "ad_storage";
                    if(AnalyticsStorageValue){
                        values = values + ",analytics_storage";
                    }

                    Switch ADUserDataSwitch = (Switch) findViewById(R.id.ADUserDataSwitch);
                    boolean ADUserDataValue = ADUserDataSwitch.isChecked();
                    if(ADUserDataValue){
                        values = values + ",ad_user_data";
                    }

                    Switch ADPersonalizationSwitch = (Switch) findViewById(R.id.ADPersonalizationSwitch);
                    boolean ADPersonalizationValue = ADPersonalizationSwitch.isChecked();
                    if(ADPersonalizationValue){
                        values = values + ",ad_personalization_signals";
                    }

                    TgsADPermissionsManager.adPermissionsInterface.adPermissionsCallback(values);
                }
            }
        });

        /****************TgsButton2****************/
        Button btn2 = (Button) findViewById(R.id.buttonReject);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.dismiss();
                if(TgsADPermissionsManager.adPermissionsInterface != null){

                    // Rejecting sends the minimum set that every choice includes.
                    String values = "ad_storage";

                    TgsADPermissionsManager.adPermissionsInterface.adPermissionsCallback(values);
                }
            }
        });
    }

    /**
     * Scales fonts, margins and heights when the usable screen height is below the 400dp design
     * height, and returns the dialog height in pixels.
     */
    private float adjustViewHeight(){
        //居中显示-判断高度变化
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        final float defaultHeight = 400f;
        /****************/
        float dpHeight = (dm.heightPixels / dm.density) - DPHeightPadding;
        float scale = dpHeight / defaultHeight;

        // With scale 0.825 the title becomes 20 × 0.825 = 16.5sp, the body 13 × 0.825 = 10.725sp,
        // and the top margins 15 × 0.825 = 12.375dp, which is 37.125px at density 3.
        if(scale < 1f){
            float fontScaleTitle = 20f * scale;
            float ScaleTitlePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontScaleTitle, dm);
            float ScaleDpPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DPMarginTop * scale, dm);

            TextView ad_manage_title_text_view = (TextView) findViewById(R.id.ad_manage_title_text_view);
            ad_manage_title_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScaleTitle);

            float fontScaleContent = 13f * scale;

            TextView ad_manage_ad_storage_text_view = (TextView) findViewById(R.id.ad_manage_ad_storage_text_view);
            ad_manage_ad_storage_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScaleContent);
            LinearLayout.LayoutParams ad_manage_ad_storage_text_view_lp = (LinearLayout.LayoutParams) ad_manage_ad_storage_text_view.getLayoutParams();
            // The casts to int drop the fraction, so 37.125px becomes a 37px margin.
            ad_manage_ad_storage_text_view_lp.topMargin = (int) ScaleDpPx;
            ad_manage_ad_storage_text_view.setLayoutParams(ad_manage_ad_storage_text_view_lp);

            View ad_manage_line_view = findViewById(R.id.ad_manage_line_view);
            LinearLayout.LayoutParams ad_manage_line_view_lp = (LinearLayout.LayoutParams) ad_manage_line_view.getLayoutParams();
            ad_manage_line_view_lp.topMargin = (int) ScaleDpPx;
            ad_manage_line_view.setLayoutParams(ad_manage_line_view_lp);

            LinearLayout ad_manage_analytics_storage_view = (LinearLayout) findViewById(R.id.ad_manage_analytics_storage_view);
            LinearLayout.LayoutParams ad_manage_analytics_storage_view_lp = (LinearLayout.LayoutParams) ad_manage_analytics_storage_view.getLayoutParams();
            // Row heights are converted to pixels by hand: 50 × 0.825 × 3 = 123.75, cast to 123px.
            // Buttons get 42 × 0.825 × 3 = 103.95, cast to 103px.
            ad_manage_analytics_storage_view_lp.height = (int) (DPHeight * scale * dm.density);
            ad_manage_analytics_storage_view.setLayoutParams(ad_manage_analytics_storage_view_lp);

            LinearLayout ad_manage_user_data_view = (LinearLayout) findViewById(R.id.ad_manage_user_data_view);
            LinearLayout.LayoutParams ad_manage_user_data_view_lp = (LinearLayout.LayoutParams) ad_manage_user_data_view.getLayoutParams();
            ad_manage_user_data_view_lp.height = (int) (DPHeight * scale * dm.density);
            ad_manage_user_data_view.setLayoutParams(ad_manage_user_data_view_lp);

            LinearLayout ad_manage_personalization_view = (LinearLayout) findViewById(R.id.ad_manage_personalization_view);
            LinearLayout.LayoutParams ad_manage_personalization_view_lp = (LinearLayout.LayoutParams) ad_manage_personalization_view.getLayoutParams();
            ad_manage_personalization_view_lp.height = (int) (DPHeight * scale * dm.density);
            ad_manage_personalization_view.setLayoutParams(ad_manage_personalization_view_lp);

            Button btn1 = (Button) findViewById(R.id.buttonSave);
            LinearLayout.LayoutParams btn1_lp = (LinearLayout.LayoutParams) btn1.getLayoutParams();
            btn1_lp.topMargin = (int) ScaleDpPx;
            btn1_lp.height = (int) (DPHeightBTN * scale * dm.density);
            btn1.setLayoutParams(btn1_lp);

            Button btn2 = (Button) findViewById(R.id.buttonReject);
            LinearLayout.LayoutParams btn2_lp = (LinearLayout.LayoutParams) btn2.getLayoutParams();
            btn2_lp.topMargin = (int) ScaleDpPx;
            btn2_lp.height = (int) (DPHeightBTN * scale * dm.density);
            btn2.setLayoutParams(btn2_lp);
        }
        else{
            // A scale of 1 or more leaves the layout's own sizes untouched and reports the full
            // design height, 400 × density pixels.
            return (defaultHeight * dm.density);
        }

        // Reports the shrunk height in pixels, for example 330 × 3 = 990px.
        return (dpHeight * dm.density);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }
}
