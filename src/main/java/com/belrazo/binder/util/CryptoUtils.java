package com.belrazo.binder.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Digests, signatures and Base64 for requests and uploads. An instance carries a key and an IV
 * for callers that keep one at hand; the helpers themselves are static.
 */
public class CryptoUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CryptoUtils.class);

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final String key;
    private final String iv;

    public CryptoUtils(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * MD5 of the file's content, or null when the file cannot be read.
     */
    public static byte[] computeFileMd5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("computeFileMd5()", e);
        } catch (IOException e) {
            LOG.error("computeFileMd5(), path=" + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.warn("computeFileMd5(), close failed", e);
                }
            }
        }
        return null;
    }

    /**
     * Lower-case hex, two digits a byte; null for null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Base64 with line breaks (android.util.Base64.DEFAULT); null for null.
     */
    public static String encodeBase64(byte[] bytes) {
        return bytes != null ? Base64.encodeToString(bytes, Base64.DEFAULT) : null;
    }

    /**
     * The decoded bytes, or null when text is null or not Base64.
     */
    public static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LOG.warn("decodeBase64(), bad input", e);
            return null;
        }
    }

    /**
     * HMAC-SHA1 of data under key, Base64 encoded (with line breaks, as encodeBase64).
     */
    public static String hmacSha1(String data, String key) throws SignatureException {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            return encodeBase64(mac.doFinal(data.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
