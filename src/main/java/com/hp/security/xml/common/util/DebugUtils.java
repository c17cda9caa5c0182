package com.hp.security.xml.common.util;

/**
 * Helpers for looking at data while debugging.
 *
 */
public final class DebugUtils {

    /**
     * not instantiable, only the static methods are used
     */
    private DebugUtils() {
    }

    /**
     * prints the bytes to standard output, 16 to a line: the offset, the
     * bytes in hex and the printable ASCII characters ('.' for the others)
     *
     * @param data the bytes to print
     */
    public static void dump(byte[] data) {

        for (int offset = 0; offset < data.length; offset += 16) {

            StringBuffer hex = new StringBuffer();
            StringBuffer text = new StringBuffer();

            for (int i = offset; i < Math.min(offset + 16, data.length); i++) {
                int b = data[i] & 0xff;

                hex.append(String.format("%02x ", b));
                text.append((b >= 0x20 && b < 0x7f) ? (char) b : '.');
            }
            System.out.println(String.format("%08x  %-48s |%s|", offset, hex, text));
        }
    }
}
