// Stand-in for the ring vendor's OEM certification library (native, not to be had). It refuses
// like a licence server: no ring is certified, decrypt answers null, and the caller's own error
// path runs.
package com.linktop.oem;

import android.content.Context;

public class OemCertify {

    public static byte[] decrypt(Context context, byte[] sn, byte[] r1) {
        return null;
    }
}
