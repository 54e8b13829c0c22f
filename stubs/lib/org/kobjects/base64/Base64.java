package org.kobjects.base64;

/**
 * Small replacement for the kobjects Base64 helper, which no registry serves (only what this app
 * uses): standard Base64 with a line break after every 76 characters.
 */
public class Base64 {
    public static String encode(byte[] data) {
        String s = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder(s.length() + s.length() / 38);
        for (int i = 0; i < s.length(); i += 76) {
            if (i > 0)
                sb.append("\r\n");
            sb.append(s, i, Math.min(s.length(), i + 76));
        }
        return sb.toString();
    }
}
