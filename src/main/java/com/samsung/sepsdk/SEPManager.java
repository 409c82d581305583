/*
 * Wraps a bound remote sharing service behind a process-wide singleton, so an app can start,
 * update, join and stop shared activities and send content. The caller must first set a listener
 * and then call connectSEPService. Binding completes asynchronously: only when SEPConnection
 * receives the binder is mService set and a SEPServiceCallback registered to relay service events
 * to the listener. Until then, and after a disconnect, every request method returns
 * SERVICE_NOT_CONNECTED without contacting the service. Each request passes this app's package
 * name as its first argument and maps a RemoteException to SERVICE_ERROR.
 */
package com.samsung.sepsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.internal.sepsdk.ISEPService;
import com.samsung.internal.sepsdk.ISEPServiceCallback;

public class SEPManager {

  private static final String TAG = "SEPManager";

  /**
   * This intent action locates the service, and connectSEPService also restricts the intent to one
   * fixed package.
   */
  private static final String ACTION = "com.samsung.SEP.SharingActivityService";

  private static SEPManager mInstance = null;

  private String mPackageName;

  private Context mContext;

  /**
   * Null until onServiceConnected runs, and set back to null on disconnect. Every request method
   * checks it first.
   */
  private ISEPService mService;

  private SEPConnection mConnection;

  /**
   * May be replaced at any time. Each relay in SEPServiceCallback checks it for null at the moment
   * an event arrives.
   */
  private SEPEventListener mListener;

  /**
   * SEPManager instance
   *
   * @param context context
   * @return instance
   */
  public static synchronized SEPManager getInstance(Context context) {
    // The first caller's application context is kept for the life of the instance, and contexts
    // passed later are ignored.
    if (mInstance == null) {
      mInstance = new SEPManager(context);
    }
    return mInstance;
  }


  private SEPManager(Context context) {
    // The application context outlives any activity passed in, so the singleton does not hold on
    // to an activity.
    mContext = context.getApplicationContext();
    mPackageName = context.getPackageName();
    // One connection object is reused for every bind and unbind, because unbindService must
    // receive the same object that bindService got.
    mConnection = new SEPConnection();
  }


  public void setEventListener(SEPEventListener listener) {
    mListener = listener;
  }


