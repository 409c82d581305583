/*
 * Follows the AIDL stub and proxy layout. Stub runs on the service side: it reads each
 * transaction's arguments from a Parcel in the order Proxy writes them and calls the matching
 * abstract method. Proxy runs on the client side and funnels every method through one call helper.
 * Both sides use the same DESCRIPTOR token, and a binder from the same process skips marshalling
 * through asInterface. isConferenceActive is the only method with a result, sent as an int in the
 * reply.
 */
package com.samsung.internal.sepsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the sharing service that SEPManager binds. Each method is one transaction,
 * identified by its code in Stub; the first String is always the calling app's package name.
 */
public interface ISEPService extends IInterface {

  public abstract void registerCallback(String packageName, ISEPServiceCallback callback) throws RemoteException;

  public abstract void sendContent(String packageName, String target, String data) throws RemoteException;

  public abstract void startShareActivity(String packageName, String activityId, String title, String data) throws RemoteException;

  public abstract void updateShareActivity(String packageName, String activityId, String key, String value) throws RemoteException;

  public abstract void joinShareActivity(String packageName, String activityId) throws RemoteException;

  public abstract void stopShareActivity(String packageName, String activityId) throws RemoteException;

  public abstract boolean isConferenceActive() throws RemoteException;

  abstract class Stub extends Binder implements ISEPService {

    /**
     * The interface token. The proxy writes it first, enforceInterface checks it in onTransact,
     * and it is the key under which the Stub registers itself for local lookup.
     */
    private static final String DESCRIPTOR = "com.samsung.internal.sepsdk.ISEPService";
    /**
     * Client and service must agree on each code. Numbering starts at 1, which is the platform's
     * FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_sendContent = 2;
    static final int TRANSACTION_startShareActivity = 3;
    static final int TRANSACTION_updateShareActivity = 4;
    static final int TRANSACTION_joinShareActivity = 5;
    static final int TRANSACTION_stopShareActivity = 6;
    static final int TRANSACTION_isConferenceActive = 7;

    public Stub() {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds it
      // within the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder in the same process comes back as the service object itself; any other is wrapped in
     * a Proxy.
     */
    public static ISEPService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check rejects some other interface attached under the same descriptor.
      if (iin != null && iin instanceof ISEPService) {
        return (ISEPService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // The platform's descriptor query carries no interface token, so nothing is enforced
        // before answering it.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_registerCallback:
          // Reads the package name and then the callback binder, the same order in which call
          // writes them. A null binder gives a null callback.
          data.enforceInterface(DESCRIPTOR);
          registerCallback(data.readString(), ISEPServiceCallback.Stub.asInterface(data.readStrongBinder()));
          // The no-exception marker goes first, so the proxy's readException finds it before any
          // result.
          reply.writeNoException();
          return true;
        case TRANSACTION_sendContent:
          data.enforceInterface(DESCRIPTOR);
          sendContent(data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_startShareActivity:
          data.enforceInterface(DESCRIPTOR);
          startShareActivity(data.readString(), data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_updateShareActivity:
          data.enforceInterface(DESCRIPTOR);
          updateShareActivity(data.readString(), data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_joinShareActivity:
          data.enforceInterface(DESCRIPTOR);
          joinShareActivity(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_stopShareActivity:
          data.enforceInterface(DESCRIPTOR);
          stopShareActivity(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_isConferenceActive:
          data.enforceInterface(DESCRIPTOR);
          boolean result = isConferenceActive();
          reply.writeNoException();
          // The boolean travels as 1 or 0.
          reply.writeInt(result ? 1 : 0);
          return true;
      }
      // Unknown codes go to Binder, which handles the platform's own transactions and returns
      // false for the rest.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Client-side marshaller used when the service lives in another process.
     */
    private static class Proxy implements ISEPService {

      private IBinder mRemote;

      Proxy(IBinder binder) {
        this.mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      /**
       * Writes the interface token and the arguments (and the callback binder for registerCallback), makes a blocking two-way call and rethrows any
       * exception the service wrote into the reply. Returns the reply's int, 0 when there is none.
       */
      private int call(int code, IBinder binder, String... args) throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          for (String arg : args) {
            _data.writeString(arg);
          }
          // Only registerCallback carries a binder. It is written after its single string, so the
          // Stub's readString and then readStrongBinder line up.
          if (code == TRANSACTION_registerCallback) {
            _data.writeStrongBinder(binder);
          }
          // Flag 0 makes this a two-way call that blocks until the service's onTransact returns.
          this.mRemote.transact(code, _data, _reply, 0);
          _reply.readException();
          // A void reply holds only the no-exception marker, so nothing is left after
          // readException and 0 is returned. isConferenceActive's reply carries one more int.
          return _reply.dataAvail() > 0 ? _reply.readInt() : 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void registerCallback(String packageName, ISEPServiceCallback callback) throws RemoteException {
        // A null callback is sent as a null binder.
        call(TRANSACTION_registerCallback, callback != null ? callback.asBinder() : null, packageName);
      }

      @Override
      public void sendContent(String packageName, String target, String data) throws RemoteException {
        call(TRANSACTION_sendContent, null, packageName, target, data);
      }

      @Override
      public void startShareActivity(String packageName, String activityId, String title, String data) throws RemoteException {
        call(TRANSACTION_startShareActivity, null, packageName, activityId, title, data);
      }

      @Override
      public void updateShareActivity(String packageName, String activityId, String key, String value) throws RemoteException {
        call(TRANSACTION_updateShareActivity, null, packageName, activityId, key, value);
      }

      @Override
      public void joinShareActivity(String packageName, String activityId) throws RemoteException {
        call(TRANSACTION_joinShareActivity, null, packageName, activityId);
      }

      @Override
      public void stopShareActivity(String packageName, String activityId) throws RemoteException {
        call(TRANSACTION_stopShareActivity, null, packageName, activityId);
      }

      @Override
      public boolean isConferenceActive() throws RemoteException {
        // Sends no strings. A nonzero reply means true.
        return call(TRANSACTION_isConferenceActive, null) != 0;
      }
    }
  }
}
