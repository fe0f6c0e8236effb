/*
 * Wraps one status report from the camera: Gson decodes the JSON into two maps keyed by numeric
 * id, one for status fields and one for settings. Each getter asks the attached GpControlJs
 * description for the id of the field it needs, looks that id up and converts the value with
 * Utils.toInt. Raw codes for resolution and frame rate are mapped either to the shared
 * VideoResolution and FPS enums or, for display, to the option names listed in the description.
 * Equality and hashing use only the two maps.
 */
package io.live4.camera.gopro;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.vg.util.Utils;

import io.live4.camera.FPS;
import io.live4.camera.ICameraStatus;
import io.live4.camera.VideoResolution;

import java.util.LinkedHashMap;
import java.util.Map;

public class Hero4Status implements ICameraStatus {
    /**
     * Status values keyed by status id, held as Object because the JSON values are not all one
     * type, so every read goes through Utils.toInt or Utils.toLong.
     */
    Map<Integer, Object> status = new LinkedHashMap<>();
    /**
     * Current setting values keyed by setting id, filled by Gson from the same report.
     */
    Map<Integer, Integer> settings = new LinkedHashMap<>();
    /**
     * Transient, so Gson neither reads nor writes it. Every getter dereferences it, so instances
     * must come from statusFromJson or be given it by the constructor.
     */
    private transient GpControlJs gpc;

    Hero4Status(GpControlJs gpc) {
        this.gpc = gpc;
    }

    /**
     * Gson builds the object without this class's constructor, so the transient description is
     * attached afterwards; it must be set before any getter is called.
     */
    public static Hero4Status statusFromJson(Gson gson, String json, GpControlJs gpControl) {
        Hero4Status hero4Status = gson.fromJson(json, Hero4Status.class);
        hero4Status.gpc = gpControl;
        return hero4Status;
    }

    @Override
    public boolean hasLivePreview() {
        return Utils.toInt(status.get(gpc.getStatusId("stream_enable"))) != 0;

    }

    @Override
    public int getVideos() {
        return Utils.toInt(status.get(gpc.getNumVideosId()));
    }

    @Override
    public boolean isRecording() {
        int id = gpc.getEncodingActiveId();
        return Utils.toInt(status.get(id)) != 0;
    }

    @Override
    public int getSeconds() {
        return Utils.toInt(status.get(gpc.getVideoProgressCounterId()));
    }

    /**
     * Raw resolution code from the settings map, shared by the enum mapping and the display-name
     * lookup so both read the same value.
     */
    private int getResolution() {
        return Utils.toInt(settings.get(gpc.getVideoResolutionId()));
    }

    @Override
    public VideoResolution getVideoResolution() {
        return resolution(getResolution());
    }

    /**
     * Codes without a case, such as 3 or anything above 13, fall to Undefined; for example a code
     * of 9 yields VideoResolution1080.
     */
    private VideoResolution resolution(int res) {
        switch (res) {
            case 1:
                return VideoResolution.VideoResolution4K;
            case 2:
                return VideoResolution.VideoResolution4KCinema;
            case 4:
                return VideoResolution.VideoResolution2K7;
            case 5:
                return VideoResolution.VideoResolution2K7Cinema;
            case 6:
                return VideoResolution.VideoResolution2K74x3;
            case 7:
                return VideoResolution.VideoResolution1440;
            case 8:
                return VideoResolution.VideoResolution1080Super;
            case 9:
                return VideoResolution.VideoResolution1080;
            case 10:
                return VideoResolution.VideoResolution960;
            case 11:
                return VideoResolution.VideoResolution720Super;
            case 12:
                return VideoResolution.VideoResolution720;
            case 13:
                return VideoResolution.VideoResolutionWVGA;
            default:
                return VideoResolution.Undefined;
        }
    }

