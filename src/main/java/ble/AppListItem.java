package ble;

/**
 * An item queued for the band under a four-digit sequence id.
 */
public class AppListItem {

    private final String id;

    public AppListItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
