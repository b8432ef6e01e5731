/*
 * Encrypts and decrypts strings with AES under a caller-supplied key, carrying the ciphertext as
 * lowercase hexadecimal text, and renders message digests as fingerprints. encryptString turns
 * UTF-8 bytes into ciphertext with encrypt, then into hex with encodeString. decryptString
 * reverses those steps through decodeString and decrypt. Empty strings map to empty strings both
 * ways without touching the cipher. Fingerprints come from hashing with getDigest, then formatting
 * with formatFingerprint.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    /**
     * Algorithm names passed to MessageDigest through getDigest and getFingerprint.
     */
    public static final String SHA_1 = "SHA-1";
    public static final String SHA_256 = "SHA-256";

    private static final String AES = "AES";
    private static final String BC = "BC";

    private Crypto() {
    }

    /**
     * Each pair of hex characters becomes one byte, so "1f" gives 31. Non-hex input becomes a
     * GeneralSecurityException.
     */
    private static byte[] decodeString(String string) throws GeneralSecurityException {
        byte[] value = new byte[string.length() / 2];
        for (int i = 0; i < value.length; i++) {
            try {
                value[i] = (byte)Integer.parseInt(string.substring(i * 2, (i * 2) + 2), 16);
            } catch (NumberFormatException exception) {
                throw new GeneralSecurityException(exception);
            }
        }
        return value;
    }

    public static byte[] decrypt(byte[] key, byte[] encrypted) throws GeneralSecurityException {
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key));
        return cipher.doFinal(encrypted);
    }

    public static String decryptString(byte[] key, String encrypted) throws GeneralSecurityException{
        // Empty input skips decoding and the cipher.
        if (encrypted.length() == 0) {
            return "";
        }
        try {
            return new String(decrypt(key, decodeString(encrypted)), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new GeneralSecurityException(exception);
        }
    }

    /**
     * Pads to two lowercase digits per byte, so 5 gives "05" and -1 gives "ff".
     */
    private static String encodeString(byte[] input) {
        String string = "";

        for (byte b : input) {
            int b2 = (int)b & 0xff;
            if (b2 < 16) {
                string += "0" + Integer.toHexString(b2);
            } else {
                string += Integer.toHexString(b2);
            }
        }

        return string;
    }

    public static byte[] encrypt(byte[] key, byte[] decrypted) throws GeneralSecurityException {
        Cipher cipher = getCipher();
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(key));
        return cipher.doFinal(decrypted);
    }

    public static String encryptString(byte[] key, String decrypted) throws GeneralSecurityException {
        if (decrypted.length() == 0) {
            return "";
        }
        try {
            return encodeString(encrypt(key, decrypted.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException exception) {
            throw new GeneralSecurityException();
        }
    }

    /**
     * Bytes become two uppercase hex digits joined by the separator: {0x0a, 0xff} with ":" gives
     * "0A:FF".
     */
    public static String formatFingerprint(byte[] key, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            int v = ((int)key[i]) & 0xff;
            if (i > 0) {
                result.append(separator);
            }
            if (v < 16) {
                result.append("0");
                result.append(Integer.toHexString(v));
            } else {
                result.append(Integer.toHexString(v));
            }
        }
        return result.toString().toUpperCase(Locale.US);
    }

    private static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        // "AES/ECB/PKCS5Padding" is what "AES" meant with the BC provider, which Android no
        // longer offers, so stored values still decrypt.
        return Cipher.getInstance(AES + "/ECB/PKCS5Padding");
    }

    @Nullable
    public static byte[] getDigest(byte[] key, String algorithm) {
        // Stays null when the algorithm is unavailable, and getFingerprint passes that null on.
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm).digest(key);
        } catch (NoSuchAlgorithmException ignored) {
        }
        return digest;
    }

    @Nullable
    public static String getFingerprint(byte[] key, String algorithm, String separator) {
        byte[] digest = getDigest(key, algorithm);
        if (digest == null) {
            return null;
        } else {
            return formatFingerprint(digest, separator);
        }
    }

    /**
     * The key length selects the AES variant. Lengths other than 16, 24 or 32 bytes make
     * cipher.init throw.
     */
    private static SecretKeySpec getSecretKeySpec(byte[] key) {
        return new SecretKeySpec(key, AES);
    }
}