    public String getResolutionName() {
        int res = getResolution();

        // Scans the option list of the video/resolution setting in the description for an entry
        // whose value equals the raw code; null means the camera reported a code the description
        // does not list.
        for (GpControlJs.Option option : gpc.getSetting("video/resolution").options) {
            if (res == option.value) return option.display_name;
        }

        return null;
    }

    public int getSdCard() {
        return Utils.toInt(status.get(gpc.getSdCardId()));
    }

    @Override
    public FPS getFPS() {
        return fps(fpsInt());
    }

    private int fpsInt() {
        return Utils.toInt(settings.get(gpc.getVideoFpsId()));
    }

    /**
     * Static and package-visible so raw frame-rate codes can be mapped without a status instance;
     * codes outside 0 to 12 give Undefined, and for example 5 gives FPS60.
     */
    static FPS fps(int fps) {
        switch (fps) {
            case 0:
                return FPS.FPS240;
            case 1:
                return FPS.FPS120;
            case 2:
                return FPS.FPS100;
            case 3:
                return FPS.FPS90;
            case 4:
                return FPS.FPS80;
            case 5:
                return FPS.FPS60;
            case 6:
                return FPS.FPS50;
            case 7:
                return FPS.FPS48;
            case 8:
                return FPS.FPS30;
            case 9:
                return FPS.FPS25;
            case 10:
                return FPS.FPS24;
            case 11:
                return FPS.FPS15;
            case 12:
                return FPS.FPS12p5;
            default:
                return FPS.Undefined;
        }
    }

    public String getFPSName() {
        int fpsInt = fpsInt();
        // Same lookup as getResolutionName, against the video/fps options, returning null when no
        // option value matches.
        for (GpControlJs.Option option : gpc.getSetting("video/fps").options) {
            if (fpsInt == option.value) return option.display_name;
        }
        return null;
    }

    @Override
    public int getMode() {
        return Utils.toInt(status.get(gpc.getStatusId("app_mode")));
    }

    public String getModeName() {
        int mode = getMode();
        // Modes come from the description's top-level mode list rather than from a setting's
        // options.
        for (GpControlJs.Mode gpcMode : gpc.modes) {
            if (mode == gpcMode.value) return gpcMode.display_name;
        }
        return null;
    }

    public int getInternalBatteryLevel() {
        return Utils.toInt(status.get(gpc.getStatusId("system_internal_battery_level")));

    }

    public int getRemainingVideoTime() {
        return Utils.toInt(status.get(gpc.getStatusId("storage_remaining_video_time")));
    }

    public int getVideoProtune() {
        return Utils.toInt(settings.get(Utils.toInt(gpc.getSetting("video/protune").id)));
    }

    public int getStreamSupported() {
        return Utils.toInt(status.get(gpc.getStatusId("stream_supported")));
    }

    public int getSecondaryStreamWindowSize() {
        return Utils.toInt(settings.get(gpc.getSecondaryStreamWindowSizeId()));
    }

    public int getStreamBitRate() {
        return Utils.toInt(settings.get(gpc.getStreamBitRateSetting().id));
    }

    public int getVideoFormat() {
        return Utils.toInt(settings.get(gpc.getVideoFormatSetting().id));
    }

    public boolean isHot() {
        // Only a value of exactly 1 counts, unlike the non-zero checks used for streaming and
        // recording.
        return Utils.toInt(status.get(gpc.getStatusId("system_system_hot"))) == 1;
    }

    public boolean isBusy() {
        return Utils.toInt(status.get(gpc.getStatusId("system_system_busy"))) == 1;
    }

    public long getNextPollMsec() {
        return Utils.toLong(status.get(gpc.getStatusId("system_next_poll_msec")), -1L);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hero4Status that = (Hero4Status) o;

        // The description in gpc is left out, so two snapshots with identical maps are equal even
        // if built with different descriptions; hashCode follows the same two fields.
        return Objects.equal(status, that.status) && Objects.equal(settings, that.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(status, settings);
    }

    @Override
    public String toString() {
        return "Hero4Status{" +
                "status=" + status +
                ", settings=" + settings +
                '}';
    }
}
