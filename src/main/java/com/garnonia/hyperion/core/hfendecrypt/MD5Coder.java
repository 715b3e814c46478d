/*
 * Computes a short form of a file's MD5. The file is fed to the digest in 8 KB blocks, the 16-byte
 * result becomes 32 lowercase hex digits, and 16 of those are kept.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Coder {

    /**
     * The 16 middle hex digits (8 to 24) of the file's MD5, lower case; null when unreadable.
     */
    public static String shortMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            // Example: of the 32 hex digits, characters 8 through 23 are kept, which are the
            // digest's bytes 4 to 11.
            return hex.substring(8, 24);
        } catch (Exception e) {
            return null;
        } finally {
            HFIOUtils.safeClose(in);
        }
    }
}
