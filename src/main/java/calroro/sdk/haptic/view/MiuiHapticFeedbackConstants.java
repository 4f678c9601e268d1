/*
 * Defines haptic effect codes in two forms: plain indices from 0 to 14, and the same indices OR-ed
 * onto one marker bit. Masking a marked code separates the marker bit from the index again.
 */
package calroro.sdk.haptic.view;

class MiuiHapticFeedbackConstants {
    /**
     * Each private index equals the low bits of the package-visible constant with the same effect
     * name below. Together they cover every value from 0 to 14 exactly once.
     */
    private static final int FLAG_MIUI_HAPTIC_FLICK_ID = 2;
    private static final int FLAG_MIUI_HAPTIC_FLICK_LIGHT_ID = 13;
    private static final int FLAG_MIUI_HAPTIC_HOLD_ID = 14;
    private static final int FLAG_MIUI_HAPTIC_LONG_PRESS_ID = 7;
    private static final int FLAG_MIUI_HAPTIC_MESH_HEAVY_ID = 4;
    private static final int FLAG_MIUI_HAPTIC_MESH_LIGHT_ID = 6;
    private static final int FLAG_MIUI_HAPTIC_MESH_NORMAL_ID = 5;
    private static final int FLAG_MIUI_HAPTIC_PICK_UP_ID = 10;
    private static final int FLAG_MIUI_HAPTIC_POPUP_LIGHT_ID = 9;
    private static final int FLAG_MIUI_HAPTIC_POPUP_NORMAL_ID = 8;
    private static final int FLAG_MIUI_HAPTIC_SCROLL_EDGE_ID = 11;
    private static final int FLAG_MIUI_HAPTIC_SWITCH_ID = 3;
    private static final int FLAG_MIUI_HAPTIC_TAP_LIGHT_ID = 1;
    private static final int FLAG_MIUI_HAPTIC_TAP_NORMAL_ID = 0;
    private static final int FLAG_MIUI_HAPTIC_TRIGGER_DRAWER_ID = 12;
    /**
     * This is not combined with the marker bit, so its value 2 matches the flick index but not
     * FLAG_MIUI_HAPTIC_FLICK.
     */
    public static final int VIRTUAL_RELEASED = 2;
    /**
     * 268435456 is 0x10000000, a single bit far above 14, so OR-ing any index onto it never
     * overlaps or carries; FLAG_MIUI_HAPTIC | 2 gives 268435458.
     */
    static final int FLAG_MIUI_HAPTIC = 268435456;
    static final int FLAG_MIUI_HAPTIC_TAP_LIGHT = FLAG_MIUI_HAPTIC | 1;
    static final int FLAG_MIUI_HAPTIC_TAP_NORMAL = FLAG_MIUI_HAPTIC | 0;
    /**
     * This is a string key whose value is its own name, not a numeric feedback code.
     */
    static final String FLAG_MIUI_HAPTIC_VERSION = "FLAG_MIUI_HAPTIC_VERSION";
    static final int FLAG_MIUI_HAPTIC_FLICK = FLAG_MIUI_HAPTIC | 2;
    static final int FLAG_MIUI_HAPTIC_SWITCH = FLAG_MIUI_HAPTIC | 3;
    static final int FLAG_MIUI_HAPTIC_MESH_HEAVY = FLAG_MIUI_HAPTIC | 4;
    static final int FLAG_MIUI_HAPTIC_MESH_NORMAL = FLAG_MIUI_HAPTIC | 5;
    static final int FLAG_MIUI_HAPTIC_MESH_LIGHT = FLAG_MIUI_HAPTIC | 6;
    static final int FLAG_MIUI_HAPTIC_LONG_PRESS = FLAG_MIUI_HAPTIC | 7;
    static final int FLAG_MIUI_HAPTIC_POPUP_NORMAL = FLAG_MIUI_HAPTIC | 8;
    static final int FLAG_MIUI_HAPTIC_POPUP_LIGHT = FLAG_MIUI_HAPTIC | 9;
    static final int FLAG_MIUI_HAPTIC_PICK_UP = FLAG_MIUI_HAPTIC | 10;
    static final int FLAG_MIUI_HAPTIC_SCROLL_EDGE = FLAG_MIUI_HAPTIC | 11;
    static final int FLAG_MIUI_HAPTIC_TRIGGER_DRAWER = FLAG_MIUI_HAPTIC | 12;
    static final int FLAG_MIUI_HAPTIC_FLICK_LIGHT = FLAG_MIUI_HAPTIC | 13;
    static final int FLAG_MIUI_HAPTIC_HOLD = FLAG_MIUI_HAPTIC | 14;

    MiuiHapticFeedbackConstants() {
    }
}
