/*
 * Pushes native events and values into the page loaded in a WebView, with one static method per
 * action. Each method builds an envelope JSON object holding an "actionType" string and an
 * "actionData" value, which is a nested object, an empty object or a bare string. It logs the
 * envelope and then runs jsInterface(...) through evaluateJavascript, with the envelope as the
 * only argument. The methods share no state beyond the log tag and the fixed recording URL, and
 * nothing here enforces an order between calls. Most of them return "" without sending when
 * webView is null, while the rest hand whatever they get straight to evaluateJavascript.
 */
package com.samsung.connectime.app.utils;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Sends actions to the web page through its jsInterface function. The result callbacks run
 * asynchronously, so the returned value is normally still the empty initial value.
 */
public class CommWithJS {
    private static final String TAG = CommWithJS.class.getSimpleName();

    /**
     * Sent unchanged as the "url" field of every onRecordCompleted payload, whatever status or
     * errorCode is passed; no other method reads it.
     */
    private static final String DEFAULT_URL = "https://ctnativeapi/file:///storage/emulated/0/Android/data/com.samsung.connectime/files/Pictures/VideoLetterCache/connectime-cache.mp4";

    /**
     * Has no null guard, so the caller must pass a live webView; a null one reaches
     * evaluateJavascript and throws NullPointerException there.
     */
    public static String dealWithIncomingCall(WebView webView, String roomCode, Integer replyResponse) {
        JSONObject actionData = new JSONObject();
        // data is the envelope handed to the page; actionData is nested inside it under the
        // "actionData" key.
        JSONObject data = new JSONObject();
        // The anonymous callback cannot assign a local String, so a final holder is used; it
        // starts at "" and only changes once the page's result is delivered.
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("roomCode", roomCode);
            // replyResponse is an Integer, so it is written as a JSON number; a null Integer makes
            // JSONObject.put drop the key, leaving only roomCode.
            actionData.put("replyResponse", replyResponse);

            data.put("actionData", actionData);
            data.put("actionType", "dealWithIncomingCall");
        } catch (Exception e) {
            // put only throws for a null key or a non-finite number, which these constant keys and
            // values cannot produce; any exception is just logged and the send below still runs
            // with the keys added so far.
            Log.e(TAG, "ERROR " + "dealWithIncomingCall" + ": ", e);
        }

        Log.i(TAG, "dealWithIncomingCall: json data=" + data.toString());

