/*
 * Builds an in-window chooser of login platforms on top of an Activity's decor view and reports
 * the user's pick through an OnFinish callback. selectLoginPlatformByNames turns name strings into
 * LoginPlatform entries, with label, icon and background chosen by the game id in SelectOption.
 * selectLoginPlatform then inflates a dialog layout for that game id, fills one item per platform
 * through apply and its per-game variants, and adds the dialog to the decor view. Item clicks go
 * through performChannelItemClicked, which is gated by the shared isLoggingIn flag until
 * notifyChannelLoginFinished clears it. The "Email" entry opens a second panel whose buttons
 * report the same LoginPlatform with different actions, and whose code countdown uses the shared
 * timer and count fields.
 */
package com.renrovan.framework.channel.global.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.framework.channel.global.GlobalSDK;
import com.renrovan.framework.channel.global.R;
import com.renrovan.framework.channel.global.auth.SelectOption;
import com.renrovan.sdk.core.OnFinish;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渠道登陆选择
 */
public final class LoginSelection {

    /**
     * Countdown length in ticks. The timer ticks every 1000 ms, so this is roughly the number of
     * seconds before the get-code button returns.
     */
    private static final int TIMER_TOTAL_TIME = 60;

    /**
     * Ticks left in the running countdown. It is read and written only inside runnables posted to
     * the UI thread, and it is reset to TIMER_TOTAL_TIME when a countdown starts and when one
     * ends.
     */
    private int count = TIMER_TOTAL_TIME;
    /**
     * The running countdown timer, or null when none runs. The email panel's close button,
     * dismissLoginPlatforms and the zero tick each cancel it and set it back to null.
     */
    private Timer timer;

