package upgrade;

/**
 * The broadcast that the firmware transfer sends with its "progress" (percent) or "error" extra.
 */
public final class UpgradeActions {

    public static final String ACTION_PROGRESS = "com.meltelio.sdk.ble.keepfit.ACTION_OTA_PROGRESS";

    private UpgradeActions() {
    }
}
