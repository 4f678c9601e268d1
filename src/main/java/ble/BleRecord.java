package ble;

/**
 * A record that the service keeps in its list of BLE records.
 */
public class BleRecord {
}