  /**
   * connect service
   */
  public ReturnValue connectSEPService() {
    // Without a listener no bind is attempted. For example, calling this before setEventListener
    // returns LISTENER_NOT_SET.
    ReturnValue ret = ReturnValue.LISTENER_NOT_SET;
    if (mListener != null) {
      Intent intent = new Intent(ACTION);
      intent.setPackage("com.samsung.connectime");
      // BIND_AUTO_CREATE starts the service if needed. A true result means only that the bind was
      // accepted; the binder arrives later in onServiceConnected, so requests made right after
      // SUCCESS can still return SERVICE_NOT_CONNECTED.
      if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
        ret = ReturnValue.SUCCESS;
      } else {
        ret = ReturnValue.SERVICE_NOT_FOUND;
      }
    }
    return ret;
  }

  /**
   * disconnect service
   */
  public void disconnectSEPService() {
    // The framework does not call onServiceDisconnected after an explicit unbind, so the listener
    // gets no disconnected event from this path. Clearing mService makes later requests return
    // SERVICE_NOT_CONNECTED.
    mContext.unbindService(mConnection);
    mService = null;
  }

  /**
   * send content
   *
   * @param target target
   * @param data   data
   * @return result
   */
  public ReturnValue sendContent(String target, String data) {
    ReturnValue ret;
    if (mService != null) {
      try {
        // SUCCESS means only that the binder call returned without a RemoteException.
        mService.sendContent(mPackageName, target, data);
        ret = ReturnValue.SUCCESS;
      } catch (RemoteException e) {
        ret = ReturnValue.SERVICE_ERROR;
      }
    } else {
      ret = ReturnValue.SERVICE_NOT_CONNECTED;
    }
    return ret;
  }

  /**
   * start share activity
   *
   * @param activityId activity id
   * @param title      title
   * @param data       data
   * @return result
   */
  public ReturnValue startShareActivity(String activityId, String title, String data) {
    ReturnValue ret;
    if (mService != null) {
      try {
        mService.startShareActivity(mPackageName, activityId, title, data);
        ret = ReturnValue.SUCCESS;
      } catch (RemoteException e) {
        ret = ReturnValue.SERVICE_ERROR;
      }
    } else {
      ret = ReturnValue.SERVICE_NOT_CONNECTED;
    }
    return ret;
  }

  /**
   * update share activity
   *
   * @param activityId activity id
   * @param key        key
   * @param value      value
   * @return result
   */
  public ReturnValue updateShareActivity(String activityId, String key, String value) {
    ReturnValue ret;
    if (mService != null) {
      try {
        mService.updateShareActivity(mPackageName, activityId, key, value);
        ret = ReturnValue.SUCCESS;
      } catch (RemoteException e) {
        ret = ReturnValue.SERVICE_ERROR;
      }
    } else {
      ret = ReturnValue.SERVICE_NOT_CONNECTED;
    }
    return ret;
  }

  /**
   * add your user as a participant to the shared activity
   *
   * @param activityId activity id
   * @return result
   */
  public ReturnValue joinShareActivity(String activityId) {
    ReturnValue ret;
    if (mService != null) {
      try {
        mService.joinShareActivity(mPackageName, activityId);
        ret = ReturnValue.SUCCESS;
      } catch (RemoteException e) {
        ret = ReturnValue.SERVICE_ERROR;
      }
    } else {
      ret = ReturnValue.SERVICE_NOT_CONNECTED;
    }
    return ret;
  }

  /**
   * stop share activity
   *
   * @param activityId activity id
   * @return result
   */
  public ReturnValue stopShareActivity(String activityId) {
    ReturnValue ret;
    if (mService != null) {
      try {
        mService.stopShareActivity(mPackageName, activityId);
        ret = ReturnValue.SUCCESS;
      } catch (RemoteException e) {
        ret = ReturnValue.SERVICE_ERROR;
      }
    } else {
      ret = ReturnValue.SERVICE_NOT_CONNECTED;
    }
    return ret;
  }


  /**
   * getting conference status
   *
   * @return conference status
   */
  public boolean isConferenceActive() {
    boolean ret = false;
    if (mService != null) {
      try {
        // A RemoteException leaves ret false, so an unreachable service reads the same as no
        // active conference.
        ret = mService.isConferenceActive();
      } catch (RemoteException e) {
      }
    }
    return ret;
  }

  public enum ReturnValue {

    /**
     * request success
     */
    SUCCESS,

    /**
     * service doesn't support
     */
    SERVICE_NOT_FOUND,

    /**
     * don't call connectSEPService or call disconnectSEPService
     */
    SERVICE_NOT_CONNECTED,

    /**
     * don't set SEPEventListener
     */
    LISTENER_NOT_SET,

    /**
     * service not response
     */
    SERVICE_ERROR
  }

  /**
   * The framework delivers these connection callbacks on the main thread.
   */
  class SEPConnection implements ServiceConnection {

    public void onServiceConnected(ComponentName name, IBinder service) {
      // For a service in another process, asInterface returns a Proxy.
      mService = ISEPService.Stub.asInterface(service);
      try {
        // A new callback object is registered on every connect, including reconnects after the
        // service restarts. The listener hears onSEPServiceConnected only if registration did not
        // throw, but mService stays set either way.
        mService.registerCallback(mPackageName, new SEPServiceCallback());
        if (mListener != null) {
          mListener.onSEPServiceConnected();
        }
      } catch (RemoteException e) {
        Log.e(TAG, "Callback set failed");
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      // Runs when the bound service's process goes away. Requests then return
      // SERVICE_NOT_CONNECTED until onServiceConnected runs again.
      mService = null;
      if (mListener != null) {
        mListener.onSEPServiceDisconnected();
      }
    }
  }

  /**
   * Calls from the service arrive on a binder thread, so the listener methods invoked from here do
   * not run on the main thread.
   */
  class SEPServiceCallback extends ISEPServiceCallback.Stub {

    public void onSharedActivityStarted(String activityId) throws RemoteException {
      if (mListener != null) {
        mListener.onSharedActivityStarted(activityId);
      }
    }

    public void onsharedActivityUpdated(String activityId, String key, String value) throws RemoteException {
      if (mListener != null) {
        mListener.onsharedActivityUpdated(activityId, key, value);
      }
    }

    public void onSharedActivityTerminated(String activityId, String extraParam) throws RemoteException {
      if (mListener != null) {
        // extraParam is not passed on; the listener receives only the activity id.
        mListener.onSharedActivityTerminated(activityId);
      }
    }

    public void onParticipantJoined(String activityId, String participantId) throws RemoteException {
      if (mListener != null) {
        mListener.onParticipantJoined(activityId, participantId);
      }
    }

    public void onParticipantLeft(String activityId, String participantId) throws RemoteException {
      if (mListener != null) {
        mListener.onParticipantLeft(activityId, participantId);
      }
    }

    public void onIncomingShareContent(String activityId, String content) throws RemoteException {
      if (mListener != null) {
        // The first argument, named mimeType in the callback interface, is delivered in the
        // listener's activityId parameter.
        mListener.onIncomingShareContent(activityId, content);
      }
    }
  }
}
