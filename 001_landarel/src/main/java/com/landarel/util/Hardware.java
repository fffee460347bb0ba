package com.landarel.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Provides information about the hardware of this machine. */
public class Hardware {

    private Hardware() {
        // does nothing
    }

    /**
     * Returns the MAC address of this machine's first
     * physical network interface, such as
     * {@code 00-1A-2B-3C-4D-5E}. Interfaces that are
     * up are preferred over those that are down.
     *
     * @return the MAC address, or null if this
     * machine has no such interface
     */
    public static String getMacAddress() {
        final List<NetworkInterface> interfaces;

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            return null;
        }

        interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));

        final List<String> down = new ArrayList<>();

        for (final NetworkInterface networkInterface : interfaces) {
            try {
                if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }

                final String address = format(networkInterface.getHardwareAddress());
                if (address == null) {
                    continue;
                }

                if (networkInterface.isUp()) {
                    return address;
                }

                down.add(address);
            } catch (SocketException e) {
                // skip the interface
            }
        }

        return down.isEmpty() ? null : down.get(0);
    }

    /**
     * Formats a hardware address as pairs
     * of hexadecimal digits.
     *
     * @param bytes the hardware address
     * @return the formatted address, or null if the
     * address is missing or made only of zeros
     */
    private static String format(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        boolean zero = true;
        final StringBuilder builder = new StringBuilder();

        for (final byte b : bytes) {
            zero &= b == 0;

            if (builder.length() > 0) {
                builder.append('-');
            }

            builder.append(String.format("%02X", b));
        }

        return zero ? null : builder.toString();
    }

}
