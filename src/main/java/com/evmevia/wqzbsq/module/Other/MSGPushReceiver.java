/*
 * Receives push SDK callbacks. onCommandResult reads the command name, its first two arguments and
 * the reason, then dispatches to one handler per command type. Each handler logs success when
 * result_code is 0 and an error otherwise; registerResultHandler additionally asks MSGPushUtil to
 * apply the default alias on success. A notification arrival is re-broadcast inside the app as
 * Receive_Msg. A notification click starts the activity whose action comes from a string resource,
 * passing the message content under MSG_CONTENT. The remaining callbacks only call the superclass
 * and log.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmevia.wqzbsq.manager.UIHelper;
import com.evmevia.zgbq.R;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息推送广播接收器
 */
public class MSGPushReceiver extends PushMessageReceiver {
    private static final String TAG = "MSGPushReceiver";

    /**
     * Extra key under which onNotificationMessageClicked passes the message content.
     */
    public static final String MSG_CONTENT = "msg_content";
    /**
     * Action broadcast through UIHelper.sendBroadcast each time a notification arrives.
     */
    public static final String Receive_Msg = "Main_Const_Receive_Msg";

    public void registerResultHandler(String regid,
                                      long result_code,
                                      String reason) {
        if (result_code == 0) {
            Log.i(TAG, "register mipush success, regid: " + regid);
            // Works on the activity last passed to MSGPushUtil.startPushService, which the
            // singleton keeps.
            MSGPushUtil.getInstance().setDefaultTopic();
        } else {
            Log.e(TAG, "register mipush failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void setTopicResultHandler(String topic,
                                      long result_code,
                                      String reason) {
        if (result_code == 0) {
            Log.i(TAG, "set topic " + topic + " success.");
        } else {
            Log.e(TAG, "set topic " + topic + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void unsetTopicResultHandler(String topic,
                                        long result_code,
                                        String reason) {
        if (result_code == 0) {
            Log.i(TAG, "unset topic " + topic + " success.");
        } else {
            Log.e(TAG, "unset topic " + topic + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void setAliasResultHandler(String alias,
                                      long result_code,
                                      String reason) {
        if (result_code == 0) {
            Log.i(TAG, "set alias " + alias + " success.");
        } else {
            Log.e(TAG, "set alias " + alias + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void unsetAliasResultHandler(String alias,
                                        long result_code,
                                        String reason) {
        if (result_code == 0) {
            Log.i(TAG, "unset alias " + alias + " success.");
        } else {
            Log.e(TAG, "unset alias " + alias + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void setAccountResultHandler(String account,
                                        long result_code,
                                        String reason) {
        if (result_code == 0) {
            Log.i(TAG, "set account " + account + " success.");
        } else {
            Log.e(TAG, "set account " + account + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    public void unsetAccountResultHandler(String account,
                                          long result_code,
                                          String reason) {
        if (result_code == 0) {
            Log.i(TAG, "unset account " + account + " success.");
        } else {
            Log.e(TAG, "unset account " + account + " failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    /**
     * Start and end times arrive as the command's first and second arguments and are only logged.
     */
    public void setAcceptTimeResultHandler(String start_time,
                                           String end_time,
                                           long result_code,
                                           String reason) {
        if (result_code == 0) {
            Log.i(TAG, "set accept time success, start time: " + start_time + ", end time: " + end_time);
        } else {
            Log.e(TAG, "set accept time failed, error code: " + result_code + ", reason: " + reason);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists fall back to empty strings, so handlers never get null.
        // For example, "register" with arguments [regid] gives cmd_arg1 = regid and cmd_arg2 = "".
        String cmd_arg1 = (arguments != null && arguments.size() > 0 ? arguments.get(0) : "");
        String cmd_arg2 = (arguments != null && arguments.size() > 1 ? arguments.get(1) : "");
        String reason = message.getReason() == null ? "" : message.getReason();

        // A command matching none of these names is only passed to the superclass.
        if ("register".equals(command)) {
            registerResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("subscribe-topic".equals(command)) {
            setTopicResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("unsubscibe-topic".equals(command)) {
            unsetTopicResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("set-alias".equals(command)) {
            setAliasResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("unset-alias".equals(command)) {
            unsetAliasResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("set-account".equals(command)) {
            setAccountResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("unset-account".equals(command)) {
            unsetAccountResultHandler(cmd_arg1, message.getResultCode(), reason);
        } else if ("accept-time".equals(command)) {
            setAcceptTimeResultHandler(cmd_arg1, cmd_arg2, message.getResultCode(), reason);
        }
        // The superclass is still called after the local handler for every command.
        super.onCommandResult(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage msg) {
        super.onNotificationMessageArrived(context, msg);
        Log.i(TAG, "onNotificationMessageArrived");
        UIHelper.sendBroadcast(context, Receive_Msg);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage msg) {
        super.onNotificationMessageClicked(context, msg);
        Log.i(TAG, "onNotificationMessageClicked");
        // The target is found by the action name stored in the msgpush_clicked_action resource.
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
        // Context, not from an activity.
        Intent i = new Intent(context.getResources().getString(R.string.msgpush_clicked_action));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String msgContent = msg.getContent();
        // The extra is added only for non-empty content, so the opened screen must handle its
        // absence.
        if (!StringUtils.isEmpty(msgContent)) {
            i.putExtra(MSG_CONTENT, msgContent);
        }
        context.startActivity(i);
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage msg) {
        super.onReceiveMessage(context, msg);
        Log.i(TAG, "onReceiveMessage");
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage msg) {
        super.onReceivePassThroughMessage(context, msg);
        Log.i(TAG, "onReceivePassThroughMessage");
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage msg) {
        super.onReceiveRegisterResult(context, msg);
        Log.i(TAG, "onReceiveRegisterResult");
    }
}
