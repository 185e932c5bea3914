package com.vallezo.maximo.notify.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ISO 8601 timestamps of the XML wire format, in the same pattern as
 * com.vallezo.push.serializers.DateAsISO8601Serializer, e.g. 2024-05-01T13:45:00+0200.
 */
public class ISO8601Formatter {

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO8601 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));

    public static String format(Date date) {
        return ISO8601.get().format(date);
    }

    /**
     * Throws ParseException when the start of the text does not match the pattern.
     */
    public static Date parse(String text) throws ParseException {
        return ISO8601.get().parse(text);
    }
}
