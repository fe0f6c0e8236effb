/*
 * Holds the camera's control description, deserialized from JSON by Gson, and indexes it for
 * lookups. fromJson deserializes the JSON and then calls init. init maps status fields to ids,
 * mode settings to Setting objects and commands to URLs, and builds FPS and resolution name arrays
 * indexed by option value. The getters then return ids, settings or setting-change URLs. init
 * needs status, modes, commands and the video/fps and video/resolution settings to be present,
 * otherwise it throws NullPointerException.
 */
package io.live4.camera.gopro;

import com.google.gson.Gson;
import com.vg.util.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpControlJs {

    private static final Logger log = LoggerFactory.getLogger(GpControlJs.class);

    /**
     * Gson fills the public fields by reflection, so field names must match the JSON keys exactly.
     */
    public GpControlInfo info;

    public Status status;

    public Services services;

    public Mode[] modes;
    public Command[] commands;
    public double version;
    /**
     * Keys join group and field name with an underscore; e.g. group storage and field
     * num_total_videos give storage_num_total_videos, the key getNumVideosId looks up.
     */
    private final Map<String, Integer> statusIds = new LinkedHashMap<>();
    /**
     * Keys join mode and setting path segments with a slash, e.g. video/fps.
     */
    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private final Map<String, String> commandUrls = new LinkedHashMap<>();
    /**
     * Display names indexed by option value; values with no option leave null slots.
     */
    private String[] FPS;

    void init() {
        for (Group group : status.groups) {
            for (Field f : group.fields) {
                statusIds.put(group.group + "_" + f.name, f.id);
            }
        }
        for (Mode mode : modes) {
            for (Setting setting : mode.settings) {
                String key = mode.path_segment + "/" + setting.path_segment;
                settings.put(key, setting);
            }
        }
        for (Command command : commands) {
            commandUrls.put(command.key, command.url);
        }
        // The array starts at 16 entries and grows to value+1 when an option value does not fit,
        // e.g. value 20 gives length 21.
        FPS = new String[16];
        Option[] fpsOptions = settings.get("video/fps").options;
        for (Option o : fpsOptions) {
            if (o.value >= FPS.length) FPS = Arrays.copyOf(FPS, o.value + 1);
            FPS[o.value] = o.display_name;
        }

        RES = new String[16];
        Option[] resolutionOptions = settings.get("video/resolution").options;
        for (Option o : resolutionOptions) {
            if (o.value >= RES.length) RES = Arrays.copyOf(RES, o.value + 1);
            RES[o.value] = o.display_name;
        }

    }

    public String[] getFPSNames() {
        return FPS;
    }

    public String[] getResolutionNames() {
        return RES;
    }

    private String[] RES;

    public static GpControlJs fromJson(Gson gson, String s) {
        GpControlJs gpControlJs = gson.fromJson(s, GpControlJs.class);
        gpControlJs.init();
        return gpControlJs;
    }

    /**
     * Any exception, such as services or live_stream_start being absent, gives null instead of a
     * URL.
     */
    public String getLiveStreamStart() {
        try {
            return services.live_stream_start.url;
        } catch (Exception e) {
        }
        return null;
    }

    public String getLiveStreamStop() {
        try {
            return services.live_stream_stop.url;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * -1 is passed as the fallback for when the status key was not found in the JSON.
     */
    public int getNumVideosId() {
        return Utils.toInt(statusIds.get("storage_num_total_videos"), -1);
    }

    public int getEncodingActiveId() {
        return Utils.toInt(statusIds.get("system_encoding_active"), -1);
    }

    public int getVideoProgressCounterId() {
        return Utils.toInt(statusIds.get("video_video_progress_counter"), -1);
    }

    public int getVideoResolutionId() {
        return id(settings.get("video/resolution"));
    }

    /**
     * A missing setting gives -1, matching the status-id getters.
     */
    private int id(Setting setting) {
        return setting != null ? setting.id : -1;
    }

    public int getVideoFpsId() {
        return id(settings.get("video/fps"));
    }

    public int getProtuneId() {
        return id(settings.get("video/protune"));
    }

    public int getSecondaryStreamSizeId() {
        return id(settings.get("setup/stream_window_size"));
    }

    public int getSdCardId() {
        return Utils.toInt(statusIds.get("storage_sd_status"), -1);
    }

    /**
     * Looks up the same setting key as getSecondaryStreamSizeId.
     */
    public int getSecondaryStreamWindowSizeId() {
        return id(settings.get("setup/stream_window_size"));
    }

    public Setting getVideoFormatSetting() {
        return settings.get("setup/video_format");
    }


    public Setting getVideoResolutionSetting() {
        return settings.get("video/resolution");
    }

    public Setting getVideoFPSSetting() {
        return settings.get("video/fps");
    }

    public Setting getStreamBitRateSetting() {
        return settings.get("setup/stream_bit_rate");
    }

    public Setting getStreamWindowSizeSetting() {
        return settings.get("setup/stream_window_size");
    }

    /**
     * These URL builders dereference the Setting directly, so a missing setting throws
     * NullPointerException instead of returning null.
     */
    public String getSetVideoFormatUrl(int ntscPal) {
        return getSettingUrl(getVideoFormatSetting().id, ntscPal);
    }

    public String getSetVideoResolutionUrl(int fmt) {
        return getSettingUrl(getVideoResolutionSetting().id, fmt);
    }

    public String getSetVideoFPSUrl(int fmt) {
        return getSettingUrl(getVideoFPSSetting().id, fmt);
    }

    public String getSetStreamBitRateUrl(int fmt) {
        return getSettingUrl(getStreamBitRateSetting().id, fmt);
    }

    public String getSetStreamWindowSizeUrl(int fmt) {
        return getSettingUrl(getStreamWindowSizeSetting().id, fmt);
    }

    private String getSettingUrl(int settingId, int num) {
        return "http://" + BacPacUrls.cameraAddress + ":8080/gp/gpControl/setting/" + settingId + "/" + num;
    }

    int getStatusId(String s) {
        return Utils.toInt(statusIds.get(s), -1);
    }

    Setting getSetting(String key) {
        return settings.get(key);
    }

    public static class Command {
        String url;
        String key;
        String display_name;
        String widget_type;
    }

    public static class Services {
        public Service live_stream_stop_v2;
        public Service media_list;
        public Service fw_update;
        public Service live_stream_stop;
        public Service media_metadata;
        public Service live_stream_start_v2;
        public Service platform_auth;
        public Service live_stream_start;
    }

    public static class Service {
        public int version;
        public String description;
        public String url;
    }

    public static class Mode {
        public Setting[] settings;
        public String path_segment;
        public String display_name;
        public int value;
    }

    public static class Setting {
        public Option[] options;
        public String display_name;
        public String path_segment;
        public int id;

        /**
         * Linear search that returns the first option whose display name equals value, or null if
         * none does; value must not be null because equals is called on it.
         */
        public Option getOptionByDisplayName(String value) {
            for (Option o : Utils.list(options)) {
                if (value.equals(o.display_name)) {
                    return o;
                }
            }
            return null;
        }
    }

    public static class Option {
        public String display_name;
        public int value;
    }

    public static class Status {
        Group[] groups;

    }

    public static class Group {
        Field[] fields;
        String group;
    }

    public static class Field {
        int id;
        String[] levels;
        String name;
    }


}
