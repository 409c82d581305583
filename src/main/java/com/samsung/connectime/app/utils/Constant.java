/*
 * Collects the string keys and int codes that classes of the app pass to each other: intent extra
 * names and values, notification labels, PendingIntent request codes, Handler message codes,
 * screen-share video settings, request-type names and web route names. Every field is static
 * final, so callers read values directly as Constant.X and no state is held.
 */
package com.samsung.connectime.app.utils;

public class Constant {
    /**
     * Lifecycle status labels whose text matches the Activity callback names onResume and onPause.
     */
    public static final String ACTIVITY_STATUS_ON_RESUME = "onResume";

    public static final String ACTIVITY_STATUS_ON_PAUSE = "onPause";

    /**
     * Codes 3 and 4 form a show/close pair for the network-unavailable dialog, and neither equals
     * any message code further down.
     */
    public final static int SHOW_NETWORK_UNAVAILABLE_DIALOG = 3;

    public final static int CLOSE_NETWORK_UNAVAILABLE_DIALOG = 4;

    /**
     * These keys and values are plain strings matched by equality, so the writer and the reader of
     * an extra must change together.
     */
    public static final String STR_NOTIFICATION_TYPE = "notificationType";

    public static final String STR_DECLINE_AND_SEND_VIDEO_LETTER = "declineAndSendVideoLetter";

    public static final String STR_IS_STRANGE_CALL = "isStrangeCall";

    public static final String ID = "id";

    public static final String STR_CONNECTIME = "ConnecTime";
    public static final String STR_EXTRA_VALUE_SEND_VIDEO_LETTER = "send_video_letter";

    public static final int MAX_PARTITION_SYNC_PHONE_BOOKS = 200;

    public static final String STR_CALLER_DEVICEID = "caller_deviceId";

    public static final String STR_CALLER_AVATAR = "caller_avatar";

    public static final String STR_CALLER_NAME = "caller_name";

    public static final String STR_SENDER_ID = "senderId";

    public static final String STR_ROOM_ID = "room_id";

    public static final String STR_ACCEPT = "Accept";

    public static final String STR_REJECT = "Reject";
    public static final String STR_EXTRA_VALUE_START_NEW_CALL = "start_new_call";
    public static final String STR_EXTRA_VALUE_SWITCH_TO_NEW_CALL = "switch_to_new_call";

    /**
     * Request codes keep PendingIntents apart: Android treats two PendingIntents with equal
     * intents but different request codes as distinct, so each code must stay unique among those
     * built for the same intent.
     */
    public static final int INT_101_REQUEST_CODE_PENDING_INTENT = 101;

    public static final int INT_102_REQUEST_CODE_PENDING_INTENT = 102;
    public static final int INT_103_REQUEST_CODE_PENDING_INTENT = 103;

    public static final int INT_201_REQUEST_CODE_PENDING_INTENT = 201;
    public static final int INT_202_REQUEST_CODE_PENDING_INTENT = 202;

    public static final int INT_998_REQUEST_CODE_PENDING_INTENT = 998;
    public static final int INT_999_REQUEST_CODE_PENDING_INTENT = 999;

    public static final String URL_INCOMING_CALL = "https://app.example";

    public static final String URL_SERVICE_DETAIL = "https://app.example#/ServiceDetail";
    public static final String URL_HOME = "https://app.example#/Home";

    /**
     * 720 by 1280 is a portrait frame, with height greater than width; together with 15 frames per
     * second below it fixes the screen-share video size and rate.
     */
    public final static int SCREEN_SHARE_VIDEO_WIDTH = 720;
    public final static int SCREEN_SHARE_VIDEO_HEIGHT = 1280;

    public static final int SCREEN_SHARE_VIDEO_FRAME_RATE = 15;

    /**
     * Message codes are not declared in numeric order: 116 sits after 103, and 150 sits between
     * 113 and 114. Checked together, no message code here repeats or equals 3, 4, 9 or 10, so a
     * new code must avoid all of them.
     */
    public final static int MESSAGE_START_TO_DRAW = 99;

    public final static int MESSAGE_DO_APP_UPDATE = 7;

    public final static int MESSAGE_ON_RECEIVE_SAMSUNG_ACCOUNT_TOKEN_LOGIN = 8;

    public final static int MESSAGE_SHOW_PERMISSION_POPUP = 13;

    public final static int MESSAGE_PLAY_RINGTONE_WITHOUT_TIMEOUT = 14;

    public final static int MESSAGE_STOP_RINGTONE = 15;

    public final static int MESSAGE_START_SCREEN_SHARING = 101;

