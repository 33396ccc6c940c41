/* Stand-in for the Xiaomi push SDK's MiPushClient, which no registry serves: there is no push
 * service on this machine, so this client keeps each app's push state itself (reg id, aliases,
 * topics, accounts, accept time, paused) and answers every command the way the service does, by an
 * explicit broadcast (PushMessageReceiver.ACTION_RECEIVE_MESSAGE, the MiPushCommandMessage as the
 * EXTRA_MESSAGE extra) to the app's own PushMessageReceiver found in its manifest. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class MiPushClient {
    static final String COMMAND_REGISTER = "register";
    static final String COMMAND_UNREGISTER = "unregister";
    static final String COMMAND_SET_ALIAS = "set-alias";
    static final String COMMAND_UNSET_ALIAS = "unset-alias";
    static final String COMMAND_SET_ACCOUNT = "set-account";
    static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic"; // 拼写同应用的接收器
    static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    static final long RESULT_OK = 0;
    static final long ERROR_INVALID_ARGUMENT = 1;
    static final long ERROR_NOT_REGISTERED = 2;

    /* 每个应用（按包名）的推送状态 */
    private static final class AppState {
        String appId;
        String appKey;
        String regId;
        final LinkedHashSet<String> aliases = new LinkedHashSet<String>();
        final LinkedHashSet<String> topics = new LinkedHashSet<String>();
        final LinkedHashSet<String> accounts = new LinkedHashSet<String>();
        String acceptStart = "00:00";
        String acceptEnd = "23:59";
        boolean paused;
    }

    /**
     * Push state lives only in this static map, keyed by package name, so every reg id, alias,
     * topic and accept time is lost when the process ends. The SDK, by contrast, keeps the
     * registration on the device, so getRegId still answers after a restart.
     */
    private static final Map<String, AppState> states = new HashMap<String, AppState>();

    private MiPushClient() {
    }

    /**
     * Throws IllegalStateException unless the manifest has a receiver extending PushMessageReceiver
     * and the &lt;package&gt;.permission.MIPUSH_RECEIVE permission (declared or used).
     */
    public static void checkManifest(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        String pkg = context.getPackageName();
        PackageInfo info = packageInfo(context, PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
        if (findReceiver(context, info) == null) {
            throw new IllegalStateException("no receiver extending " + PushMessageReceiver.class.getName()
                    + " in the manifest of " + pkg);
        }
        String permission = pkg + ".permission.MIPUSH_RECEIVE";
        boolean found = false;
        if (info.permissions != null) {
            for (PermissionInfo p : info.permissions) {
                found |= permission.equals(p.name);
            }
        }
        if (info.requestedPermissions != null) {
            found |= Arrays.asList(info.requestedPermissions).contains(permission);
        }
        if (!found) {
            throw new IllegalStateException("permission " + permission + " missing from the manifest of " + pkg);
        }
    }

    public static synchronized void registerPush(Context context, String appID, String appKey) {
        if (context == null) {
            Logger.log("registerPush: context is null");
            return;
        }
        if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appKey)) {
            deliver(context, COMMAND_REGISTER, ERROR_INVALID_ARGUMENT, "appId or appKey is empty");
            return;
        }
        AppState s = state(context);
        if (s.regId == null || !appID.equals(s.appId) || !appKey.equals(s.appKey)) {
            // The reg id is made locally from a random UUID plus the current time in hex, with no
            // network call, whereas the SDK gets its reg id from Xiaomi's push servers. The old id
            // is kept only when one exists and the same app id and key are given again.
            s.regId = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.currentTimeMillis());
        }
        s.appId = appID;
        s.appKey = appKey;
        s.paused = false;
        deliver(context, COMMAND_REGISTER, RESULT_OK, null, s.regId);
    }

    public static synchronized void unregisterPush(Context context) {
        AppState s = registered(context, COMMAND_UNREGISTER);
        if (s == null) {
            return;
        }
        states.remove(context.getPackageName());
        deliver(context, COMMAND_UNREGISTER, RESULT_OK, null);
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        change(context, COMMAND_SET_ALIAS, alias, true, s -> s.aliases);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        change(context, COMMAND_UNSET_ALIAS, alias, false, s -> s.aliases);
    }

    public static synchronized void setUserAccount(Context context, String userAccount, String category) {
        change(context, COMMAND_SET_ACCOUNT, userAccount, true, s -> s.accounts);
    }

    public static synchronized void unsetUserAccount(Context context, String userAccount, String category) {
        change(context, COMMAND_UNSET_ACCOUNT, userAccount, false, s -> s.accounts);
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        change(context, COMMAND_SUBSCRIBE_TOPIC, topic, true, s -> s.topics);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        change(context, COMMAND_UNSUBSCRIBE_TOPIC, topic, false, s -> s.topics);
    }

    public static synchronized void setAcceptTime(Context context, int startHour, int startMin,
                                                  int endHour, int endMin, String category) {
        AppState s = registered(context, COMMAND_SET_ACCEPT_TIME);
        if (s == null) {
            return;
        }
        if (!validTime(startHour, startMin) || !validTime(endHour, endMin)) {
            deliver(context, COMMAND_SET_ACCEPT_TIME, ERROR_INVALID_ARGUMENT, "invalid accept time");
            return;
        }
        s.acceptStart = time(startHour, startMin);
        s.acceptEnd = time(endHour, endMin);
        deliver(context, COMMAND_SET_ACCEPT_TIME, RESULT_OK, null, s.acceptStart, s.acceptEnd);
    }

    /* 暂停：接收时段为空 */
    public static synchronized void pausePush(Context context, String category) {
        AppState s = registered(context, COMMAND_SET_ACCEPT_TIME);
        if (s != null) {
            s.paused = true;
            deliver(context, COMMAND_SET_ACCEPT_TIME, RESULT_OK, null, "00:00", "00:00");
        }
    }

    /* 恢复：回到设置的接收时段 */
    public static synchronized void resumePush(Context context, String category) {
        AppState s = registered(context, COMMAND_SET_ACCEPT_TIME);
        if (s != null) {
            s.paused = false;
            deliver(context, COMMAND_SET_ACCEPT_TIME, RESULT_OK, null, s.acceptStart, s.acceptEnd);
        }
    }

    public static synchronized List<String> getAllAlias(Context context) {
        return context == null ? new ArrayList<String>() : new ArrayList<String>(state(context).aliases);
    }

    public static synchronized List<String> getAllTopic(Context context) {
        return context == null ? new ArrayList<String>() : new ArrayList<String>(state(context).topics);
    }

    public static synchronized String getRegId(Context context) {
        return context == null ? null : state(context).regId;
    }

    private static AppState state(Context context) {
        AppState s = states.get(context.getPackageName());
        if (s == null) {
            s = new AppState();
            states.put(context.getPackageName(), s);
        }
        return s;
    }

    /* 命令的前提：有 context、参数（若有）非空、已注册；否则送回失败结果并返回 null */
    private static AppState registered(Context context, String command, String... value) {
        if (context == null) {
            Logger.log(command + ": context is null");
            return null;
        }
        if (value.length > 0 && TextUtils.isEmpty(value[0])) {
            deliver(context, command, ERROR_INVALID_ARGUMENT, "empty argument", value);
            return null;
        }
        AppState s = state(context);
        if (s.regId == null) {
            deliver(context, command, ERROR_NOT_REGISTERED, "not registered", value);
            return null;
        }
        return s;
    }

    /* alias、account、topic 的增删：已注册才改，并送回结果 */
    private static void change(Context context, String command, String value, boolean add,
                               Function<AppState, Set<String>> set) {
        AppState s = registered(context, command, value);
        if (s != null) {
            if (add) {
                set.apply(s).add(value);
            } else {
                set.apply(s).remove(value);
            }
            deliver(context, command, RESULT_OK, null, value);
        }
    }

    private static boolean validTime(int hour, int min) {
        return hour >= 0 && hour < 24 && min >= 0 && min < 60;
    }

    private static String time(int hour, int min) {
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("package " + context.getPackageName() + " not found", e);
        }
    }

    private static String findReceiver(Context context, PackageInfo info) {
        if (info.receivers == null) {
            return null;
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                Class<?> c = Class.forName(receiver.name, false, context.getClassLoader());
                if (PushMessageReceiver.class.isAssignableFrom(c)) {
                    return receiver.name;
                }
            } catch (ClassNotFoundException e) {
                // 清单里写了但类不存在：跳过
            }
        }
        return null;
    }

    /* 像推送服务一样，把命令结果发给应用清单里的 PushMessageReceiver */
    private static void deliver(Context context, String command, long resultCode, String reason, String... arguments) {
        List<String> args = new ArrayList<String>();
        for (String a : arguments) {
            if (a != null) {
                args.add(a);
            }
        }
        MiPushCommandMessage message = new MiPushCommandMessage(command, args, resultCode, reason);
        Logger.log("command result: " + message);
        String receiver;
        try {
            receiver = findReceiver(context, packageInfo(context, PackageManager.GET_RECEIVERS));
        } catch (IllegalStateException e) {
            Logger.log("no receiver for " + command, e);
            return;
        }
        if (receiver == null) {
            Logger.log("no PushMessageReceiver in the manifest; " + command + " result dropped");
            return;
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setClassName(context.getPackageName(), receiver);
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
