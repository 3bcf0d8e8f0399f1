/*
 * Cryptographic helpers: SHA-1 and DES with hex encoding in plain Java, plus a native string
 * encoder reached through JNI. Loading the class loads three native libraries, so the first use of
 * any method fails if one of them cannot be loaded.
 */
package jp.co.brisarex.android.libs;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptUtils {

    static {
        // The libraries load in this order when the class initialises, before stringFromJNI can be
        // called.
        System.loadLibrary("ssl");
        System.loadLibrary("crypto");
        System.loadLibrary("security");
    }

    public native static String stringFromJNI(String str);

    public static int randomNumber() {
        // nextInt(999) yields 0 to 998 inclusive.
        return new Random().nextInt(999);
    }

    public static String sha1Hex(String stringToEncript) throws NoSuchAlgorithmException {

        if (stringToEncript == null || stringToEncript.length() == 0) {
           throw new IllegalArgumentException ("String to encript cannot be null or zero length");
        }

        MessageDigest md = MessageDigest.getInstance("SHA1");
        // getBytes uses the platform default charset, so for non-ASCII input the digest depends on
        // it.
        md.update(stringToEncript.getBytes());

        byte byteData[] = md.digest();
        return toHex(byteData);
    }

    public static String encryptDes(String target, String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Key keyObj = makeDesKey(key.getBytes());

        // Plain "DES" uses the provider's default mode and padding, which decryptDes matches by
        // using the same name.
        Cipher ecipher = Cipher.getInstance("DES");
        ecipher.init(Cipher.ENCRYPT_MODE, keyObj);

        byte[] plaintext = target.getBytes();
        byte[] enc = ecipher.doFinal(plaintext);

        return toHex(enc);
    }

    public static String toHex(byte[] byteData){
        StringBuffer hexString = new StringBuffer(byteData.length * 2);
        for (int i = 0; i < byteData.length; i++) {
            // Masking with 0xff makes the byte unsigned, and the padding keeps two lowercase
            // digits per byte: -1 becomes "ff" and 10 becomes "0a".
            int v = byteData[i] & 0xff;
            if (v < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }

    public static String decryptDes(String target, String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] plaintext = null;

        try {
            // A hex parse error is only printed, leaving plaintext null when doFinal runs.
            plaintext = fromHex(target);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Key keyObj = makeDesKey(key.getBytes());

        Cipher ecipher = Cipher.getInstance("DES");
        ecipher.init(Cipher.DECRYPT_MODE, keyObj);

        byte[] enc = ecipher.doFinal(plaintext);

        // The decrypted bytes become a String in the platform default charset.
        return new String(enc);
    }

    private static Key makeDesKey(byte[] rawKey) {

        SecretKey secKey = null;

        try {
            // DESKeySpec uses the first 8 bytes of the key and throws for fewer than 8; any
            // failure yields null.
            DESKeySpec spec = new DESKeySpec(rawKey);
            secKey = SecretKeyFactory.getInstance("DES").generateSecret(spec);
        } catch (Exception ex) {
            // 鍵を生成できなかった場合はnullを返す
        }
        return secKey;
    }

    public static byte[] fromHex(String hex) {
        // Two hex digits per byte: "0aff" gives {10, -1}. An odd trailing digit is dropped, and a
        // non-hex pair throws NumberFormatException.
        byte[] binary = new byte[hex.length() / 2];
        for(int i = 0; i < binary.length; i++) {
            binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return binary;
    }

    public static String encodeWithNative(String str) {
        return stringFromJNI(str);
    }
}