    public final static int MESSAGE_STOP_SCREEN_SHARING = 102;

    public final static int MESSAGE_REQUEST_STREAM_CONNECTION_STATE_CHANGE = 103;

    public final static int MESSAGE_ADD_TRACK_TO_PEER_CONNECTION = 116;

    public final static int MESSAGE_SCREEN_SHARING_COUNTDOWN_2_SECOND = 104;

    public final static int MESSAGE_SCREEN_SHARING_COUNTDOWN_1_SECOND = 105;

    public final static int MESSAGE_SCREEN_SHARING_COUNTDOWN_0_SECOND = 106;

    public final static int MESSAGE_SCREEN_SHARING_SHOW_IDLE_BTN = 107;

    public final static int MESSAGE_SCREEN_SHARING_EXPAND_SCREEN_SHARE_TOOL = 108;

    public final static int MESSAGE_SCREEN_SHARING_SHOW_WHITEBOARD = 109;

    public final static int MESSAGE_SCREEN_SHARING_HIDE_WHITEBOARD = 110;

    public final static int MESSAGE_SCREEN_SHARING_SHOW_PALETTE = 111;

    public final static int MESSAGE_SCREEN_SHARING_HIDE_PALETTE = 112;

    public final static int MESSAGE_SCREEN_SHARING_CLEAR_WHITEBOARD = 113;

    public final static int MESSAGE_SHOW_FILE_CHOOSER = 150;

    public final static int MESSAGE_SCREEN_SHARING_SET_STROKE_WIDTH = 114;

    public final static int MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR = 115;

    /**
     * 9 and 10 fill the gap between message codes 8 and 13, so the keep-screen-on toggles collide
     * with no message code.
     */
    public final static int ADD_FLAG_KEEP_SCREEN_ON = 9;

    public final static int CLEAR_FLAG_KEEP_SCREEN_ON = 10;

    public final static int MESSAGE_SCREEN_SHARING_CLEAR_DRM_TIP_VIEW = 118;

    public final static int MESSAGE_SCREEN_SHARING_SET_DRAWABLE_LEVEL = 117;

    public static final String STR_MESSAGE = "message";

    /**
     * Unlike the lowercase keys around it, this is a display-style label that contains a space.
     */
    public static final String STR_MISSED_CALL = "Missed Call";
    public static final String STR_CLICK_ACTION = "clickAction";
    /**
     * Foreground action strings: start, stop, leaving a call and stopping screen sharing each get
     * their own value.
     */
    public static final String FOREGROUND_ACTION_START = "foreground_action_start";
    public static final String FOREGROUND_ACTION_STOP = "foreground_action_stop";
    public static final String FOREGROUND_ACTION_LEAVE_CALL = "foreground_action_leave_call";
    public static final String FOREGROUND_ACTION_STOP_SCREEN_SHARING = "foreground_action_stop_screen_sharing";
    public static final String STR_ATTENDEES = "attendees";

    public static final String EXTRA_USER_ID_LIST = "extra_user_id_list";

    public static final String EXTRA_TIMESTAMP = "extra_timestamp";

    public static final String EXTRA_MISSED_CALL = "extra_missed_call";

    public static final String EXTRA_EXIT = "extra_exit";

    /**
     * Screen status values; "Empty" is the default and is not one of the three named states.
     */
    public static final String SCREEN_ON = "screenOn";
    public static final String SCREEN_OFF = "screenOff";
    public static final String SCREEN_PRESENT = "screenPresent";
    public static final String SCREEN_STATUS_DEFAULT = "Empty";

    /**
     * 9001 lies outside the range of the other request codes here (101 to 999), so its result
     * cannot be mistaken for theirs.
     */
    public static final int APP_UPDATE_REQUEST_CODE = 9001;

    public static final String REQUEST_JOIN_MEETING = "REQUEST_JOIN_MEETING";

    public static final String REQUEST_MEDIA_SHARING = "REQUEST_MEDIA_SHARING";
    public static final String MISSED_CALL = "MISSED_CALL";
    public static final String NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String RESTAPI_ERROR_NOT_FOUND = "NOT_FOUND";

    /**
     * Fixed at false; as a static final boolean it cannot be changed at run time.
     */
    public static final boolean isWebSourceInLocal = false;

    /**
     * URL_HOME ends with the fragment "#/Home", which matches the route name WEB_ROUTE_HOME.
     */
    public static final String WEB_ROUTE_HOME = "Home";
    public static final String WEB_ROUTE_INCALL = "Incall";

    public static final String WEB_ROUTE_INSCREENSHARE = "InScreenShare";
}
