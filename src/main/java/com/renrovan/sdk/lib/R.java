package com.renrovan.sdk.lib;

public final class R {

    private R() {}

    public static final class style {
        private style() {}
        public static final int TransStyle = 0x7f1202fc;
    }
}
