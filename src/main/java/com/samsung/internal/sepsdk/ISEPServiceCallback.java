/*
 * Defines the binder contract through which a remote service pushes shared-activity events,
 * participant events and incoming content into this process. Stub is the receiving side:
 * asInterface returns the local object when caller and callee share a process, and otherwise wraps
 * the binder in a Proxy. Proxy writes the interface token and the string arguments into a Parcel
 * and makes a blocking transact call with a per-method code. Stub.onTransact checks the token,
 * reads the strings back in the same order and calls the matching abstract method. A process-wide
 * default implementation, held in Proxy.sDefaultImpl, receives calls whose transaction the remote
 * side reports as not handled.
 */
package com.samsung.internal.sepsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISEPServiceCallback extends IInterface {

  public abstract void onIncomingShareContent(String mimeType, String content) throws RemoteException;

  public abstract void onParticipantJoined(String activityId, String participantId) throws RemoteException;

  public abstract void onParticipantLeft(String activityId, String participantId) throws RemoteException;

  public abstract void onSharedActivityStarted(String activityId) throws RemoteException;

  public abstract void onSharedActivityTerminated(String activityId, String extraParam) throws RemoteException;

  public abstract void onsharedActivityUpdated(String activityId, String key, String value) throws RemoteException;

  /**
   * Subclass this to receive the events. An instance is itself a Binder, so it can be handed to
   * another process, and asBinder returns it unchanged.
   */
  abstract class Stub extends Binder implements ISEPServiceCallback {

    /**
     * The descriptor is both the token that enforceInterface checks and the key for
     * queryLocalInterface, so both ends must use the identical string.
     */
    private static final String DESCRIPTOR = "com.samsung.internal.sepsdk.ISEPServiceCallback";
    /**
     * These codes identify each method on the wire. Proxy sends them and onTransact dispatches on
     * the same constants, so renumbering one breaks any peer built with the old numbers.
     */
    static final int TRANSACTION_onIncomingShareContent = 6;
    static final int TRANSACTION_onParticipantJoined = 4;
    static final int TRANSACTION_onParticipantLeft = 5;
    static final int TRANSACTION_onSharedActivityStarted = 1;
    static final int TRANSACTION_onSharedActivityTerminated = 3;
    static final int TRANSACTION_onsharedActivityUpdated = 2;

    public Stub() {
      // Registering this object under the descriptor lets queryLocalInterface find it, so
      // in-process callers get the object directly instead of a Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    public static ISEPServiceCallback asInterface(IBinder obj) {
      // A null binder yields null rather than a Proxy around nothing.
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test guards against an object of another interface registered under the
      // same descriptor.
      if (iin != null && iin instanceof ISEPServiceCallback) {
        return (ISEPServiceCallback) iin;
      }
      // Only a binder from another process, or one without a matching local interface, reaches
      // here. Each call builds a new Proxy, so compare identities through asBinder rather than the
      // returned object.
      return new Proxy(obj);
    }

    /**
     * The default can be set only once per process. A second call throws even if it passes null,
     * while a first call with null changes nothing and returns false.
     */
    public static boolean setDefaultImpl(ISEPServiceCallback impl) {
      if (com.samsung.internal.sepsdk.ISEPServiceCallback.Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      } else if (impl != null) {
        com.samsung.internal.sepsdk.ISEPServiceCallback.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // INTERFACE_TRANSACTION is the framework's descriptor query, so it is answered without a
        // token check.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onSharedActivityStarted:
          // enforceInterface rejects a Parcel whose leading token is not this descriptor before
          // any argument is read.
          data.enforceInterface(DESCRIPTOR);
          onSharedActivityStarted(data.readString());
          // Every method returns void, so the reply carries only the no-exception marker that the
          // Proxy's readException consumes.
          reply.writeNoException();
          return true;
        case TRANSACTION_onsharedActivityUpdated:
          data.enforceInterface(DESCRIPTOR);
          // Strings are read in the order the Proxy wrote them: activityId, then key, then value.
          // Java evaluates arguments left to right, which keeps that order.
          onsharedActivityUpdated(data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_onSharedActivityTerminated:
          data.enforceInterface(DESCRIPTOR);
          // The terminated, joined, left and incoming-content cases each read two strings. The
          // second string is extraParam, participantId or content respectively.
          onSharedActivityTerminated(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_onParticipantJoined:
          data.enforceInterface(DESCRIPTOR);
          onParticipantJoined(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_onParticipantLeft:
          data.enforceInterface(DESCRIPTOR);
          onParticipantLeft(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_onIncomingShareContent:
          data.enforceInterface(DESCRIPTOR);
          onIncomingShareContent(data.readString(), data.readString());
          reply.writeNoException();
          return true;
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static class Proxy implements ISEPServiceCallback {

      /**
       * Shared by all Proxy instances and written only through Stub.setDefaultImpl.
       */
      public static ISEPServiceCallback sDefaultImpl;

      /**
       * Every call is sent through this remote binder. asBinder returns it, so two Proxies for the
       * same remote compare equal by binder.
       */
      private IBinder mRemote;

      Proxy(IBinder binder) {
        this.mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void onSharedActivityStarted(String activityId) throws RemoteException {
        // Both Parcels come from the framework pool and go back to it in the finally block, even
        // if transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activityId);
          // Flag 0 makes a blocking two-way call. When transact reports the code as not handled
          // and a default implementation exists, the event goes to that local object instead.
          // Otherwise readException rethrows any exception the remote side wrote.
          if (this.mRemote.transact(TRANSACTION_onSharedActivityStarted, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onSharedActivityStarted(activityId);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onsharedActivityUpdated(String activityId, String key, String value) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activityId);
          _data.writeString(key);
          _data.writeString(value);
          // Arguments are written in the order onTransact reads them, so swapping key and value
          // here would swap them at the receiver.
          if (this.mRemote.transact(TRANSACTION_onsharedActivityUpdated, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onsharedActivityUpdated(activityId, key, value);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onSharedActivityTerminated(String activityId, String extraParam) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activityId);
          _data.writeString(extraParam);
          if (this.mRemote.transact(TRANSACTION_onSharedActivityTerminated, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onSharedActivityTerminated(activityId, extraParam);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onParticipantJoined(String activityId, String participantId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activityId);
          _data.writeString(participantId);
          if (this.mRemote.transact(TRANSACTION_onParticipantJoined, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onParticipantJoined(activityId, participantId);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onParticipantLeft(String activityId, String participantId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activityId);
          _data.writeString(participantId);
          if (this.mRemote.transact(TRANSACTION_onParticipantLeft, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onParticipantLeft(activityId, participantId);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onIncomingShareContent(String mimeType, String content) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mimeType);
          _data.writeString(content);
          if (this.mRemote.transact(TRANSACTION_onIncomingShareContent, _data, _reply, 0) || ISEPServiceCallback.Stub.getDefaultImpl() == null) {
            _reply.readException();
          } else {
            ISEPServiceCallback.Stub.getDefaultImpl().onIncomingShareContent(mimeType, content);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * This is not part of the interface. It reports the token this Proxy writes at the start of
       * each Parcel.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
    }

    /**
     * Returns null until setDefaultImpl has stored an implementation.
     */
    public static ISEPServiceCallback getDefaultImpl() {
      return com.samsung.internal.sepsdk.ISEPServiceCallback.Stub.Proxy.sDefaultImpl;
    }
  }

  /**
   * A no-op implementation, usable as the default implementation or as a base class that overrides
   * only some events. asBinder returns null because no binder backs it.
   */
  class Default implements ISEPServiceCallback {

    @Override
    public void onSharedActivityStarted(String activityId) throws RemoteException {
    }

    @Override
    public void onsharedActivityUpdated(String activityId, String key, String value) throws RemoteException {
    }

    @Override
    public void onSharedActivityTerminated(String activityId, String extraParam) throws RemoteException {
    }

    @Override
    public void onParticipantJoined(String activityId, String participantId) throws RemoteException {
    }

    @Override
    public void onParticipantLeft(String activityId, String participantId) throws RemoteException {
    }

    @Override
    public void onIncomingShareContent(String mimeType, String content) throws RemoteException {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
