package ota;

/**
 * The intent that moves the firmware transfer to its next step (extra "step"; 1 starts sending).
 */
public final class OtaIntent {

    public static final String ACTION_STEP = "com.meltelio.sdk.ble.keepfit.ota.ACTION_STEP";

    private OtaIntent() {
    }
}
