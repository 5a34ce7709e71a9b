/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, deriving the key and the IV from strings
 * by hashing. The key is a SHA-256 digest, which is 32 bytes and so gives AES-256. Each encrypt or
 * decrypt call hashes the iv string with MD5 to get the 16-byte IV, so both sides must use the
 * same key string and iv string. Results are written to the caller's stream, and failures come
 * back as false instead of exceptions.
 */
package com.elvinex.attendance.ucheckplusstud.Encryption;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. The key is the SHA-256 of the given string, the IV the MD5 of the iv string.
 */
public class AESHelper {

    /**
     * Key shared with the server, for the memo of an attendance request.
     */
    public static Key makeKey(String key) {
        return new SecretKeySpec(digest("SHA-256", key), "AES");
    }

    /**
     * Local key, for the failed attendance log.
     */
    public static Key makeHashKey(String key) {
        // This uses the same derivation as makeKey, so the same string gives the same key through
        // either method.
        return makeKey(key);
    }

    public static boolean encrypt(Key key, String iv, byte[] plain, OutputStream out) {
        return crypt(Cipher.ENCRYPT_MODE, key, iv, plain, out);
    }

    public static boolean decrypt(Key key, String iv, byte[] cipher, OutputStream out) {
        return crypt(Cipher.DECRYPT_MODE, key, iv, cipher, out);
    }

    private static boolean crypt(int mode, Key key, String iv, byte[] input, OutputStream out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(digest("MD5", iv)));
            // doFinal adds or strips PKCS5 padding. Nothing reaches out unless doFinal succeeds,
            // and a wrong key or IV on decrypt usually fails the padding check and returns false.
            out.write(cipher.doFinal(input));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (GeneralSecurityException e) {
            // Java platforms must support both SHA-256 and MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
