package cn.com.quavilia.rsmultipleserverupload.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the machine.par text an instrument's FlashAir card serves. The instrument's own cipher is
 * not in this project: this plain decoding takes the file as Base64 of the UTF-8 JSON text
 * {"MachineId":"...","MAC":"..."}, the form the FlashAir stand-in writes.
 */
public class CryptUtil {

    /**
     * The JSON text; "" when the text isn't Base64.
     */
    public static String Jiemi(String text) {
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
