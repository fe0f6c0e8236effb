package io.live4.camera.gopro;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * The GoPro camera's address, a setting whose default is the camera's own 10.5.5.9, and the Hero3 BacPac's status
 * request. The string and InetAddress forms name one address.
 */
public class BacPacUrls {
    public static final String cameraAddress = System.getProperty("live4.gopro.address", "10.5.5.9");
    public static final InetAddress CameraInetAddress = InetAddresses.forString(cameraAddress);
    /**
     * The camera's UDP port for the Hero4 preview keep-alives. The phone receives the preview on its own port 8554.
     */
    public static final int previewPort = Integer.getInteger("live4.gopro.preview.port", 8554);

    /** The BacPac's status: 16 bytes, see BacPacStatus.fromBytes. */
    public static String getStatus(String password) {
        return "http://" + cameraAddress + "/bacpac/se?t=" + password;
    }
}
