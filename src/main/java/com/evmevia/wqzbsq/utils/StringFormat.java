/*
 * Fills {0}, {1} placeholders through MessageFormat.
 */
package com.evmevia.wqzbsq.utils;

import java.text.MessageFormat;

/**
 * 字串格式化：资源字串用 {0} {1} 形式的占位符（如 used_times）
 */
public class StringFormat {

    public static String format(String fmt, Object... args) {
        // With no args, fmt comes back raw. A doubled quote such as "it''s" stays doubled, while
        // MessageFormat would turn it into one quote.
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        return MessageFormat.format(fmt, args);
    }
}
