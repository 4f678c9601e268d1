// Stand-in for the keeper service's listener interface (the keeper service is another app; its
// callbacks are unknown, so it has none): the AIDL shape IBmsRegister uses, Stub.asInterface and
// asBinder.
package com.mivarex.bssfkeeper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IBmsListener extends IInterface {

    abstract class Stub extends Binder implements IBmsListener {
        private static final String DESCRIPTOR = "com.mivarex.bssfkeeper.IBmsListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBmsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBmsListener ? (IBmsListener) local : () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
