package io.live4.camera.gopro;

/**
 * The "info" object of the Hero4's gpControl description (the camera's model, firmware and serial). Gson fills it
 * from that JSON; nothing in the app reads its fields yet.
 */
public class GpControlInfo {
}
