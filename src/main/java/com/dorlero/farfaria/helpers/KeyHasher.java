package com.dorlero.farfaria.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a media path into a cache key: the SHA-1 of its UTF-8 bytes as 40 lower-case hex digits,
 * which DiskLruCache accepts ([a-z0-9_-]{1,64}) and which also names the bundled assets.
 */
public class KeyHasher {

    public static String hash(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
