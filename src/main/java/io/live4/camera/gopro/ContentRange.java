package io.live4.camera.gopro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Content-Range header of a 206 reply: "bytes FIRST-LAST/TOTAL" (TOTAL may be "*").
 */
public class ContentRange {
    private static final Pattern pattern = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    private final long first;
    private final long last;

    private ContentRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    /**
     * Throws NullPointerException for null and IllegalArgumentException for any other form.
     */
    public static ContentRange parseContentRange(String header) {
        Matcher matcher = pattern.matcher(header.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("bad Content-Range " + header);
        }
        return new ContentRange(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)));
    }

    /** The last byte of the range (inclusive). */
    public long getEnd() {
        return last;
    }

    /**
     * Bytes in the range; both ends are inclusive, so "bytes 0-99/1000" counts 100.
     */
    public long getCount() {
        return last - first + 1;
    }
}
