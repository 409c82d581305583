/*
 * Stand-in for the sign-in service's binder interface (the account app's ISAService AIDL), which no
 * registry serves. Only the members the app calls are here. Its transaction codes are the account
 * app's own and are not known, so this copy works in-process only: asInterface hands back a local
 * ISAService and nothing for a remote binder.
 */
package com.msc.sa.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAService extends IInterface {

    /**
     * Registers a callback and returns the registration code that identifies it, or null when refused.
     */
    String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback) throws RemoteException;

    /**
     * Asks for an access token; the answer arrives in ISACallback.onReceiveAccessToken with requestId.
     */
    boolean requestAccessToken(int requestId, String registrationCode, Bundle data) throws RemoteException;

    boolean unregisterCallback(String registrationCode) throws RemoteException;

    abstract class Stub extends Binder implements ISAService {
        private static final String DESCRIPTOR = "com.msc.sa.aidl.ISAService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISAService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISAService ? (ISAService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
