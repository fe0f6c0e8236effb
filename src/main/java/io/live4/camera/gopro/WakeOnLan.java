package io.live4.camera.gopro;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Wakes a sleeping Hero4 over Wi-Fi with a Wake-on-LAN magic packet: six 0xff bytes, then the camera's MAC 16 times,
 * sent to UDP port 9 of the camera.
 */
public class WakeOnLan {

    public static boolean sendWakeOnLan(InetAddress camera) throws IOException {
        byte[] mac = mac(camera);
        byte[] magic = new byte[6 + 16 * mac.length];
        Arrays.fill(magic, 0, 6, (byte) 0xff);
        for (int i = 6; i < magic.length; i += mac.length) {
            System.arraycopy(mac, 0, magic, i, mac.length);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(magic, magic.length, camera, 9));
        }
        return true;
    }

    /**
     * The camera's MAC from the phone's ARP table (/proc/net/arp: IP address, HW type, flags, HW address, ...); the
     * broadcast MAC ff:ff:ff:ff:ff:ff when the camera is not in it.
     */
    private static byte[] mac(InetAddress camera) {
        byte[] mac = new byte[6];
        Arrays.fill(mac, (byte) 0xff);
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/arp"), StandardCharsets.US_ASCII)) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 3 && cols[0].equals(camera.getHostAddress()) && cols[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
                    String[] hex = cols[3].split(":");
                    for (int i = 0; i < 6; i++) {
                        mac[i] = (byte) Integer.parseInt(hex[i], 16);
                    }
                }
            }
        } catch (IOException e) {
            // no ARP table to read: broadcast MAC
        }
        return mac;
    }
}
