/*
 * A mutable holder in which only the platform string is fixed at construction. The appearance
 * setters (name, icon, background) return this, so an item can be built in one chain. The action
 * and email setters return nothing and are filled in one at a time as the player acts in the
 * dialog.
 */
package com.renrovan.framework.channel.global.ui;

import android.graphics.drawable.Drawable;

/**
 * One login choice of the selection dialog: the platform reported back, how its item looks, and
 * for Email the step requested with the address and code entered.
 */
public class LoginPlatform {

    /**
     * Final and the only constructor argument, so an instance always reports the platform it was
     * made for.
     */
    private final String platform;
    private String name;
    private Drawable icon;
    private Drawable background;
    /**
     * Null until set, like the email address and code; the one object carries all three along with
     * it.
     */
    private String action;
    private String emailAddress;
    private String emailCode;

    public LoginPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public String getName() {
        return name;
    }

    public LoginPlatform setName(String name) {
        this.name = name;
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public LoginPlatform setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public Drawable getBackground() {
        return background;
    }

    public LoginPlatform setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailCode() {
        return emailCode;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }
}
