/*
 * Process-wide singleton wrapping MiPushClient. startPushService stores the given activity and
 * then registers. Registration checks the manifest, registers with the service only in the app's
 * main process, routes SDK logging to Log.d, and applies an alias read from the "pushtopic"
 * application meta-data. Every other method passes the stored activity to the matching
 * MiPushClient call, so startPushService must run first.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.evmevia.wqzbsq.utils.AndroidInfoUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * 消息推送服务工具
 */
public class MSGPushUtil {

    private static final String TAG = "MSGPushUtil";

    /* 注册的推送服务 appId、appKey、appTag */
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    public static final String APP_TAG = "com.evmevia.zgbq";

    /**
     * Context for all later calls; set by startPushService and kept for the singleton's lifetime.
     */
    private Activity activity_instance = null; //发起者
    private static MSGPushUtil instance = null;

    private MSGPushUtil() {
    }

    // 仅在主进程中注册推送
    private boolean shouldInit() {
        // Matches the current pid and the package name against the running processes. A secondary
        // process of the app has a different process name, so it gets false.
        ActivityManager am = ((ActivityManager) activity_instance.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = activity_instance.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private boolean registerPushService(Activity activity, String appID, String appKey) {
        // A manifest check failure returns false before registration, logger setup and alias are
        // attempted.
        try {
            MiPushClient.checkManifest(activity);
        } catch (Exception e) {
            return false;
        }
        if (shouldInit()) {
            MiPushClient.registerPush(activity, appID, appKey);
        }
        // The logger and the default alias are set even when shouldInit returned false.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        Logger.setLogger(activity, newLogger);
        setDefaultTopic(activity);
        return true;
    }

    public void setDefaultTopic() {
        setDefaultTopic(activity_instance);
    }

    public void setDefaultTopic(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // Any exception, including the package manager not finding the component, is printed
            // and no alias is set. The meta-data value is applied as an alias, not as a topic
            // subscription.
            pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            String topic = AndroidInfoUtils.getApplicationMetaData(activity, "pushtopic");
            System.out.println("name:" + topic);
            MiPushClient.setAlias(activity, topic, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first call and then shared, so the receiver's later getInstance calls see the
     * activity stored by startPushService.
     */
    public static MSGPushUtil getInstance() {
        if (instance == null)
            instance = new MSGPushUtil();
        return instance;
    }

    public boolean startPushService(Activity activity, String appID, String appKey) {
        activity_instance = activity;
        return registerPushService(activity, appID, appKey);
    }

    public void stopPushService() {
        MiPushClient.unregisterPush(activity_instance);
    }

    public void setAlias(String alias) {
        MiPushClient.setAlias(activity_instance, alias, null);
    }

    public void unsetAlias(String alias) {
        MiPushClient.unsetAlias(activity_instance, alias, null);
    }

    public List<String> getAllAlias() {
        return MiPushClient.getAllAlias(activity_instance);
    }

    public void setUserAccount(String userAccount) {
        MiPushClient.setUserAccount(activity_instance, userAccount, null);
    }

    public void unsetUserAccount(String userAccount) {
        MiPushClient.unsetUserAccount(activity_instance, userAccount, null);
    }

    public void setTopic(String topic) {
        MiPushClient.subscribe(activity_instance, topic, null);
    }

    public void unsetTopic(String topic) {
        MiPushClient.unsubscribe(activity_instance, topic, null);
    }

    public List<String> getAllTopic() {
        return MiPushClient.getAllTopic(activity_instance);
    }

    /**
     * Hours and minutes are forwarded unchanged to MiPushClient.
     */
    public void setAcceptTime(int startHour, int startMin, int endHour, int endMin) {
        MiPushClient.setAcceptTime(activity_instance, startHour, startMin, endHour, endMin, null);
    }

    public void pausePushService() {
        MiPushClient.pausePush(activity_instance, null);
    }

    public void resumePushService() {
        MiPushClient.resumePush(activity_instance, null);
    }

    public String getRegId() {
        return MiPushClient.getRegId(activity_instance);
    }
}
