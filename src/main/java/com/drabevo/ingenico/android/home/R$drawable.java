package com.drabevo.ingenico.android.home;

public abstract class R$drawable {
    /**
     * Resource id generated for the launcher foreground drawable.
     */
    public static int ic_launcher_foreground = 0x7f070098;
}
