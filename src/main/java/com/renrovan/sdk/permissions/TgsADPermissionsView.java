/*
 * Shows the first consent dialog. Accept sends all four consent names to the callback held by
 * TgsADPermissionsManager. Manage closes this dialog and opens TgsADPermissionsManageView, which
 * reports the final choice itself. The description text has a clickable privacy link that opens a
 * web page through a view intent.
 */
package com.renrovan.sdk.permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.sdk.android.R;

public class TgsADPermissionsView extends Dialog {

    private TgsADPermissionsView instance;

    public TgsADPermissionsView(final Context context, int theme) {
        super(context, theme);
        instance = this;
        // Back presses and outside taps do not close the dialog, leaving the buttons to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.tgs_ad_permissions_dialog);

        getWindow().setBackgroundDrawableResource(R.drawable.tgs_ad_permissions_view_bg);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.1f; //设置阴影透明度
        getWindow().setAttributes(lp);

        /****************TgsButton1****************/
        Button btn1 = (Button) findViewById(R.id.buttonAccept);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.dismiss();
                if(TgsADPermissionsManager.adPermissionsInterface != null){
                    // Accepting sends the same names the manage dialog can produce, with all of
                    // them turned on.
                    String values = "ad_storage,analytics_storage,ad_user_data,ad_personalization_signals";
                    TgsADPermissionsManager.adPermissionsInterface.adPermissionsCallback(values);
                }
            }
        });

        /****************TgsButton2****************/
        Button btn2 = (Button) findViewById(R.id.buttonManage);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback runs here, because the second dialog sends the result when one of
                // its buttons is pressed.
                instance.dismiss();

                //显示管理窗口
                TgsADPermissionsManageView adPermissionsManageView = new TgsADPermissionsManageView(context, R.style.NoTitleDialogTheme);

                adPermissionsManageView.show();
            }
        });

        /****************TgsTextView****************/
        String desc = context.getString(R.string.tgs_ad_permission_desc);
        String privacy = context.getString(R.string.tgs_ad_permission_privacy);
        // desc is used as a format string with the privacy text substituted into it. The link can
        // only be placed if the formatted text contains that privacy text.
        String fullstring = String.format(desc, privacy);

        SpannableString spannableString = new SpannableString(fullstring);

        /****************TgsPrivacyLink****************/
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //这里进行点击跳转Privacy网页
                String url = "https://www.studio.example/privacy_policy/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The browser is started only if some activity can handle the intent. Otherwise
                // the tap does nothing, instead of failing with an activity-not-found error.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The superclass applies the default link styling first, and the color set next
                // then overrides only the text color.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0967EA"));
            }
        };

        // The span covers the first place the privacy text occurs in the formatted string.
        int start = fullstring.indexOf(privacy);
        int end = start + privacy.length();
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView descTextView = (TextView) this.getWindow().findViewById(R.id.ad_permissions_des_text_view);
        descTextView.setText(spannableString);
        // A LinkMovementMethod is needed for taps on the ClickableSpan to reach its onClick.
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
