/* Stand-in for the Xiaomi push SDK's MiPushMessage, which no registry serves: a pushed message
 * (notification or pass-through) as the app's PushMessageReceiver gets it. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "content=" + content;
    }
}
