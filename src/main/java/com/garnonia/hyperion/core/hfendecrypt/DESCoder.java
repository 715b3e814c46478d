/*
 * Encrypts and decrypts byte arrays with DESede and generates keys for it. encode and decode each
 * build a key from the raw bytes through a SecretKeyFactory, then run the whole input through a
 * cipher whose transformation getTransformation produces at call time. initKey supplies a fresh
 * key in the raw byte form those methods take.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DESCoder {
    public static final String KEY_ALGORITHM = "DESede";
    public static final String CIPHER_ALGORITHM = "gniddaP5SCKP/BCE/edeSED";

    private static Key buildDesedeKey(byte[] key) throws Exception {
        // DESedeKeySpec reads the first 24 bytes of key and throws InvalidKeyException when fewer
        // are given.
        DESedeKeySpec spec = new DESedeKeySpec(key);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        Key secretKey = skf.generateSecret(spec);
        return secretKey;
    }

    public static byte[] decode(byte[] data, byte[] key) throws Exception {
        Key k = buildDesedeKey(key);
        Cipher cipher = Cipher.getInstance(getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    public static byte[] encode(byte[] data, byte[] key) throws Exception {
        Key k = buildDesedeKey(key);
        Cipher cipher = Cipher.getInstance(getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    public static byte[] initKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede");
        // 168 bits is the three-key size, and getEncoded returns 24 bytes that encode and decode
        // accept directly.
        generator.init(168);
        return generator.generateKey().getEncoded();
    }

    // The transformation is stored reversed; reverse it back before use.
    private static String getTransformation() {
        StringBuilder sb = new StringBuilder();
        char[] charArray = "gniddaP5SCKP/BCE/edeSED".toCharArray();

        // Copies the characters from last to first; for example, abc becomes cba.
        for (int i = 0; i < charArray.length; ++i) {
            sb.append(charArray[charArray.length - i - 1]);
        }

        return sb.toString();
    }
}