        // The JSON text is spliced in as a JavaScript object literal, so jsInterface receives an
        // object, not a string; roomCode "r1" and replyResponse 1 give
        // javascript:jsInterface({"actionData":{"roomCode":"r1","replyResponse":1},"actionType":"dealWithIncomingCall"}).
        // The leading "javascript:" is parsed by the JS engine as a statement label and changes
        // nothing.
        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Runs later, when the script has finished; value is the JSON encoding of what
                // jsInterface returned, for example the text "null" when it returns nothing.
                Log.i(TAG, "dealWithIncomingCall" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Overload with the same actionType as the room-code version, but actionData carries a
     * callerData object with userId, userName and picture plus a sibling deviceId, so the page
     * must tell the two shapes apart by their keys. Also unguarded against a null webView.
     */
    public static String dealWithIncomingCall(WebView webView, String userId, String userName, String picture, String deviceId) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject callerData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            callerData.put("userId", userId);
            callerData.put("userName", userName);
            callerData.put("picture", picture);
            actionData.put("callerData", callerData);
            // deviceId sits beside callerData, not inside it; handleSwitchNewCall sends the same
            // four values flat in one object instead.
            actionData.put("deviceId", deviceId);

            data.put("actionData", actionData);
            data.put("actionType", "dealWithIncomingCall");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "dealWithIncomingCall" + ": ", e);
        }

        Log.i(TAG, "dealWithIncomingCall: json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "dealWithIncomingCall" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Unguarded against a null webView; shareOrJoin is passed through as a string and nothing here
     * restricts its value.
     */
    public static String enterRoomByLink(WebView webView, String roomCode, String shareOrJoin) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("roomCode", roomCode);
            actionData.put("shareOrJoin", shareOrJoin);

            data.put("actionData", actionData);
            data.put("actionType", "enterRoomByLink");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "enterRoomByLink" + ": ", e);
        }

        Log.i(TAG, "enterRoomByLink: json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "enterRoomByLink" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Unlike the methods around it, the evaluateJavascript call sits inside the try, so if
     * building the payload throws, nothing is sent at all and "" is returned. No null guard on
     * webView; a NullPointerException from a null one is caught and logged here rather than
     * thrown.
     */
    public static String onSSAAccessTokenResponse(WebView webView, String accessToken, String userId, String clientId) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("accessToken", accessToken);
            actionData.put("clientId", clientId);
            actionData.put("userId", userId);

            data.put("actionData", actionData);
            data.put("actionType", "onSSAAccessTokenResponse");

            // Only a fixed note is logged rather than data.toString(), so the access token never
            // appears in the log.
            Log.i(TAG, "onSSAAccessTokenResponse" + ": json data prepared");

            webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.i(TAG, "onSSAAccessTokenResponse" + " onReceiveValue " + value);
                    returnValue.set(value);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onSSAAccessTokenResponse" + ": ", e);
        }

        return returnValue.get();
    }

    /**
     * Sends an empty actionData object, giving {"actionData":{},"actionType":"onCheckConnection"};
     * unguarded against a null webView.
     */
    public static String onCheckConnection(WebView webView) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            data.put("actionData", actionData);
            data.put("actionType", "onCheckConnection");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onCheckConnection" + ": ", e);
        }

        Log.i(TAG, "onCheckConnection" + ": json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onCheckConnection" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * displayType goes inside an object under its own key; a null displayType leaves actionData as
     * {}. Unguarded against a null webView.
     */
    public static String onConfigurationChanged(WebView webView, String displayType) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("displayType", displayType);

            data.put("actionData", actionData);
            data.put("actionType", "onConfigurationChanged");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onConfigurationChanged" + ": ", e);
        }

        // String concatenation and %s both call data.toString(), so passing the object gives the
        // same text as the explicit toString() used elsewhere.
        Log.i(TAG, "onConfigurationChanged" + ": json data=" + data);

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onConfigurationChanged" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * orientation is stored as a JSON number, not a string, so 1 gives actionData
     * {"orientation":1}; being a primitive int it can never drop the key. Unguarded against a null
     * webView.
     */
    public static String onOrientationChanged(WebView webView, int orientation) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("orientation", orientation);

            data.put("actionData", actionData);
            data.put("actionType", "onOrientationChanged");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onOrientationChanged" + ": ", e);
        }

        Log.i(TAG, "onOrientationChanged" + ": json data=" + data);

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onOrientationChanged" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Signal with no values: the page gets {"actionData":{},"actionType":"refreshRecent"}.
     * Unguarded against a null webView.
     */
    public static String refreshRecent(WebView webView) {
        JSONObject actionData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            data.put("actionData", actionData);
            data.put("actionType", "refreshRecent");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "refreshRecent" + ": ", e);
        }

        Log.i(TAG, "refreshRecent" + ": json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "refreshRecent" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * A null webView returns "" without sending anything. In this method actionData is a bare
     * string, not an object, for example
     * {"actionData":"onResume","actionType":"activityStatusUpdate"}.
     */
    public static String activityStatusUpdate(WebView webView, String state) {
        if (webView == null) {
            Log.e(TAG, "activityStatusUpdate: webView == null");
            return "";
        }
        JSONObject data = new JSONObject();
        // There is no inner object here; the envelope alone carries the state string.
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            data.put("actionData", state);
            data.put("actionType", "activityStatusUpdate");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "activityStatusUpdate" + ": ", e);
        }

        Log.i(TAG, "activityStatusUpdate" + ": json data=" + data.toString());

        // Same script shape as the other methods: the envelope becomes jsInterface's only
        // argument.
        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "activityStatusUpdate" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * actionData is the connectivity callback's name as given, "onAvailable" or "onLost".
     */
    public static String networkConnectivityChanged(WebView webView, String connectivity) {
        // Returning before any JSON is built keeps a null webView away from evaluateJavascript;
        // the "" returned matches the usual unresolved result, so a caller cannot tell the two
        // cases apart from the return value.
        if (webView == null) {
            Log.e(TAG, "networkConnectivityChanged: webView == null");
            return "";
        }
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            // A null connectivity removes the key, leaving only
            // {"actionType":"networkConnectivityChanged"}.
            data.put("actionData", connectivity);
            data.put("actionType", "networkConnectivityChanged");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "networkConnectivityChanged" + ": ", e);
        }

        Log.i(TAG, "networkConnectivityChanged" + ": json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "networkConnectivityChanged" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * The page sees actionType "onAudioDeviceChange", not the Java method name, with device as the
     * bare actionData string.
     */
    public static String changeAudioDevice(WebView webView, String device) {
        if (webView == null) {
            Log.e(TAG, "changeAudioDevice: webView == null");
            return "";
        }
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            data.put("actionData", device);
            data.put("actionType", "onAudioDeviceChange");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "changeAudioDevice" + ": ", e);
        }

        Log.i(TAG, "changeAudioDevice" + ": json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "changeAudioDevice" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * actionData is a bare string, not an object with a "roomCode" key as in enterRoomByLink.
     */
    public static String leaveCall(WebView webView, String actionData) {
        if (webView == null) {
            Log.e(TAG, "leaveCall: webView == null");
            return "";
        }
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            // A null actionData drops the key, so the page receives only
            // {"actionType":"leaveCall"}.
            data.put("actionData", actionData);
            data.put("actionType", "leaveCall");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "leaveCall" + ": ", e);
        }

        Log.i(TAG, "leaveCall" + ": json data=" + data.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", data.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "leaveCall" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * data is stored as a JSON string even when it already holds JSON text: for data {"a":1} the
     * page gets actionData "{\"a\":1}" and must parse it itself.
     */
    public static String onNavigate(WebView webView, String data) {
        if (webView == null) {
            Log.e(TAG, "onNavigate: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            // The envelope is named jsonData here because the parameter already uses the name
            // data.
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onNavigate");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onNavigate" + ": ", e);
        }

        Log.i(TAG, "onNavigate" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onNavigate" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * eventName goes through unchanged as bare actionData; this code does not restrict its values,
     * and a null one drops the key.
     */
    public static String onScreenEvent(WebView webView, String eventName) {
        if (webView == null) {
            Log.e(TAG, "onScreenEvent: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            jsonData.put("actionData", eventName);
            jsonData.put("actionType", "onScreenEvent");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onScreenEvent" + ": ", e);
        }

        Log.i(TAG, "onScreenEvent" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onScreenEvent" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Here data is the empty payload and jsonData the envelope, the reverse of the naming in the
     * earlier methods; the page gets actionData {}.
     */
    public static String onSyncPhoneBooksCompleted(WebView webView) {
        if (webView == null) {
            Log.e(TAG, "onSyncPhoneBooksCompleted: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onSyncPhoneBooksCompleted");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onSyncPhoneBooksCompleted" + ": ", e);
        }

        Log.i(TAG, "onSyncPhoneBooksCompleted" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onSyncPhoneBooksCompleted" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Has no null guard, unlike the methods around it, so webView must be non-null. roomCode and
     * message go into one object; a null message removes only that key, giving
     * {"actionData":{"roomCode":"r1"},"actionType":"handleRequestOfMediaShare"}.
     */
    public static String handleRequestOfMediaShare(WebView webView, String roomCode, String message) {
        JSONObject jsonData = new JSONObject();
        JSONObject actionData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            actionData.put("roomCode", roomCode);
            actionData.put("message", message);

            jsonData.put("actionData", actionData);
            jsonData.put("actionType", "handleRequestOfMediaShare");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "handleRequestOfMediaShare" + ": ", e);
        }

        Log.i(TAG, "handleRequestOfMediaShare" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "handleRequestOfMediaShare" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Also unguarded against a null webView; actionData is always the empty object since nothing
     * is ever put into it.
     */
    public static String onScreenShareToolShow(WebView webView) {
        JSONObject jsonData = new JSONObject();
        JSONObject actionData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");

        try {
            jsonData.put("actionData", actionData);
            jsonData.put("actionType", "onScreenShareToolShow");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onScreenShareToolShow" + ": ", e);
        }

        Log.i(TAG, "onScreenShareToolShow" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onScreenShareToolShow" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * The contacts string is sent as bare actionData. If it is null, the key is removed and only
     * actionType remains.
     */
    public static String onContactUpdated(WebView webView, String contacts) {
        if (webView == null) {
            Log.e(TAG, "onContactUpdated: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            // As in onNavigate, contacts stays a JSON string even if it holds serialized contacts,
            // so the page receives it quoted and must parse it.
            jsonData.put("actionData", contacts);
            jsonData.put("actionType", "onContactUpdated");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onContactUpdated" + ": ", e);
        }

        Log.i(TAG, "onContactUpdated" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onContactUpdated" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * The message is sent as bare actionData. onDownloadFileEnd instead wraps its mail id in an
     * object under "mailId".
     */
    public static String onMailReceived(WebView webView, String message) {
        if (webView == null) {
            Log.e(TAG, "onMailReceived: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            // No check on message: an empty string is sent as actionData "" rather than dropped,
            // since only null removes a key.
            jsonData.put("actionData", message);
            jsonData.put("actionType", "onMailReceived");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onMailReceived" + ": ", e);
        }

        Log.i(TAG, "onMailReceived" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onMailReceived" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * actionData holds userId and callerName; the key is callerName here, while the incoming-call
     * paths use userName.
     */
    public static String handleSendVideoLetter(WebView webView, String userId, String callerName) {
        if (webView == null) {
            Log.e(TAG, "handleSendVideoLetter: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("userId", userId);
            data.put("callerName", callerName);
            // Both values are nested; a null userId or callerName leaves that key out, so both
            // null gives the page actionData {}.
            jsonData.put("actionData", data);
            jsonData.put("actionType", "handleSendVideoLetter");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "handleSendVideoLetter" + ": ", e);
        }

        Log.i(TAG, "handleSendVideoLetter" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "handleSendVideoLetter" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * All four fields sit directly in actionData with deviceId next to the user fields, unlike the
     * second dealWithIncomingCall, which nests the user fields under callerData.
     */
    public static String handleSwitchNewCall(WebView webView, String userId, String userName, String picture, String deviceId) {
        if (webView == null) {
            Log.e(TAG, "handleSwitchNewCall: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("userId", userId);
            data.put("userName", userName);
            data.put("picture", picture);
            data.put("deviceId", deviceId);
            jsonData.put("actionData", data);
            jsonData.put("actionType", "handleSwitchNewCall");

        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "handleSwitchNewCall" + ": ", e);
        }

        Log.i(TAG, "handleSwitchNewCall" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "handleSwitchNewCall" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    public static String onDownloadFileEnd(WebView webView, String mailId, boolean success) {
        if (webView == null) {
            Log.e(TAG, "onDownloadFileEnd: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("mailId", mailId);
            // The Java flag success goes out under the key "succeed" as a JSON boolean, so mailId
            // "m1" with false gives actionData {"mailId":"m1","succeed":false}.
            data.put("succeed", success);
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onDownloadFileEnd");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onDownloadFileEnd" + ": ", e);
        }

        Log.i(TAG, "onDownloadFileEnd" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onDownloadFileEnd" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }


    /**
     * status and errorCode are strings sent as given; a null errorCode drops only that key, while
     * url is always present because it comes from the constant.
     */
    public static String onRecordCompleted(WebView webView, String status,String errorCode) {
        if (webView == null) {
            Log.e(TAG, "onRecordCompleted: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("status", status);
            data.put("errorCode", errorCode);
            // The url never depends on the arguments, so a failed recording carries the same url
            // as a successful one.
            data.put("url", DEFAULT_URL);
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onRecordCompleted");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onRecordCompleted" + ": ", e);
        }

        Log.i(TAG, "onRecordCompleted" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onRecordCompleted" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Like onAllPermissionsGranted and onSyncPhoneBooksCompleted, this only signals an event; the
     * page gets an empty actionData object.
     */
    public static String onCameraPreviewReady(WebView webView) {
        if (webView == null) {
            Log.e(TAG, "onCameraPreviewReady: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onCameraPreviewReady");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onCameraPreviewReady" + ": ", e);
        }

        Log.i(TAG, "onCameraPreviewReady" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onCameraPreviewReady" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * Signal with no values; the page receives
     * {"actionData":{},"actionType":"onAllPermissionsGranted"}.
     */
    public static String onAllPermissionsGranted(WebView webView) {
        if (webView == null) {
            Log.e(TAG, "onAllPermissionsGranted: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onAllPermissionsGranted");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onAllPermissionsGranted" + ": ", e);
        }

        Log.i(TAG, "onAllPermissionsGranted" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onAllPermissionsGranted" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * locale is wrapped as an object under "locale"; if it is null the page receives actionData {}
     * rather than a missing key.
     */
    public static String onLanguageChanged(WebView webView, String locale) {
        if (webView == null) {
            Log.e(TAG, "onLanguageChanged: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("locale", locale);
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onLanguageChanged");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onLanguageChanged" + ": ", e);
        }

        Log.i(TAG, "onLanguageChanged" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onLanguageChanged" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * params is sent as a bare string, so any query-style or JSON text inside it reaches the page
     * unparsed; a null params drops the key.
     */
    public static String onInstallReferrerReceived(WebView webView, String params) {
        if (webView == null) {
            Log.e(TAG, "onInstallReferrerReceived: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            jsonData.put("actionData", params);
            jsonData.put("actionType", "onInstallReferrerReceived");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onInstallReferrerReceived" + ": ", e);
        }

        Log.i(TAG, "onInstallReferrerReceived" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onInstallReferrerReceived" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }

    /**
     * primaryClip is wrapped under its own key; a null clip yields an empty actionData object,
     * while an empty string is sent as "primaryClip":"".
     */
    public static String onGetFirstClipboard(WebView webView, String primaryClip) {
        if (webView == null) {
            Log.e(TAG, "onGetFirstClipboard: webView == null");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        JSONObject data = new JSONObject();
        final AtomicReference<String> returnValue = new AtomicReference<>("");
        try {
            data.put("primaryClip", primaryClip);
            jsonData.put("actionData", data);
            jsonData.put("actionType", "onGetFirstClipboard");
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + "onGetFirstClipboard" + ": ", e);
        }

        Log.i(TAG, "onGetFirstClipboard" + ": json data=" + jsonData.toString());

        webView.evaluateJavascript(String.format("javascript:jsInterface(%s)", jsonData.toString()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "onGetFirstClipboard" + " onReceiveValue " + value);
                returnValue.set(value);
            }
        });

        return returnValue.get();
    }
}
