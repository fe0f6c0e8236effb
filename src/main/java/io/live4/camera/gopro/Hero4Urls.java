/*
 * Builds the HTTP request URLs for the camera's gpControl interface: fixed URLs as constants, and
 * methods that take ids or service paths from a GpControlJs description or format values into the
 * query. Status and the control description are fetched on port 8080, while most commands go to
 * the default port.
 */
package io.live4.camera.gopro;

import java.util.Calendar;

public class Hero4Urls {
    public final static String StartRecord = "http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/shutter?p=01";
    public final static String StopRecord = "http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/shutter?p=00";
    public final static String GetStatus = "http://" + BacPacUrls.cameraAddress + ":8080/gp/gpControl/status";
    public final static String Sleep = "http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/system/sleep";
    public final static String GetGpControl = "http://" + BacPacUrls.cameraAddress + ":8080/gp/gpControl";

    public static String getRestartPreviewUrl(final GpControlJs gpControl) {
        String url;
        // Prefers the v2 live-stream service, addressed on port 8080; otherwise uses the
        // description's plain start path on the default port. A leading slash is stripped so that
        // a path like /a/b joins as host/a/b and not host//a/b.
        if (gpControl.services.live_stream_start_v2 != null) {
            url = "http://" + BacPacUrls.cameraAddress + ":8080/" + gpControl.services.live_stream_start_v2.url.replaceFirst("^/", "");
        } else {
            url = "http://" + BacPacUrls.cameraAddress + "/" + gpControl.getLiveStreamStart().replaceFirst("^/", "");
        }
        return url;
    }

    public static String getStopPreviewUrl(final GpControlJs gpControl) {
        String url;
        if (gpControl.services.live_stream_stop_v2 != null) {
            url = "http://" + BacPacUrls.cameraAddress + ":8080/" + gpControl.services.live_stream_stop_v2.url.replaceFirst("^/", "");
        } else {
            url = "http://" + BacPacUrls.cameraAddress + "/" + gpControl.getLiveStreamStop().replaceFirst("^/", "");
        }
        return url;
    }

    /**
     * Each field is written as a literal percent sign plus two lowercase hex digits, with the year
     * as an offset from 2000 and the month shifted from Calendar's zero-based index, so December
     * becomes %0c. The fields come from the default time zone used by Calendar.getInstance.
     */
    public static String setTime(long currentTimeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeMillis);
        return String.format("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/setup/date_time?p="
                        + "%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x",
                cal.get(Calendar.YEAR) - 2000, // Year is in form 20xx
                cal.get(Calendar.MONTH) + 1,   // 0-indexed month
                cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    public static String setModeUrl(int value) {
        // The mode value is written in hex, so 10 becomes 0a, whereas the setting URLs below write
        // their values in decimal.
        return String.format("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/mode?p=%02x", value);
    }

    public static String disableProtune(final GpControlJs gpc) {
        // Sends the value 00 to the setting whose id the description gives for protune.
        return String.format("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/setting/%d/00", gpc.getProtuneId());
    }

    public static String setFpsUrl(final GpControlJs gpc, int value) {
        return String.format("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/setting/%d/%d", gpc.getVideoFpsId(), value);
    }

    public static String setVideoResUrl(final GpControlJs gpc, int value) {
        return String.format("http://" + BacPacUrls.cameraAddress + "/gp/gpControl/setting/%d/%d", gpc.getVideoResolutionId(), value);
    }

    public static String deleteAllFiles() {
        return "http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/storage/delete/all";
    }

    public static String deleteLastFile() {
        return "http://" + BacPacUrls.cameraAddress + "/gp/gpControl/command/storage/delete/last";
    }
}
