package io.live4.api3;

/**
 * Paths on the Live4 server the JavaScript host was loaded from; ids go in as given.
 */
public class Api3CalendarUrls {

    public static String getUrl(String id) {
        return "/api/3/calendar/object/" + id;
    }

    public static String listUrl(String orgId) {
        return "/api/3/calendar/list/" + orgId;
    }

    public static String createUrl() {
        return "/api/3/calendar/create";
    }
}
