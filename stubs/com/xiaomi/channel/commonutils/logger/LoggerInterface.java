/* Stand-in for the Xiaomi push SDK's LoggerInterface, which no registry serves: the logger an app
 * hands to Logger.setLogger; the stand-in's push client logs through it. */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
