/*
 * Sends a one-line telemetry message over UDP when constructed, built from the device id, app
 * version and the given text, unless the settings filter rejects it or no host is set. The send
 * runs on a new background thread and every failure is ignored, so the caller never waits or sees
 * an error.
 */
package com.brivotec.brivotec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Def {

    private void sendMessage(String message) {
        final AppSettings settings = AppSettings.getInstanceOrThrow();
        // A null result means nothing is sent; the returned value, not the raw message, goes into
        // the packet.
        final String tag = settings.filterRepeatValue(message);
        if (tag == null) {
            return;
        }

        // Android forbids network access on the main thread; this thread ends after one send
        // attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        String hostname;
                        if ((hostname = settings.getTelemetryHost()) == null) {
                            return;
                        }

                        String message = settings.getDeviceId() + ", v"
                                + AppSettings.getAppVersionName()
                                + "-Android:" + tag;

                        InetAddress address = InetAddress.getByName(hostname);
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        byte[] buffer = message.getBytes();
                        int length = buffer.length;
                        DatagramPacket packet = new DatagramPacket(
                                buffer, length, address, 8008);

                        // try-with-resources closes the socket after the single send; UDP gives no
                        // delivery confirmation.
                        try (DatagramSocket datagramSocket = new DatagramSocket()) {
                            datagramSocket.send(packet);
                        } catch (SecurityException | IOException ignored) {
                        }
                    } catch (UnknownHostException ignored) {
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public Def(String def) {
        sendMessage(def);
    }
}
