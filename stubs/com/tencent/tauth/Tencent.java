/* Stand-in for the QQ open SDK's Tencent, which no registry serves. shareToQQ / shareToQzone start
 * the QQ app's share activity (package com.tencent.mobileqq, action "com.tencent.tauth.SHARE") for
 * request code 10104, with the caller's bundle as extras plus "appid" and "key_request"
 * ("shareToQQ" / "shareToQzone"), and keep the listener. handleResultData reads what QQ returns in
 * the result intent: "key_action" = "complete" (with "key_response", a JSON text), "cancel" or
 * "error" (with "key_error_code", "key_error_msg", "key_error_detail"), and calls the listener. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String ACTION_SHARE = "com.tencent.tauth.SHARE";
    private static final int REQUEST_SHARE = 10104;
    private static final int ERROR_NO_QQ = -6;
    private static final int ERROR_BAD_RESULT = -4;

    /* 最近一次分享的监听器，结果回来时没传监听器就用它 */
    private static IUiListener pendingListener;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQQ");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQzone");
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String request) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(QQ_PACKAGE);
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra("appid", appId);
        intent.putExtra("key_request", request);
        pendingListener = listener;
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            pendingListener = null;
            if (listener != null) {
                listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed", e.getMessage()));
            }
        }
    }

    /** Reads QQ's result from data and calls the listener (or the one kept by the share); false if there was none. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        IUiListener l = listener != null ? listener : pendingListener;
        pendingListener = null;
        if (l == null) {
            return false;
        }
        String action = data == null ? null : data.getStringExtra("key_action");
        if ("complete".equals(action)) {
            String response = data.getStringExtra("key_response");
            try {
                l.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                l.onError(new UiError(ERROR_BAD_RESULT, "bad response", response));
            }
        } else if ("cancel".equals(action)) {
            l.onCancel();
        } else if ("error".equals(action)) {
            l.onError(new UiError(data.getIntExtra("key_error_code", ERROR_BAD_RESULT),
                    data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
        } else {
            l.onError(new UiError(ERROR_BAD_RESULT, "no result from QQ", data == null ? null : String.valueOf(data.getExtras())));
        }
        return true;
    }
}
