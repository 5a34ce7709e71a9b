package com.elvinex.attendance.ucheckplusstud.Encryption;

import java.io.OutputStream;
import java.security.Key;

public class AESHelper {

    /**
     * Key shared with the server, for the memo of an attendance request.
     */
    public static Key makeKey(String key) {
        return null;
    }

    /**
     * Local key, for the failed attendance log.
     */
    public static Key makeHashKey(String key) {
        return null;
    }

    public static boolean encrypt(Key key, String iv, byte[] plain, OutputStream out) {
        return false;
    }

    public static boolean decrypt(Key key, String iv, byte[] cipher, OutputStream out) {
        return false;
    }
}
