/*
 * Static helpers for DES and RSA ciphers, HMAC-MD5, SHA and MD5 hex digests, Base64, and
 * MD5-with-RSA signing. One RSA key pair is generated in the static initializer when the class
 * loads, and it is shared by the RSA cipher, sign/verify and key-getter methods, so it exists only
 * in memory and is new on every run. DES and RSA work goes through the private crypt helper, which
 * returns null instead of throwing. Most other helpers also print the stack trace and return null,
 * an empty string or false.
 */
package cn.norvofen.bigcaption.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String MD5_ALGORITHM = "md5";
    private static final String DES_ALGORITHM = "des";
    private static final String RSA_ALGORITHM = "rsa";
    private static final String MD5_WITH_RSA = "MD5withRSA";
    private static final String SHA_ALGORITHM = "sha";
    private static final String HMAC_MD5 = "HmacMD5";
    /**
     * One shared generator, passed to every Cipher.init call in crypt.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * Stays null if RSA key generation fails; every method that calls keyPair.getPublic or
     * getPrivate then throws NullPointerException outside its try block.
     */
    private static KeyPair keyPair;

    static {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            keyGen.initialize(1024);
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key string goes through createDesKey. A bad key or a cipher failure yields null, not an
     * exception.
     */
    public static byte[] decryptDes(String key, byte[] bytes) {
        return crypt(bytes, createDesKey(key), Cipher.DECRYPT_MODE, DES_ALGORITHM);
    }

    public static byte[] encryptDes(String key, String str) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return crypt(str.getBytes(), createDesKey(key), Cipher.ENCRYPT_MODE, DES_ALGORITHM);
    }

    /**
     * Uses the raw key bytes as the HMAC-MD5 secret and returns the 16-byte MAC, or null on any
     * failure.
     */
    public static byte[] hmacMd5(String key, String str) {
        try {
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), HMAC_MD5);
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            return mac.doFinal(str.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts with the public half of the shared pair, so it reverses rsaEncrypt, which uses the
     * private half, within the same process.
     */
    public static byte[] rsaDecrypt(byte[] bytes) {
        return crypt(bytes, keyPair.getPublic(), Cipher.DECRYPT_MODE, RSA_ALGORITHM);
    }

    public static byte[] rsaEncrypt(String str) {
        return crypt(str.getBytes(), keyPair.getPrivate(), Cipher.ENCRYPT_MODE, RSA_ALGORITHM);
    }

    /**
     * "sha" resolves to SHA-1 in the standard providers, so the result is 40 lowercase hex
     * characters; it returns an empty string on failure.
     */
    public static String sha1Hex(String inputStr) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(SHA_ALGORITHM);
            byte[] buffer = messageDigest.digest(inputStr.getBytes());
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < buffer.length; i++) {
                int val = (buffer[i]) & 0xFF;
                // Zero-pads single-digit bytes; for example, byte 0x0a gives val 10, so "0" then
                // "a" are appended, giving "0a" rather than "a".
                if (val < 0x10) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static byte[] base64Decode(byte[] encodedData) {
        return Base64.decode(encodedData, Base64.DEFAULT);
    }

    /**
     * Base64.DEFAULT wraps output lines and ends it with a newline, and decode with DEFAULT
     * accepts that form.
     */
    public static byte[] base64Encode(String str) {
        return Base64.encode(str.getBytes(), Base64.DEFAULT);
    }

    public static PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public static PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /**
     * DESKeySpec uses only the first 8 bytes of the string; fewer than 8 bytes throws
     * InvalidKeyException, which is caught, so null is returned and the later crypt call also
     * returns null.
     */
    public static SecretKey createDesKey(String keyStr) {
        try {
            DESKeySpec desKeySpec = new DESKeySpec(keyStr.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
            return keyFactory.generateSecret(desKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Signs an MD5 digest of the data with the shared private key; verifySignature checks the
     * result against the matching public key.
     */
    public static byte[] signRsa(byte[] bspatchResult) {
        try {
            Signature signature = Signature.getInstance(MD5_WITH_RSA);
            signature.initSign(keyPair.getPrivate());
            signature.update(bspatchResult);
            return signature.sign();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String md5Hex(String inputStr) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(MD5_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        // Signum 1 makes the 16 digest bytes a positive number, and %032x pads to 32 hex digits,
        // so a digest that starts with byte 0x00 keeps its leading "00".
        BigInteger bigInteger = new BigInteger(1, messageDigest.digest(inputStr.getBytes()));
        return String.format("%032x", bigInteger);
    }

    /**
     * A bare algorithm name leaves the mode and padding to the provider's default; any exception
     * from getInstance, init or doFinal gives null.
     */
    private static byte[] crypt(byte[] bytes, Key key, int opMode, String algoName) {
        try {
            Cipher cipher = Cipher.getInstance(algoName);
            cipher.init(opMode, key, random);
            return cipher.doFinal(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The first argument is the signed data and the second is the signature; it returns false on a
     * mismatch or on any error.
     */
    public static boolean verifySignature(byte[] signatureStr, byte[] sign) {
        try {
            Signature signature = Signature.getInstance(MD5_WITH_RSA);
            signature.initVerify(keyPair.getPublic());
            signature.update(signatureStr);
            return signature.verify(sign);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
