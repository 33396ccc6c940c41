/* Stand-in for the Xiaomi push SDK's PushMessageReceiver, which no registry serves: the receiver an
 * app extends. onReceive hands what the push client (MiPushClient) or a notification sends to the
 * matching callback; every callback does nothing here, so the app overrides the ones it wants.
 * The app's subclass must be in the manifest with an intent-filter for ACTION_RECEIVE_MESSAGE and
 * ACTION_MESSAGE_ARRIVED. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    /* 命令结果、透传消息、通知点击 */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    /* 通知到达 */
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    /* Serializable extra: a MiPushCommandMessage or a MiPushMessage */
    public static final String EXTRA_MESSAGE = "mipush_message";
    /* for a MiPushMessage under ACTION_RECEIVE_MESSAGE: one of the three kinds below */
    public static final String EXTRA_MESSAGE_KIND = "mipush_message_kind";
    public static final String KIND_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String KIND_PASS_THROUGH = "pass_through";
    public static final String KIND_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Serializable payload = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_MESSAGE_ARRIVED.equals(action) && payload instanceof MiPushMessage) {
            onNotificationMessageArrived(context, (MiPushMessage) payload);
        } else if (ACTION_RECEIVE_MESSAGE.equals(action) && payload instanceof MiPushCommandMessage) {
            MiPushCommandMessage message = (MiPushCommandMessage) payload;
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        } else if (ACTION_RECEIVE_MESSAGE.equals(action) && payload instanceof MiPushMessage) {
            MiPushMessage message = (MiPushMessage) payload;
            String kind = intent.getStringExtra(EXTRA_MESSAGE_KIND);
            if (KIND_NOTIFICATION_CLICKED.equals(kind)) {
                onNotificationMessageClicked(context, message);
            } else if (KIND_PASS_THROUGH.equals(kind)) {
                onReceivePassThroughMessage(context, message);
            } else {
                onReceiveMessage(context, message);
            }
        } else {
            Logger.log("PushMessageReceiver: ignored " + intent);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
