package com.drabevo.ingenico.android.home;

public abstract class R$layout {
    /**
     * Layout ids passed to inflation; they must match packaged resources.
     */
    public static int activity_app_selection = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
    public static int app_item = 0x7f0b0020;
    public static int dialog_apn_input = 0x7f0b0031;
    public static int item_app = 0x7f0b0034;
}
