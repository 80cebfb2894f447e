/*
 * Finds one network hardware address for the machine at class load and keeps it in MAC_ADDRESS as
 * upper-case hex pairs joined by dashes. On Linux it reads the address file of an interface under
 * /sys/class/net, and elsewhere it asks Java's NetworkInterface API. Both paths prefer interfaces
 * named eth* or en*, then fall back to any interface but lo. They throw a RuntimeException if
 * nothing is found, which fails the class initialisation.
 */
package com.belnovik.fluo.box.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hardware {

    /**
     * Assigned before LOGGER, so macAddress and the methods it calls must not log. The String
     * constants below are compile-time constants, so they are already usable here.
     */
    public static final String MAC_ADDRESS = macAddress();
    private static final Logger LOGGER = LoggerFactory.getLogger(Hardware.class);

    static {
        LOGGER.debug("MacAddress: {}", MAC_ADDRESS);
    }

    private static final String LINUX_NET_PATH = "/sys/class/net/";
    private static final String LINUX_MAC_FILE = "/address";
    private static final String LINUX = "Linux";
    private static final String DEVICE_PREFIX = "eth";
    private static final String DEVICE_PREFIX_2 = "en";

    private static final String LOCAL_MAC = "00-00-00-00-00-00";

    private static String macAddress() {
        // Only an os.name of exactly "Linux" picks the sysfs path; any other value uses
        // NetworkInterface.
        if (System.getProperty("os.name").equals(LINUX)) {
            return linuxMAC();
        } else {
            return networkMAC();
        }
    }

    private static String linuxMAC() {
        final File file = new File(LINUX_NET_PATH);
        final File[] files = file.listFiles();

        if (files == null) throw new RuntimeException("No network interfaces.");

        for(final File f : files) {
            final String device = f.getName();

            // The first eth or en entry in listFiles order wins, and its file is read without
            // checking the value.
            if (device.startsWith(DEVICE_PREFIX) || device.startsWith(DEVICE_PREFIX_2)) {
                return readLinuxMAC(device);
            }
        }

        // Try any device if eth/en wasn't found
        for(final File f : files) {
            final String device = f.getName();
            if (device.equals("lo")) continue;

            return readLinuxMAC(device);
        }

        throw new RuntimeException("Failed to resolve MAC address for Linux OS.");
    }

    private static String networkMAC() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            // Look for eth/en devices first
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface network = networkInterfaces.nextElement();
                final String name = network.getName();

                // An eth or en interface with no hardware address is passed over rather than
                // failing.
                if (name.startsWith(DEVICE_PREFIX) || name.startsWith(DEVICE_PREFIX_2)) {
                    final String mac = readNetworkMAC(network);
                    if (mac != null) {
                        return mac;
                    }
                }
            }

            // Try any device
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Walks a fresh enumeration, fetched just above because the first loop used up the old
            // one.
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface network = networkInterfaces.nextElement();
                final String name = network.getName();
                if (name.equals("lo")) continue;

                final String mac = readNetworkMAC(network);
                // The fallback also skips addresses that start with six zero bytes.
                if (mac != null && !mac.startsWith(LOCAL_MAC)) {
                    return mac;
                }
            }
        } catch (SocketException e) {
            throw new RuntimeException("Socket exception.");
        }

        throw new RuntimeException("Did not get mac address.");
    }

    private static String readLinuxMAC(String device) {
        final String addressFile = LINUX_NET_PATH + device + LINUX_MAC_FILE;
        try {
            final BufferedReader in = new BufferedReader(new FileReader(addressFile));
            // For example, aa:bb:cc:dd:ee:ff becomes AA-BB-CC-DD-EE-FF, the same form
            // readNetworkMAC builds.
            return in.readLine().replaceAll(":", "-").toUpperCase();
        }
        catch (IOException e) { throw new RuntimeException("Error reading mac file: " + addressFile); }
    }


    private static String readNetworkMAC(NetworkInterface network) {
        try {
            final byte[] mac = network.getHardwareAddress();
            if (mac == null) return null;

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // %02X prints a negative byte as its unsigned value, so bytes 0x0A and 0xFF give
                // "0A-FF", with no dash after the last byte.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            return sb.toString();
        } catch (SocketException e) {
            throw new RuntimeException("Socket exception.");
        }
    }
}