    /**
     * 选择显示渠道登陆
     */
    public boolean selectLoginPlatformByNames(final Activity activity, final String[] names, final GlobalSDK sdk, final SelectOption option, final OnFinish<LoginPlatform> finish) {
        // Every failure path reports code 2005 through finish and returns false. A null activity
        // is reported with a null context because there is no activity to post to.
        if (activity == null) {
            Debug.D("Fail select login platforms while activity invalid.");
            Utils.notifyFinishTryInUiThread(null, 2005, "Activity invalid.", null, finish);
            return false;
        }

        // A null array and an empty array both give 0, so both take the "Platform size empty."
        // path.
        final int size = names != null && names.length > 0 ? names.length : 0;
        if (size <= 0) {
            Debug.D("Fail select login platforms while platform size empty.");
            Utils.notifyFinishTryInUiThread(activity, 2005, "Platform size empty.", null, finish);
            return false;
        }

        Debug.D("Prepare select login platforms.");
        // Without an option the game id is "", so every game-id comparison below fails and the
        // default styles are used.
        final String gameId = option != null ? option.getGameId() : "";
        // Corner radius for the rounded GradientDrawable backgrounds that the default styles build
        // for each entry.
        final float radius = activity.getResources().getDimension(R.dimen.loginSelectItemBgRadius);
        final List<LoginPlatform> loginPlatforms = new ArrayList<LoginPlatform>();
        final Resources resources = activity.getResources();
        // Names are matched case-insensitively, and their order is kept. Null and unrecognised
        // names are skipped silently, and a repeated name produces a repeated entry. Example:
        // {"google", "Other", "Anonymous"} with no option gives two entries, "GooglePlusV3" and
        // "Anonymous", each with its own rounded background.
        for (String name : names) {
            if (name == null) continue;
            if (name.equalsIgnoreCase("Facebook")) {
                if (gameId.equalsIgnoreCase("x1")) {
                    // For game id x1 the entry gets only a name and an icon. No background is set,
                    // so applyX1, which never reads a background, styles the item from its own
                    // layout.
                    loginPlatforms.add(new LoginPlatform("Facebook")
                            .setName(activity.getString(R.string.facebook))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_x1_ic_facebook) : null));
                } else if (gameId.equalsIgnoreCase("x3")) {
                    // For game id x3 the Facebook, Google and Anonymous entries all use the
                    // tgs_x3_bg_login_item_drawable background.
                    Drawable bg = resources == null ? null : resources.getDrawable(R.drawable.tgs_x3_bg_login_item_drawable);
                    Drawable icon = resources == null ? null : resources.getDrawable(R.drawable.tgs_icon_facebook);
                    loginPlatforms.add(new LoginPlatform("Facebook")
                            .setName(activity.getString(R.string.facebook))
                            .setIcon(icon)
                            .setBackground(bg));
                } else {
                    // Default style: a new rounded rectangle filled with a fixed colour. Each
                    // entry gets its own drawable instance.
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(radius);
                    bg.setColor(Color.parseColor("#4680c6"));
                    loginPlatforms.add(new LoginPlatform("Facebook")
                            .setName(activity.getString(R.string.facebook))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_icon_facebook) : null)
                            .setBackground(bg));
                }
            } else if (name.equalsIgnoreCase("GooglePlusV3") || name.equalsIgnoreCase("google")) {
                if (gameId.equalsIgnoreCase("x3")) {
                    Drawable bg = resources == null ? null : resources.getDrawable(R.drawable.tgs_x3_bg_login_item_drawable);
                    Drawable icon = resources == null ? null : resources.getDrawable(R.drawable.tgs_x3_ic_google_selector);
                    loginPlatforms.add(new LoginPlatform("GooglePlusV3")
                            .setName(activity.getString(R.string.googlePlay))
                            .setIcon(icon)
                            .setBackground(bg));
                } else if (gameId.equalsIgnoreCase("x1")) {
                    loginPlatforms.add(new LoginPlatform("GooglePlusV3")
                            .setName(activity.getString(R.string.googlePlay))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_x1_ic_google) : null));
                } else {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(radius);
                    bg.setColor(Color.parseColor("#4680c6"));
                    loginPlatforms.add(new LoginPlatform("GooglePlusV3")
                            .setName(activity.getString(R.string.googlePlay))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_icon_googleplay) : null)
                            .setBackground(bg));
                }
            } else if (name.equalsIgnoreCase("GooglePlayGames")) {
                // GooglePlayGames uses the same style for every game id.
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(radius);
                bg.setColor(Color.parseColor("#45d588"));
                loginPlatforms.add(new LoginPlatform("GooglePlayGames")
                        .setName(activity.getString(R.string.googlePlayGames))
                        .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_icon_google_play_game) : null)
                        .setBackground(bg));
            } else if (name.equalsIgnoreCase("Anonymous")) {
                // Anonymous entries carry no icon. The item binders then set the icon width to 0,
                // so the name takes the space.
                if (gameId.equalsIgnoreCase("x3")) {
                    Drawable bg = resources == null ? null : resources.getDrawable(R.drawable.tgs_x3_bg_login_item_drawable);
                    loginPlatforms.add(new LoginPlatform("Anonymous")
                            .setName(activity.getString(R.string.anonymous))
                            .setIcon(null)
                            .setBackground(bg));
                } else {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(radius);
                    bg.setColor(Color.parseColor("#178da6"));
                    loginPlatforms.add(new LoginPlatform("Anonymous")
                            .setName(activity.getString(R.string.anonymous))
                            .setIcon(null)
                            .setBackground(bg));
                }
            } else if (name.equalsIgnoreCase("VK")) {
                // VK and HuaweiHms entries use the same style for every game id.
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(radius);
                bg.setColor(Color.parseColor("#0077FF"));
                loginPlatforms.add(new LoginPlatform("VK")
                        .setName(activity.getString(R.string.vk))
                        .setIcon(resources.getDrawable(R.drawable.tgs_icon_vk))
                        .setBackground(bg));
            } else if (name.equalsIgnoreCase("HuaweiHms")) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(radius);
                bg.setColor(Color.parseColor("#CE0E2D"));
                loginPlatforms.add(new LoginPlatform("HuaweiHms")
                        .setName(activity.getString(R.string.HuaweiHms))
                        .setIcon(resources.getDrawable(R.drawable.tgs_icon_huawei))
                        .setBackground(bg));
            } else if (name.equalsIgnoreCase("Email")) {
                // Both branches build the same entry with the tgs_x1_ic_email icon. A click on
                // this key opens the email panel instead of reporting the selection directly.
                if (gameId.equalsIgnoreCase("x1")) {
                    loginPlatforms.add(new LoginPlatform("Email")
                            .setName(activity.getString(R.string.email))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_x1_ic_email) : null));
                } else {
                    loginPlatforms.add(new LoginPlatform("Email")
                            .setName(activity.getString(R.string.email))
                            .setIcon(resources != null ? resources.getDrawable(R.drawable.tgs_x1_ic_email) : null));
                }
            }
        }
        // Reached when names held only nulls or unrecognised values.
        if (loginPlatforms.isEmpty()) {
            Debug.D("Fail select login platforms while platform supported is NONE.");
            Utils.notifyFinishTryInUiThread(activity, 2005, "Platform supported is NONE.", null, finish);
            return false;
        }

        // Returns the result of the display step. That result is true when the display work was
        // posted to the UI thread, so it does not prove the chooser appeared.
        return selectLoginPlatform(activity, loginPlatforms, sdk, option, finish);
    }

    /**
     * Shows the chooser for a prepared platform list. Returns true when the chooser was added,
     * when the single-platform shortcut was reported, or when the work was re-posted to the UI
     * thread. Returns false for a null activity, a layout without a ViewGroup container, or a
     * decor view that is not a ViewGroup.
     */
    @SuppressWarnings("ResourceType")
    private boolean selectLoginPlatform(final Activity activity, final List<LoginPlatform> loginPlatforms, final GlobalSDK sdk, final SelectOption option, final OnFinish<LoginPlatform> finish) {
        final String gameId = option != null ? option.getGameId() : "";
        if (activity == null) {
            Debug.D("Fail show global login select platforms while activity invalid.");
            Utils.notifyFinishTryInUiThread(null, 2005, "Activity invalid.", null, finish);
            return false;
        } else if (!Utils.isUiThread()) {
            Debug.D("To show global login select platforms with run on ui tread while call from sub thread.");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectLoginPlatform(activity, loginPlatforms, sdk, option, finish);
                }
            });
            return true;
        }

        final boolean switchAccount = option != null && option.isSwitchAccount();
        final boolean bind = option != null && option.isBind();
        final int length = loginPlatforms != null ? loginPlatforms.size() : 0;
        // Outside bind mode a single platform skips the UI and is reported as chosen with code
        // 2000. Example: names {"Facebook"} during a plain login calls finish with the Facebook
        // entry and no dialog is shown. In bind mode the dialog is still shown.
        if (!bind && length == 1) {
            final LoginPlatform loginPlatform = loginPlatforms.get(0);
            Debug.D("To use only one global platforms to ui while platforms count 1.platform=" + (loginPlatform != null ? loginPlatform.getPlatform() : null));
            Utils.notifyFinishTryInUiThread(activity, 2000, "Only one platform.", loginPlatform, finish);
            return true;
        }

        // The dialog layout depends on the game id. "A2" changes only this layout; its items use
        // the default item layout and applyDefault.
        int layoutId = R.layout.tgs_login_dialog;
        if (gameId != null && gameId.equalsIgnoreCase("A2")) {
            layoutId = R.layout.tgs_login_dialog_a2;
        } else if ("x3".equalsIgnoreCase(gameId)) {
            layoutId = R.layout.tgs_login_dialog_x3;
        } else if ("x1".equalsIgnoreCase(gameId)) {
            layoutId = R.layout.tgs_login_dialog_x1;
        }
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View loginDialog = inflater.inflate(layoutId, null);
        final View container = loginDialog != null ? loginDialog.findViewById(R.id.loginDialogContainer) : null;
        final ViewGroup containerLayout = container instanceof ViewGroup ? (ViewGroup) container : null;
        // Without a ViewGroup with id loginDialogContainer there is nowhere to put the items, so
        // the call reports code 2001 and returns false.
        if (containerLayout == null) {
            Debug.D("Fail set global platforms to ui while container view invalid.view=" + container);
            Utils.notifyFinishTryInUiThread(activity, 2001, "Container view invalid.", null, finish);
            return false;
        }

        final TextView titleTv = (TextView) loginDialog.findViewById(R.id.login_dialog_titleTV);
        // Switch account takes priority over bind when both flags are set; with neither flag the
        // plain login title is used.
        String dialogTitleText = loginDialog.getResources().getString(R.string.login);
        if (switchAccount) {
            dialogTitleText = loginDialog.getResources().getString(R.string.tgs_switch_account);
        } else if (bind) {
            dialogTitleText = loginDialog.getResources().getString(R.string.bind);
        }
        // Final copy for the click listeners. It becomes the email panel's title when the Email
        // item is picked.
        final String titleText = dialogTitleText;
        if (titleTv != null) {
            titleTv.setText(dialogTitleText);
            if ("x1".equalsIgnoreCase(gameId)) {
                // For game id x1 the font is loaded from the app's assets each time the chooser is
                // shown.
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/X1Burbank.ttf");
                titleTv.setTypeface(typeface);
            }
        }

        final View closeView = loginDialog.findViewById(R.id.login_dialog_closeIV);
        if (closeView != null) {
            // An explicit close setting in the option wins. Otherwise the close view is shown only
            // in bind or switch-account mode, and INVISIBLE keeps its layout space when hidden.
            final boolean canCancel = option != null && option.hasCloseEnable() ? option.isCloseEnable() : (bind || switchAccount);
            closeView.setVisibility(canCancel ? View.VISIBLE : View.INVISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Debug.D("Dismiss auth dialog while close pressed." + bind);
                    // Close removes both the chooser and any email panel, clears the click lock
                    // and stops a countdown before reporting code 2003.
                    dismissLoginPlatforms(activity);
                    Utils.notifyFinishTryInUiThread(activity, 2003, "Close pressed.", null, finish);
                }
            });
        }

        // Drops any children that the layout's container already holds, so it has only the items
        // added below.
        containerLayout.removeAllViews();

        // The item layout depends on the game id and matches the binder that apply picks for that
        // id.
        for (int i = 0; i < length; i++) {
            int itemLayoutId = R.layout.tgs_item_login;
            if ("x3".equalsIgnoreCase(gameId)) {
                itemLayoutId = R.layout.tgs_item_login_x3;
            } else if ("x1".equalsIgnoreCase(gameId)) {
                itemLayoutId = R.layout.tgs_item_login_x1;
            }
            final View itemView = inflater.inflate(itemLayoutId, null);
            // An item that fails to inflate is skipped without error.
            if (itemView == null) continue;
            final LoginPlatform loginPlatform = loginPlatforms.get(i);
            final String platform = loginPlatform != null ? loginPlatform.getPlatform() : null;
            if (platform != null && platform.length() > 0) {
                // In bind mode the Anonymous entry is never offered.
                if (bind && "Anonymous".equalsIgnoreCase(platform)) {
                    Debug.D("Skip show ANONYMOUS login selection ui while bind.");
                    continue;
                }
                // << 设置数据
                if (apply(loginPlatform, itemView, i != length - 1, option)) {
                    // apply returns false only for a null view or a null platform, and then the
                    // item is not added.
                    Debug.D("Apply login item.-1 0");
                    // <<< 添加登陆项
                    containerLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // <<<< 设置点击监听
                    // In bind mode an already-bound platform is shown without a click listener, so
                    // it cannot be chosen again. Outside bind mode every item is clickable.
                    if (!bind || option == null || platform == null || !option.isPlatformBind(platform)) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each listener captures its own loginPlatform together with the
                                // title and bind flag of this showing.
                                performChannelItemClicked(v, activity, gameId, titleText, loginPlatform, bind, finish);
                            }
                        });
                    } else {
                        Debug.D("Not set bind item click while already bind." + platform);
                    }
                }
            } else {
                // Entries whose platform key is null or empty are left out of the chooser.
                Debug.D("Skip show login selection ui while platform type invalid." + platform + " " + (loginPlatform != null));
            }
        }
        Debug.D("Show global login select platforms.gameId=" + gameId + " " + activity);

        // The backgroundColor custom param tints the whole overlay. If it is missing or cannot be
        // parsed, the overlay is transparent.
        loginDialog.setBackgroundColor(parseColor(sdk != null ? sdk.getCustomParams(activity, "backgroundColor") : null, Color.TRANSPARENT));

        final String outsideClick = sdk != null ? sdk.getCustomParams(activity, "interruptOutsideClick") : null;
        // A clickable root consumes touches that miss the items, so views beneath the overlay do
        // not get them. The interruptOutsideClick param decides this when set, with "true"
        // enabling it; when it is unset, bind mode decides.
        loginDialog.setClickable(outsideClick != null && outsideClick.length() > 0 ? outsideClick.equalsIgnoreCase("true") : bind);
        // <<< 添加登陆选择到窗口界面
        final Window window = activity.getWindow();
        final View contentView = window != null ? window.getDecorView() : null;
        if (contentView != null && contentView instanceof ViewGroup) {
            // Any earlier chooser found by login_dialog_rootFL is removed first, so repeated calls
            // do not stack dialogs.
            boolean isRemove = removeViewFromParent(R.id.login_dialog_rootFL, contentView);
            if (isRemove)
                Debug.D("Removed current login select platforms while start new select.");
            // The overlay fills the decor view, with its content centred.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            ((ViewGroup) contentView).addView(loginDialog, layoutParams);
            // Width and height are still 0 at this point because the view has not been through a
            // layout pass yet.
            Debug.D("Finish show global login activity select platforms. width=" + loginDialog.getWidth() + " height=" + loginDialog.getHeight() + " " + activity);
        } else {
            // If the decor view is not a ViewGroup, the call returns false and finish is not
            // called.
            return false;
        }
        return true;
    }

    /**
     * Handles an item click. compareAndSet lets only the first click through; every later click on
     * any item does nothing until isLoggingIn is cleared. The Email key opens the email panel, and
     * if building that panel throws, the lock is released so items can be used again. Any other
     * key reports code 2000. In bind mode that is followed by a dismiss, which also clears the
     * lock. In login mode the lock stays set until the caller calls notifyChannelLoginFinished or
     * dismissLoginPlatforms.
     */
    private void performChannelItemClicked(View v, final Activity activity, String gameId, String dialogTitleText, final LoginPlatform loginPlatform, boolean bind, final OnFinish<LoginPlatform> finish) {
        if (isLoggingIn.compareAndSet(false, true)) {
            Debug.D("LoginSelection performChannelItemClicked.");
            // Brief press feedback: the item squeezes horizontally to half width and back over 200
            // ms.
            ObjectAnimator loginAnim = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.5f, 1.0f);
            loginAnim.setDuration(200);
            loginAnim.start();

            // getPlatform is non-null here because items with a null or empty key never got a
            // listener.
            if (loginPlatform.getPlatform().equalsIgnoreCase("Email")) {
                try {
                    handleEmailItemLogin(activity, gameId, dialogTitleText, loginPlatform, finish);
                } catch (Exception e) {
                    Debug.D("LoginSelection performChannelItemClicked handleEmail ex:" + e);
                    notifyChannelLoginFinished();
                }
            } else {
                Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", loginPlatform, finish);
                if (bind) {
                    Debug.D("Auto close platform select dialog while bind item click.");
                    dismissLoginPlatforms(activity);
                }
            }
        }
    }

    /**
     * Adds the email panel on top of the still-visible chooser, using the
     * tgs_email_login_dialog_x1 layout for every game id. The panel can report the same
     * LoginPlatform through finish many times. Each report carries an action ("GetEmailCode" or
     * "VerifyEmailCode") that tells the caller what to do with the email fields.
     */
    private void handleEmailItemLogin(final Activity activity, final String gameId, final String dialogTitleText, final LoginPlatform loginPlatform, final OnFinish<LoginPlatform> finish) {
        int emailLayoutId = R.layout.tgs_email_login_dialog_x1;
        final LayoutInflater layoutInflater = LayoutInflater.from(activity); // 布局填充器
        final View emailDialog = layoutInflater.inflate(emailLayoutId, null);
        final Window window = activity.getWindow();
        final View contentView = window != null ? window.getDecorView() : null;
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // When the decor view is not a ViewGroup, the panel is not attached but its listeners are
        // still wired.
        if (contentView instanceof ViewGroup) {
            ((ViewGroup) contentView).addView(emailDialog, layoutParams);
        }

        // Close or back removes only this panel and leaves the chooser showing. It clears the
        // click lock so another item can be picked and stops any running countdown.
        View closeWindowIv = emailDialog.findViewById(R.id.email_login_dialog_close_back); // 关闭和返回
        closeWindowIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyChannelLoginFinished();
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (contentView instanceof ViewGroup) {
                    ((ViewGroup) contentView).removeView(emailDialog);
                }
            }
        });

        TextView emailDialogTitleTv = (TextView) emailDialog.findViewById(R.id.email_login_dialog_titleTV); // 邮箱登陆名称
        if (emailDialogTitleTv != null) {
            emailDialogTitleTv.setText(dialogTitleText);
        }

        final EditText etEmail = (EditText) emailDialog.findViewById(R.id.tgs_email_et); // 邮箱
        final EditText etEmailCode = (EditText) emailDialog.findViewById(R.id.tgs_email_code_et); // 邮箱验证码
        final Button getEmailCodeBtn = (Button) emailDialog.findViewById(R.id.tgs_get_email_code_btn); // 获取邮箱验证码提交
        final TextView tvGetCodeTips = (TextView) emailDialog.findViewById(R.id.tgs_getting_code_tips); // 发送邮件的提示

        getEmailCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator loginAnim = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.5f, 1.0f);
                loginAnim.setDuration(200);
                loginAnim.start();
                String email = etEmail.getText().toString().trim();
                // An empty address is ignored and the button stays enabled.
                if (TextUtils.isEmpty(email)) {
                    return;
                }
                // The button stays disabled until the code result arrives. Success hides it for
                // the countdown, and failure re-enables it through resetGetCodeButtonStyle.
                getEmailCodeBtn.setEnabled(false);
                // The listener is registered on the GlobalSDK singleton before finish is notified,
                // so a result produced while handling that notification still finds it. It removes
                // itself after one result.
                GlobalSDK.getInstance().setGetCodeListener((success, errorCode, message) -> {
                    Debug.D("get code listener isSuccess: " + success + ", errorCode: " + errorCode + ", message: " + message);
                    // The listener may be called off the UI thread, so all view and toast work is
                    // posted to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Toast.makeText(activity, activity.getString(R.string.tgs_get_code_success), Toast.LENGTH_SHORT).show();
                                // 验证码获取成功并开始倒计时
                                startGetCodeCountDown(activity, getEmailCodeBtn, tvGetCodeTips, gameId);
                            } else {
                                // The failure toast formats errorCode into the tgs_get_code_fail
                                // string.
                                Toast.makeText(activity, String.format(activity.getString(R.string.tgs_get_code_fail), String.valueOf(errorCode)), Toast.LENGTH_SHORT).show();
                                resetGetCodeButtonStyle(activity, getEmailCodeBtn, tvGetCodeTips, gameId);
                            }
                            GlobalSDK.getInstance().setGetCodeListener(null);
                        }
                    });
                });
                // The entry object is mutated in place, so the caller tells a code request from a
                // login attempt by its action.
                loginPlatform.setAction("GetEmailCode");
                loginPlatform.setEmailAddress(email);
                Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", loginPlatform, finish);
            }
        });

        final Button emailLoginBtn = (Button) emailDialog.findViewById(R.id.tgs_email_login_btn); // 登陆
        emailLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.isFastDoubleClick drops rapid repeat taps so one login attempt is not
                // reported twice.
                if (Utils.isFastDoubleClick()) { // 过滤快速重复点击
                    return;
                }
                ObjectAnimator loginAnim = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.5f, 1.0f);
                loginAnim.setDuration(200);
                loginAnim.start();
                String email = etEmail.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    return;
                }
                String code = etEmailCode.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                // Reports the address and code together. The panel stays open; it is removed by
                // its close button or by dismissLoginPlatforms.
                loginPlatform.setAction("VerifyEmailCode");
                loginPlatform.setEmailAddress(email);
                loginPlatform.setEmailCode(code);
                Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", loginPlatform, finish);
            }
        });
    }

    /**
     * Hides the get-code button and counts down in the tips text. The Timer ticks on its own
     * thread every 1000 ms, starting at once, and each tick posts its work to the UI thread, so
     * count is only touched there. Trace: count 60, the first tick shows 60 and stores 59, and the
     * 61st tick, about 60 s in, finds 0, cancels the timer and restores the button. Exceptions are
     * swallowed at every level.
     */
    private void startGetCodeCountDown(Activity activity, final Button getEmailCodeBtn, final TextView tvGetCodeTips, final String gameId) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getEmailCodeBtn.setVisibility(View.GONE);
                    tvGetCodeTips.setVisibility(View.VISIBLE);
                    count = TIMER_TOTAL_TIME;
                    // The new Timer is stored in the shared field, so the close button and
                    // dismissLoginPlatforms can cancel it.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Zero ends the countdown: the timer is cancelled,
                                            // count is restored for the next run and the button
                                            // comes back.
                                            if (count == 0) {
                                                // 关闭定时器
                                                if (timer != null) {
                                                    timer.cancel();
                                                    timer = null;
                                                }
                                                count = TIMER_TOTAL_TIME;
                                                resetGetCodeButtonStyle(activity, getEmailCodeBtn, tvGetCodeTips, gameId);
                                            } else {
                                                // Shows the ticks left in the get_code_after_seconds
                                                // string, then counts down by one.
                                                tvGetCodeTips.setText(String.format(activity.getString(R.string.get_code_after_seconds), count));
                                                count--;
                                            }
                                        } catch (final Exception e) {

                                        }
                                    }
                                });
                            } catch (final Exception e) {

                            }
                        }
                    }, 0, 1000);
                }
            });
        } catch (final Exception e) {

        }
    }

    /**
     * Shows and enables the get-code button again and hides and clears the tips text. The work is
     * posted to the UI thread even when the call is already on it, so it runs after the current UI
     * work ends.
     */
    private void resetGetCodeButtonStyle(Activity activity, final Button getEmailCodeBtn, final TextView tvGetCodeTips, String gameId) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getEmailCodeBtn.setVisibility(View.VISIBLE);
                    getEmailCodeBtn.setEnabled(true);
                    tvGetCodeTips.setVisibility(View.GONE);
                    tvGetCodeTips.setText("");
                }
            });
        } catch (final Exception e) {

        }
    }

    /**
     * Null or empty text gives defaultColor without parsing. Text that Color.parseColor rejects is
     * logged and also gives defaultColor. Example: "junk" throws inside parseColor and returns
     * Color.TRANSPARENT for the background call.
     */
    private int parseColor(final String color, final int defaultColor) {
        try {
            return color != null && color.length() > 0 ? Color.parseColor(color) : defaultColor;
        } catch (Exception e) {
            Debug.D("Exception login selection parse color." + ("e=" + e) + (" color=" + color));
        }
        return defaultColor;
    }

    /**
     * 取消显示渠道登陆
     */
    public final boolean dismissLoginPlatforms(final Activity activity) {
        // A null activity cannot reach its window, so nothing is removed and false is returned.
        if (activity == null) {
            Debug.D("Fail dismiss global login select platforms while activity invalid.");
            return false;
        } else if (!Utils.isUiThread()) {
            Debug.D("To run on ui thread for dismissing global login select platforms.");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoginPlatforms(activity);
                }
            });
            return true;
        }
        // Item clicks are re-enabled before the dialogs are removed, so a later call starts
        // unlocked. A running code countdown ends with its panel.
        notifyChannelLoginFinished();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        final Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            // Removes the chooser and the email panel by their root ids. True is returned whenever
            // the window exists, even if neither panel was showing.
            removeViewFromParent(R.id.login_dialog_rootFL, window.getDecorView());
            removeViewFromParent(R.id.email_login_dialog_rootFL, window.getDecorView());
            Debug.D("Dismiss global login select platforms.");
            return true;
        }
        return false;
    }

    /**
     * Lock that allows one item selection at a time across all items. performChannelItemClicked
     * sets it, and it is cleared by notifyChannelLoginFinished, which runs from
     * dismissLoginPlatforms, the email panel's close button, a failure to build the email panel,
     * or the caller.
     */
    private final AtomicBoolean isLoggingIn = new AtomicBoolean(false);

    /**
     * Public so the caller can re-enable item clicks once a login attempt ends without closing the
     * chooser.
     */
    public void notifyChannelLoginFinished() {
        Debug.D("loginSelection notifyChannelLoginFinished");
        isLoggingIn.set(false);
    }

    /**
     * Finds the view with the given id anywhere under root. Returns true when such a view exists
     * and has a ViewGroup parent; the removal is asked of root, which here is the decor view that
     * the panels were added to.
     */
    private boolean removeViewFromParent(int layoutWidgetRootId, View root) {
        final View rootView = root != null ? root.findViewById(layoutWidgetRootId) : null;
        final ViewParent viewParent = rootView != null ? rootView.getParent() : null;
        if (viewParent != null && viewParent instanceof ViewGroup) {
            ((ViewGroup) root).removeView(rootView);
            return true;
        }
        return false;
    }

    /**
     * Picks the item binder by game id; "A2" and any other id fall through to applyDefault. A
     * false result keeps the item out of the chooser.
     */
    private boolean apply(LoginPlatform loginPlatform, View view, boolean spaceEnable, SelectOption option) {
        if (view == null || loginPlatform == null) return false;
        final String gameId = option != null ? option.getGameId() : "";
        if (gameId.equalsIgnoreCase("x3")) {
            return applyX3(loginPlatform, view, spaceEnable, option);
        } else if (gameId.equalsIgnoreCase("x1")) {
            return applyX1(loginPlatform, view, spaceEnable, option);
        } else {
            return applyDefault(loginPlatform, view, spaceEnable, option);
        }
    }

    /**
     * Binds an item for game id x1. Only in bind mode does a bound platform get the selected
     * cover, the bind mark and its bound email. The name uses the bundled X1Noto font, and the
     * icon collapses to zero width when the entry has none.
     */
    private boolean applyX1(LoginPlatform loginPlatform, View view, boolean spaceEnable, SelectOption option) {
        if (view == null || loginPlatform == null) return false;
        final boolean isBind = option != null && option.isBind();
        final boolean platformBind = isBind && option.isPlatformBind(loginPlatform.getPlatform());

        final View platformIconView = view.findViewById(R.id.itemLogin_iconIV);
        if (platformIconView != null && platformIconView instanceof ImageView) {
            final Drawable icon = loginPlatform != null ? loginPlatform.getIcon() : null;
            ((ImageView) platformIconView).setImageDrawable(icon);
            ViewGroup.LayoutParams layoutParams = platformIconView.getLayoutParams();
            layoutParams = layoutParams != null ? layoutParams : new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The layout's width is kept when an icon exists; without one it becomes 0. Example:
            // Anonymous has no icon, so the view gets width 0 and INVISIBLE, and it takes no space
            // even though INVISIBLE alone would keep it.
            layoutParams.width = icon != null ? layoutParams.width : 0;
            platformIconView.setLayoutParams(layoutParams);
            platformIconView.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
        }

        final TextView platformNameView = (TextView) view.findViewById(R.id.itemLogin_nameTV);
        // The name may be a String or a string resource id; getText resolves either, and null
        // becomes "".
        platformNameView.setText(getText(platformIconView.getContext(), loginPlatform.getName(), ""));
        final Context context = view.getContext();
        if (context instanceof Activity) {
            // The items are inflated from the activity, so their context is normally an Activity
            // and the X1Noto font is applied.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/X1Noto.ttf");
            platformNameView.setTypeface(typeface);
        }
        final View cover = view.findViewById(R.id.itemLogin_cover);
        if (cover != null) {
            // The selected state lets the cover's drawable show a bound look for a platform
            // already bound in bind mode.
            cover.setSelected(platformBind);
        }

        final View bindIconView = view.findViewById(R.id.itemLogin_bindIconIV);
        if (bindIconView != null && bindIconView instanceof ImageView) {
            Resources resources = context != null ? context.getResources() : null;
            ((ImageView) bindIconView).setImageDrawable(platformBind && resources != null ? resources.getDrawable(R.drawable.tgs_icon_account_bind) : null);
            // The bind mark view is hidden for Anonymous and shown for every other key, but its
            // drawable is null unless the platform is bound.
            bindIconView.setVisibility(loginPlatform != null && loginPlatform.getPlatform() != null && loginPlatform.getPlatform().equalsIgnoreCase("Anonymous") ? View.GONE : View.VISIBLE);
        }

        final TextView platformEmailView = (TextView) view.findViewById(R.id.itemLogin_Email);
        // When the platform is not bound, the email view is left as the layout defines it.
        if (platformEmailView != null && platformBind) {
            String email = option != null ? option.getBindPlatformEmail(loginPlatform.getPlatform()) : null;
            if (!TextUtils.isEmpty(email)) {
                platformEmailView.setText(email);
            }
            platformEmailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    /**
     * Binds an item for game id x3. The bind mark and the bound email follow isPlatformBind in any
     * mode, while the icon and the item row are disabled only in bind mode for a bound platform.
     * Example: in plain login mode a bound platform shows the mark but stays enabled.
     */
    private boolean applyX3(LoginPlatform loginPlatform, View view, boolean spaceEnable, SelectOption option) {
        if (view == null || loginPlatform == null) return false;
        final boolean isBind = option != null && option.isBind();
        final boolean platformBind = option != null && option.isPlatformBind(loginPlatform.getPlatform());
        final View platformIconView = view.findViewById(R.id.itemLogin_iconIV);
        if (platformIconView != null && platformIconView instanceof ImageView) {
            // Enabled unless this is bind mode and the platform is already bound, so selector
            // drawables can show the disabled state.
            platformIconView.setEnabled(!isBind || !platformBind);
            final Drawable icon = loginPlatform != null ? loginPlatform.getIcon() : null;
            ((ImageView) platformIconView).setImageDrawable(icon);
            ViewGroup.LayoutParams layoutParams = platformIconView.getLayoutParams();
            layoutParams = layoutParams != null ? layoutParams : new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = icon != null ? layoutParams.width : 0;
            platformIconView.setLayoutParams(layoutParams);
            platformIconView.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
        }
        final View platformNameView = view.findViewById(R.id.itemLogin_nameTV);
        if (platformNameView != null && platformNameView instanceof TextView) {
            ((TextView) platformNameView).setText(getText(platformNameView.getContext(), loginPlatform.getName(), ""));
        }
        final View itemLl = view.findViewById(R.id.itemLogin_itemLL);
        if (itemLl != null) {
            // Sets the x3 background drawable that the entry was built with.
            itemLl.setBackground(loginPlatform.getBackground());
            itemLl.setEnabled(!isBind || !platformBind);
        }
        final View bindIconView = view.findViewById(R.id.itemLogin_bindIconIV);
        if (bindIconView != null && bindIconView instanceof ImageView) {
            Context context = bindIconView.getContext();
            Resources resources = context != null ? context.getResources() : null;
            ((ImageView) bindIconView).setImageDrawable(platformBind && resources != null ? resources.getDrawable(R.drawable.tgs_x3_ic_account_bind) : null);
            // The mark view is always visible here, including for Anonymous, but its drawable is
            // null when the platform is not bound.
            bindIconView.setVisibility(View.VISIBLE);
        }

        final TextView platformEmailView = (TextView) view.findViewById(R.id.itemLogin_Email);
        if (platformEmailView != null && platformBind) {
            String email = option != null ? option.getBindPlatformEmail(loginPlatform.getPlatform()) : null;
            if (!TextUtils.isEmpty(email)) {
                platformEmailView.setText(email);
            }
            platformEmailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    /**
     * Binds an item for the default layouts, including "A2". It sets the icon, name and rounded
     * background, and shows the bind mark for a bound platform in any mode.
     */
    private boolean applyDefault(LoginPlatform loginPlatform, View view, boolean spaceEnable, SelectOption option) {
        final View platformIconView = view.findViewById(R.id.itemLogin_iconIV);
        if (platformIconView != null && platformIconView instanceof ImageView) {
            final Drawable icon = loginPlatform != null ? loginPlatform.getIcon() : null;
            ((ImageView) platformIconView).setImageDrawable(icon);
            ViewGroup.LayoutParams layoutParams = platformIconView.getLayoutParams();
            layoutParams = layoutParams != null ? layoutParams : new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = icon != null ? layoutParams.width : 0;
            platformIconView.setLayoutParams(layoutParams);
            platformIconView.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
        }
        final View platformNameView = view.findViewById(R.id.itemLogin_nameTV);
        if (platformNameView != null && platformNameView instanceof TextView) {
            ((TextView) platformNameView).setText(getText(platformNameView.getContext(), loginPlatform.getName(), ""));
        }
        final View itemLl = view.findViewById(R.id.itemLogin_itemLL);
        if (itemLl != null) {
            // Applies the rounded colour drawable built for this entry; for an entry without a
            // background this sets null.
            itemLl.setBackground(loginPlatform.getBackground());
        }
        final View bindIconView = view.findViewById(R.id.itemLogin_bindIconIV);
        if (bindIconView != null && bindIconView instanceof ImageView) {
            // The bind mark follows isPlatformBind regardless of bind mode; Anonymous hides the
            // mark view below.
            final boolean bind = option != null && loginPlatform != null && option.isPlatformBind(loginPlatform.getPlatform());
            Context context = bindIconView.getContext();
            Resources resources = context != null ? context.getResources() : null;
            ((ImageView) bindIconView).setImageDrawable(bind && resources != null ? resources.getDrawable(R.drawable.tgs_icon_account_bind) : null);
            bindIconView.setVisibility(loginPlatform != null && loginPlatform.getPlatform() != null && loginPlatform.getPlatform().equalsIgnoreCase("Anonymous") ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    /**
     * Turns a name value into text. A String is returned as it is, and a non-zero Integer is
     * treated as a string resource id, falling back to defaultValue if the lookup throws. null
     * gives defaultValue. Anything else, including Integer 0, ends in toString; for example
     * Integer 0 fails the resource test and returns "0".
     */
    private String getText(Context context, Object textOrResId, String defaultValue) {
        if (textOrResId == null) {
            return defaultValue;
        } else if (textOrResId instanceof String) {
            return (String) textOrResId;
        } else if (textOrResId instanceof Integer && ((Integer) textOrResId).intValue() != 0) {
            try {
                return context.getString(((Integer) textOrResId).intValue());
            } catch (Exception e) {
                Debug.D("Exception login selection text.e=" + e + " obj=" + textOrResId);
                e.printStackTrace();
                return defaultValue;
            }
        }
        final String text = textOrResId.toString();
        return text != null ? text : defaultValue;
    }

}
