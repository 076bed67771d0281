/*
 * Computes MD5 digests as lowercase hex strings for strings, byte arrays and files, either on the
 * calling thread or through an AsyncTask that reports to a callback. The methods repeat the same
 * digest-and-hex steps but differ in fallback: an empty string, null, a hashCode, or an exception.
 * encrypt and encryptTwice go through md5WithSalt, which appends SALT before hashing. Each call
 * creates its own MessageDigest, so calls share no digest state.
 */
package cn.norvofen.bigcaption.utils;

import android.os.AsyncTask;
import android.os.Build;

import cn.norvofen.bigcaption.models.MediaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5算法功能类
 */
public class Md5Utils {

    /**
     * md5WithSalt appends this to every input, so changing it changes every salted hash.
     */
    public static final String SALT = "YOUR_SALT_HERE";

    private static int BUFFER_SIZE = 1024;

    public static char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Splits a byte into high and low nibbles and appends one hex digit for each, so 0x3C gives
     * '3' then 'c'; masking before the shift stops a negative byte from sign-extending.
     */
    private static void appendHexByte(byte b, StringBuffer buf) {
        int high = (b & 0xf0) >> 4;
        int low = b & 0x0f;

        buf.append(HEX_DIGITS[high]);
        buf.append(HEX_DIGITS[low]);
    }

    private static String toHex(byte[] bytes) {
        return toHexRange(bytes,0,bytes.length);
    }

    private static String toHexRange(byte[] bytes, int start,
                                     int len) {
        StringBuffer buf = new StringBuffer(len * 2);
        // Converts bytes[start] through bytes[start+len-1], so the caller must keep that range
        // inside the array.
        int end = len + start;
        for (int i = start; i < end; i++) {
            appendHexByte(bytes[i], buf);
        }

        return buf.toString();
    }

    private static String bytesToHex(byte[] b) {
        StringBuilder stringBuilder=new StringBuilder();
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xff makes a negative byte such as -1 print as ff rather than ffffffff,
            // and a one-digit result gets a leading zero.
            String stmp = (Integer.toHexString(b[n] & 0xff));
            if (stmp.length() == 1)
                stringBuilder.append('0');
            stringBuilder.append(stmp);
        }
        return stringBuilder.toString();
    }

    /**
     * 对字符内容进行MD5加密
     *
     * @param string 要被加密的字符内容
     * @return 加密后的字符
     */
    public static String encrypt(String string) {
        return md5WithSalt(string);
    }

    /**
     * MD5加密算法结合自定义的盐进行加密
     *
     * @param string 要被加密的字符内容
     * @return 加密后的字符
     */
    public static String md5WithSalt(String string) {
        // Null or empty input is rejected before the salt is added, so the salt alone is never
        // hashed.
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException(
                    "String to encript cannot be null or zero length");
        }
        StringBuffer hexString = new StringBuffer();
        try {
            string += SALT;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] hash = md.digest();
            for (int i = 0; i < hash.length; i++) {
                // Values below 0x10 print as one hex digit, so a zero is prepended to keep two
                // characters per byte; 0x0a becomes 0a.
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * 对字符内容进行两次MD5加密
     *
     * @param string 要被加密的字符内容
     * @return 加密后的字符
     */
    public static String encryptTwice(String string) {
        // The second pass hashes the 32-character hex output of the first pass, and that string is
        // salted again.
        return encrypt(encrypt(string));
    }

    // MD5 加密
    public static final String md5Bytes(byte[] bytes) {
        final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c','d', 'e', 'f'};
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte tmp[] = md.digest();

            char str[] = new char[16 * 2];
            int k = 0;
            for (byte byte0 : tmp) {
                // >>> binds tighter than &, so this takes the high nibble, and the & 0xf drops the
                // sign bits that shifting a negative byte leaves.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception ignore) { }
        return null;
    }

    public static String md5OrHash(String text){
        String str="";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            str = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e){
            // If MD5 is unavailable, the decimal String.hashCode is returned instead, so the
            // output is not in hex format.
            str = String.valueOf(text.hashCode());
        }
        return str;
    }

    public static final String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte value : hash) {
                String str;
                // The empty-bodied loop left-pads each byte's hex with zeros until it is two
                // characters long.
                for (str = Integer.toHexString(value & 0xFF); str.length() < 2; str = "0" + str) {
                }
                hex.append(str);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String fileMd5(File file) {
        String value = "";
        // A null file, a missing file or a file that is not regular returns an empty string
        // without being read.
        if (null == file || !file.isFile() || !file.exists()) {
            return value;
        }
        int len = 0;
        byte[] buffer = new byte[10 * 1024];
        FileInputStream in = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) != -1) {
                digester.update(buffer, 0, len);
            }
            byte[] bytes = digester.digest();
            String tempStr;
            for (byte onebyte : bytes) {
                tempStr = Integer.toHexString(0xFF & onebyte);
                tempStr = tempStr.length() == 1 ? "0" + tempStr : tempStr;
                // The hex loop runs only after the whole file has been digested, so a read error
                // leaves value empty.
                value += tempStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
        }
        return value;
    }

    /**
     * Hashes a MediaFile off the main thread and passes the hex digest, or null, to the callback
     * through onPostExecute. setListener must be called before the task finishes, or the result is
     * dropped.
     */
    public static class FileMd5Task extends AsyncTask<String, Integer, String> {
        private ResultCallback callback;

        private MediaFile file;

        public FileMd5Task(MediaFile file) {
            this.file = file;
        }

        @Override
        public String doInBackground(String... params) {
            if (file == null) {
                return null;
            } else {
                int len;
                StringBuilder stringBuilder = new StringBuilder();
                byte[] buffer = new byte[10 * 1024];
                FileInputStream in = null;
                try {
                    MessageDigest digester = MessageDigest.getInstance("MD5");
                    // Below API level 30 the file is opened by its path; from level 30 on it is
                    // opened through its Uri with FileUtil.
                    if(Build.VERSION.SDK_INT < 30){
                        in = new FileInputStream(file.getPath());
                    } else {
                        in = FileUtil.openUriInputStream(file.getUri());
                    }
                    if(in == null){
                        return null;
                    }
                    while ((len = in.read(buffer)) != -1) {
                        digester.update(buffer, 0, len);

                        // Cancellation is checked after each 10 KB chunk and after each hex byte,
                        // and it returns null so a cancelled task yields no partial digest.
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    byte[] bytes = digester.digest();

                    String tempStr;
                    for (byte onebyte : bytes) {
                        tempStr = Integer.toHexString(0xFF & onebyte);
                        tempStr = tempStr.length() == 1 ? "0" + tempStr : tempStr;
                        stringBuilder.append(tempStr);

                        if (isCancelled()) {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // An exception while opening or reading ends with an empty string being
                    // returned, not null.
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return stringBuilder.toString();
            }
        }

        @Override
        public void onPostExecute(String result) {
            // A null result from a missing file or stream still reaches the callback, so listeners
            // must handle both null and an empty string.
            if (callback != null) {
                callback.onResult(result);
            }
        }

        public void setListener(ResultCallback callback) {
            this.callback = callback;
        }
    }
}
