/*
 * Maps drawable names to fixed int constants that the app passes to Android's resource lookup to
 * load the matching images; no logic runs here, so each value is simply read wherever a drawable
 * is needed.
 */
package com.google.android.gms;

/**
 * Every member is a static final int compile-time constant, so the compiler may inline values into
 * callers, and changing one means recompiling the code that reads it.
 */
public final class R$drawable {
    /**
     * Sign-in icon variants cover normal, focus, pressed and disabled states in dark and light,
     * with consecutive values.
     */
    public static final int common_signin_btn_icon_dark = 2130837656;
    public static final int common_signin_btn_icon_disabled_dark = 2130837657;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837658;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837659;
    public static final int common_signin_btn_icon_disabled_light = 2130837660;
    public static final int common_signin_btn_icon_focus_dark = 2130837661;
    public static final int common_signin_btn_icon_focus_light = 2130837662;
    public static final int common_signin_btn_icon_light = 2130837663;
    public static final int common_signin_btn_icon_normal_dark = 2130837664;
    public static final int common_signin_btn_icon_normal_light = 2130837665;
    public static final int common_signin_btn_icon_pressed_dark = 2130837666;
    public static final int common_signin_btn_icon_pressed_light = 2130837667;
    /**
     * Text-button variants repeat the icon set's state and theme pattern and continue its
     * numbering.
     */
    public static final int common_signin_btn_text_dark = 2130837668;
    public static final int common_signin_btn_text_disabled_dark = 2130837669;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837670;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837671;
    public static final int common_signin_btn_text_disabled_light = 2130837672;
    public static final int common_signin_btn_text_focus_dark = 2130837673;
    public static final int common_signin_btn_text_focus_light = 2130837674;
    public static final int common_signin_btn_text_light = 2130837675;
    public static final int common_signin_btn_text_normal_dark = 2130837676;
    public static final int common_signin_btn_text_normal_light = 2130837677;
    public static final int common_signin_btn_text_pressed_dark = 2130837678;
    public static final int common_signin_btn_text_pressed_light = 2130837679;
    /**
     * Four plus-one sizes, numbered consecutively.
     */
    public static final int ic_plusone_medium_off_client = 2130837751;
    public static final int ic_plusone_small_off_client = 2130837752;
    public static final int ic_plusone_standard_off_client = 2130837753;
    public static final int ic_plusone_tall_off_client = 2130837754;
    /**
     * A dark and light pair, like the sign-in entries.
     */
    public static final int powered_by_google_dark = 2130837778;
    public static final int powered_by_google_light = 2130837779;
}
