package com.drabevo.ingenico.android.home;

public abstract class R$id {
    /**
     * View ids used with findViewById; the values must match the packaged layouts.
     */
    public static int action_settings = 0x7f080040;
    public static int appIcon = 0x7f08004c;
    public static int appName = 0x7f08004d;
    public static int appsRecyclerView = 0x7f08004e;
    public static int bottomNavigationView = 0x7f08005c;
    public static int btnDone = 0x7f08005e;
    public static int editApn = 0x7f08009b;
    public static int editApnName = 0x7f08009c;
    public static int fabAddApp = 0x7f0800a9;
    public static int recyclerView = 0x7f080152;
    public static int searchView = 0x7f080166;
    public static int tick = 0x7f0801b2;
}
