/*
 * Encrypts and decrypts text, byte arrays and files with AES under a 16-character key. The text
 * and byte forms use CBC without padding and the fixed IV from getDefaultIv. They pad plaintext
 * with spaces to a 16-byte multiple before encrypting and strip trailing spaces after decrypting,
 * and text ciphertext travels as Base64. The file form streams through a CipherOutputStream with
 * whatever transformation and IV the caller gives, and applies the same space padding when the
 * transformation ends in NoPadding. Text and byte methods log failures and return null; the file
 * methods throw.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {
    public static final String KEY_ALGORITHM = "AES";
    /**
     * With NoPadding the cipher accepts only whole 16-byte blocks, and doFinal fails on anything
     * else.
     */
    public static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    public static final String TAG = "AESCoder";
    public static final String ENCODING = "UTF-8";

    // The same cipher as the text form and decryptBytes, which read these files back.
    private static String getDefaultTransformation() {
        return CIPHER_ALGORITHM;
    }

    /**
     * Builds the 16-character IV by appending the digits 1 to 8 twice, giving 1234567812345678;
     * encryption and decryption must use the same value.
     */
    private static String getDefaultIv() {
        StringBuilder iv = new StringBuilder();

        int n;
        for (n = 1; n < 9; ++n) {
            iv.append("" + n);
        }

        for (n = 1; n < 9; ++n) {
            iv.append("" + n);
        }

        return iv.toString();
    }

    /**
     * Returns Base64 ciphertext, or null when content is null, when the key is not 16 characters
     * long or when any step throws; a null key throws inside the try and also yields null.
     */
    public static String encrypt(String content, String key) {
        String encryptContent = null;

        try {
            if (content == null) {
                HFLogger.i(TAG, "AES加密出错:Key为空null");
            } else if (key.length() == 16) {
                byte[] rawKey = key.getBytes(ENCODING);
                SecretKeySpec sksSpec = new SecretKeySpec(rawKey, KEY_ALGORITHM);
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                IvParameterSpec iv = new IvParameterSpec(getDefaultIv().getBytes(ENCODING));
                cipher.init(Cipher.ENCRYPT_MODE, sksSpec, iv);
                byte[] byteContent = content.getBytes(ENCODING);
                int currentLen = byteContent.length;

                // NoPadding mode: pad with spaces up to the block size
                while (currentLen % 16 != 0) {
                    ++currentLen;
                }

                // Example: 20 content bytes give currentLen 32, so bytes 0 to 19 are copied and
                // bytes 20 to 31 become spaces (byte 32).
                byte[] finalByte = new byte[currentLen];

                for (int i = 0; i < currentLen; ++i) {
                    if (i < byteContent.length) {
                        finalByte[i] = byteContent[i];
                    } else {
                        finalByte[i] = 32;
                    }
                }

                byte[] result = cipher.doFinal(finalByte);
                // NO_WRAP keeps the whole Base64 text on one line.
                encryptContent = Base64.encodeToString(result, Base64.NO_WRAP);
                encryptContent = stripLineBreaks(encryptContent);
            } else {
                HFLogger.i(TAG, "AES加密出错:Key长度不是16位");
            }
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }

        return encryptContent;
    }

    /**
     * Encrypts inFile into outFile with the default transformation and IV; FileOutputStream
     * overwrites any existing outFile.
     */
    public static void encrypt(File inFile, File outFile, String sKey) throws Exception {
        aesFile(inFile, outFile, sKey, true, getDefaultTransformation(), getDefaultIv());
    }

    public static void encrypt(File inFile, File outFile, String sKey, String transformation, String iv) throws Exception {
        aesFile(inFile, outFile, sKey, true, transformation, iv);
    }

    /**
     * Streams inFile through the cipher into outFile in 1024-byte reads. isEncode selects encrypt
     * or decrypt mode, and an empty iv initialises the cipher without an IV parameter.
     */
    public static void aesFile(File inFile, File outFile, String sKey, boolean isEncode, String transformation, String iv) throws Exception {
        FileInputStream is = null;

        FileOutputStream out = null;
        CipherOutputStream cos = null;
        Cipher cipher;
        try {
            byte[] rawKey = sKey.getBytes("UTF-8");
            SecretKeySpec sksSpec = new SecretKeySpec(rawKey, "AES");
            cipher = Cipher.getInstance(transformation);

            if (TextUtils.isEmpty(iv)) {
                cipher.init(isEncode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sksSpec);
            } else {
                IvParameterSpec ivp = new IvParameterSpec(iv.getBytes("UTF-8"));
                cipher.init(isEncode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sksSpec, ivp);
            }

            is = new FileInputStream(inFile);
            out = new FileOutputStream(outFile);
            cos = new CipherOutputStream(out, cipher);
            byte[] buf = new byte[1024];

            int len;
            // Counts plaintext bytes so the padding step knows how full the last block is.
            long total = 0;
            while ((len = is.read(buf)) != -1) {
                cos.write(buf, 0, len);
                total += len;
            }
            // NoPadding mode: pad with spaces up to the block size, as the text form does
            if (isEncode && transformation.endsWith("NoPadding")) {
                // Example: a 1000-byte file leaves total at 1000, and 8 spaces bring it to 1008, a
                // multiple of 16.
                for (; total % 16 != 0; total++) {
                    cos.write(32);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Each listed checked failure is rethrown as a new exception of the same type, without
            // the original message or cause; exceptions of other types pass through unchanged.
            throw new UnsupportedEncodingException();
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException();
        } catch (NoSuchPaddingException e) {
            throw new NoSuchPaddingException();
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException();
        } catch (IOException e) {
            throw new IOException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException();
        } finally {
            // The cipher stream closes first, so its close finishes the cipher and flushes the
            // last block into out before out itself is closed.
            HFIOUtils.safeClose(cos);
            HFIOUtils.safeClose(is);
            HFIOUtils.safeClose(out);
        }

    }

    /**
     * Decodes the Base64 content and decrypts it with the default IV. It returns the text with
     * trailing spaces removed, or null on a null or wrong-length key or on any failure.
     */
    public static String decrypt(String content, String sKey) {
        String decryptContent = null;

        try {
            if (sKey == null) {
                HFLogger.i(TAG, "AES解密出错:Key为空null");
            } else if (sKey.length() != 16) {
                HFLogger.i(TAG, "AES解密出错：Key长度不是16位");
            } else {
                byte[] raw = sKey.getBytes(ENCODING);
                SecretKeySpec skeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                IvParameterSpec iv = new IvParameterSpec(getDefaultIv().getBytes(ENCODING));
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                // The decoded length must be a multiple of 16; otherwise doFinal throws and null
                // is returned.
                byte[] encryptedWithoutB64 = Base64.decode(content, Base64.NO_WRAP);
                byte[] orig = cipher.doFinal(encryptedWithoutB64);
                decryptContent = stripPadding(new String(orig, ENCODING));
            }
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }

        return decryptContent;
    }

    /**
     * Works like decrypt but takes raw ciphertext bytes, such as the contents of a file written by
     * encrypt(File, File, String).
     */
    public static String decryptBytes(byte[] bytes, String sKey) {
        String decryptContent = null;

        try {
            if (sKey == null) {
                HFLogger.i(TAG, "AES解密出错:Key为空null");
            } else if (sKey.length() != 16) {
                HFLogger.i(TAG, "AES解密出错：Key长度不是16位");
            } else {
                byte[] raw = sKey.getBytes(ENCODING);
                SecretKeySpec skeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                IvParameterSpec iv = new IvParameterSpec(getDefaultIv().getBytes(ENCODING));
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                byte[] orig = cipher.doFinal(bytes);
                decryptContent = stripPadding(new String(orig, ENCODING));
            }
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }

        return decryptContent;
    }

    // Drops the trailing spaces that encrypt pads the content with (NoPadding mode)
    private static String stripPadding(String s) {
        return s.replaceAll(" +\\z", "");
    }

    private static String stripLineBreaks(String s) {
        // Returns null for null input; otherwise it removes every carriage return and newline.
        return s == null ? null : s.replaceAll("\\r", "").replaceAll("\\n", "");
    }
}
