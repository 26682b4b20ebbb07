/*
 * Changes the case of ASCII letters in place within the byte slice from off up to off+len; all
 * other bytes are left untouched.
 */
package com.norvotor.util;

public class StringUtil {

    public StringUtil() {
    }

    public static void toUpperCase(byte b[], int off, int len) {
        int end = off + len;
        // dist is 32, so 'q' (113) becomes 81, which is 'Q'.
        int dist = 'a' - 65;
        for (int i = off; i < end; i++)
            if (b[i] >= 97 && b[i] <= 122)
                b[i] += -dist;

    }

    public static void toLowerCase(byte b[], int off, int len) {
        int end = off + len;
        // dist is -32, so subtracting it adds 32: 'Q' (81) becomes 113, which is 'q'.
        int dist = 65 - 97;
        for (int i = off; i < end; i++)
            if (b[i] >= 65 && b[i] <= 90)
                b[i] += -dist;

    }
}
