package com.drabevo.ingenico.android.home;

public abstract class R$dimen {
    /**
     * Resource id generated for the grid_spacing dimension.
     */
    public static int grid_spacing = 0x7f060093;
}
