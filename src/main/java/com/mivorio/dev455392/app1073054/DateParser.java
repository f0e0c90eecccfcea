/*
 * Tries each pattern in FORMATS in order with a strict SimpleDateFormat and returns the first date
 * that parses. The US locale lets English day and month names parse.
 */
package com.mivorio.dev455392.app1073054;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates of podcast feeds: RFC 822 (RSS pubDate), ISO 8601, or a bare year. */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"
    };

    /** The date, or null when the text is none of the known forms. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                // parse(String) may stop before the end of the text, so the order matters: a text
                // with year, month and day but no time fails the RFC forms and ISO, then matches
                // yyyy-MM-dd before yyyy could take only its year.
                return parser.parse(text.trim());
            } catch (ParseException | IllegalArgumentException ignored) {
                // IllegalArgumentException: a pattern letter this Android version lacks (X before API 24)
            }
        }
        return null;
    }
}
