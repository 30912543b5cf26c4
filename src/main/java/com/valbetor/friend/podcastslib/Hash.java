/*
 * Hashes a string with the JDK's "SHA" digest and renders the result as upper-case hex; testSHA1
 * only logs the hashes of three fixed inputs.
 */
package com.valbetor.friend.podcastslib;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
    static void testSHA1() {
        Log.d("@@@", Hash.getHashString(""));

        Log.d("@@@",Hash.getHashString("The quick brown fox jumps over the lazy dog"));

        Log.d("@@@", Hash.getHashString("The quick brown fox jumps over the lazy cog"));
    }

    static byte[] getHash(String text) {
        MessageDigest digest=null;
        try {
            digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on it.
        return digest.digest(text.getBytes());
    }

    static String bin2hex(byte[] data) {
        // The width is two hex digits per byte, so leading zero bytes, which BigInteger drops,
        // come back as padding; a 20-byte digest gives 40 characters.
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }

    static String getHashString(String text) {
        return bin2hex(getHash(text));
    }
}
