/*
 * Builds the screen into the given activity in its constructor and wires three buttons. Answer and
 * decline-with-video-message both start SEPViewerActivity with the call's extras plus a click
 * action. Plain decline instead broadcasts to IncomingCallRejectReceiver. The video-message choice
 * first closes the notification and its worker, using the notification id and work id carried in
 * the same extras.
 */
package com.samsung.connectime.app.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.connectime.R;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.broadcast.IncomingCallRejectReceiver;
import com.samsung.connectime.app.utils.CallUtils;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Values;

import java.util.UUID;

/**
 * The incoming-call screen: caller name and avatar, and the same choices as the call notification
 * (answer, decline), plus decline with a video message for callers in the contacts. Each choice
 * closes the screen.
 */
public class IncomingCallView {
    private static final String TAG = IncomingCallView.class.getSimpleName();
    private final Activity mActivity;
    /**
     * The call's extras. They are forwarded whole to the viewer or to the reject receiver, so both
     * get the same caller and notification data.
     */
    private final Bundle mData;

    public IncomingCallView(Activity activity, Bundle data, int layout) {
        mActivity = activity;
        mData = data;
        activity.setContentView(layout);

        // A missing avatar extra reads as empty.
        String callerAvatar = data.getString(activity.getString(R.string.incoming_call_extra_name_caller_avatar), "");
        // The extra only signals that an avatar exists; the image itself comes from
        // Values.curBitmap. The literal string null counts as no avatar, and a null curBitmap also
        // falls back to the default thumbnail.
        Bitmap avatar = ("null".equals(callerAvatar) || callerAvatar.isEmpty()) ? null : Values.curBitmap;
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.account_profile_thumb_5);
        }
        ((ImageView) activity.findViewById(R.id.incoming_call_avatar)).setImageBitmap(avatar);
        ((TextView) activity.findViewById(R.id.incoming_call_caller_name))
                .setText(data.getString(activity.getString(R.string.incoming_call_extra_name_caller_name)));

        View sendVideoMessage = activity.findViewById(R.id.incoming_call_send_video_message);
        // Hidden when STR_IS_STRANGE_CALL is true. A missing flag reads false, so the button
        // shows.
        sendVideoMessage.setVisibility(data.getBoolean(Constant.STR_IS_STRANGE_CALL) ? View.GONE : View.VISIBLE);
        sendVideoMessage.setOnClickListener(v -> declineAndSendVideoLetter());
        activity.findViewById(R.id.incoming_call_answer).setOnClickListener(v -> openViewer(Constant.STR_ACCEPT));
        activity.findViewById(R.id.incoming_call_decline).setOnClickListener(v -> decline());
    }

    private void openViewer(String clickAction) {
        Log.i(TAG, "openViewer: " + clickAction);
        Intent intent = new Intent(mActivity, SEPViewerActivity.class);
        intent.putExtras(mData);
        intent.putExtra(Constant.STR_CLICK_ACTION, clickAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
        // Finishing after starting the viewer keeps this ringing screen from staying in the back
        // stack.
        mActivity.finish();
    }

    private void decline() {
        Log.i(TAG, "decline: ");
        Intent intent = new Intent(mActivity, IncomingCallRejectReceiver.class);
        intent.setAction(mActivity.getString(R.string.incoming_call_action_reject));
        // The explicit class already targets the receiver, and the package limits the broadcast to
        // this app.
        intent.setPackage(mActivity.getPackageName());
        intent.putExtras(mData);
        intent.putExtra(Constant.STR_CLICK_ACTION, Constant.STR_REJECT);
        mActivity.sendBroadcast(intent);
        mActivity.finish();
    }

    /**
     * The viewer replies and stops the ringtone for this choice but keeps the notification, so the
     * notification and its timeout work are closed here, as the reject receiver does for decline.
     */
    private void declineAndSendVideoLetter() {
        // A missing notification id reads as 0. The work id extra must hold a UUID for the cast to
        // succeed.
        CallUtils.closeNotificationAndWorker(mActivity,
                mData.getInt(mActivity.getString(R.string.incoming_call_extra_name_notify_Id)),
                (UUID) mData.getSerializable(mActivity.getString(R.string.incoming_call_extra_name_work_Id)));
        openViewer(Constant.STR_DECLINE_AND_SEND_VIDEO_LETTER);
    }
}
