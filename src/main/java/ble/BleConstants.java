package ble;

/**
 * A phone notification queued for the band (0x12 frames): its sequence id, type, title and text.
 */
public class BleConstants extends AppListItem {

    private final int type;
    private final int state;
    private final String title;
    private final String subtitle;
    private final String content;

    public BleConstants(String id, int type, int state, String title, String subtitle, String content) {
        super(id);
        this.type = type;
        this.state = state;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
    }
}
