/*
 * Round-trip tests for AES on text and files, for DES with a generated key, and a check of the
 * short MD5 of a file. They check that decrypting gives back the original data, that a key of the
 * wrong length gives null instead of an exception, and that a missing file gives null.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoderTest {

    /**
     * Sixteen characters, the only key length the AES tests expect to work.
     */
    private static final String KEY = "0123456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aesTextRoundTripsOnlyWithSixteenCharacterKey() {
        String secret = AESCoder.encrypt("{\"plugin\":\"行情\"}", KEY);
        assertEquals("{\"plugin\":\"行情\"}", AESCoder.decrypt(secret, KEY));
        // The key "short" has five characters, so both encrypt and decrypt return null instead of
        // throwing.
        assertNull(AESCoder.encrypt("text", "short"));
        assertNull(AESCoder.decrypt(secret, "short"));
    }

    @Test
    public void aesFileDecryptsBack() throws Exception {
        File plain = folder.newFile("page.js");
        Files.write(plain.toPath(), "var a = '页面';".getBytes("UTF-8"));
        File secret = folder.newFile("page.js.encrypted");
        // Encrypts the plain file's bytes into the second file, which is read back raw below.
        AESCoder.encrypt(plain, secret, KEY);

        byte[] bytes = HFIOUtils.readAllBytesAndClose(new FileInputStream(secret));
        // The length is a multiple of the 16-byte AES block, so the output is padded to whole
        // blocks.
        assertEquals(0, bytes.length % 16);
        assertEquals("var a = '页面';", AESCoder.decryptBytes(bytes, KEY));
    }

    @Test
    public void desRoundTripsWithGeneratedKey() throws Exception {
        byte[] key = DESCoder.initKey();
        byte[] data = "交易密码".getBytes("UTF-8");
        // A key from initKey must decode what it encoded, and the UTF-8 bytes must match exactly.
        assertArrayEquals(data, DESCoder.decode(DESCoder.encode(data, key), key));
    }

    @Test
    public void shortMd5IsMiddleOfFileMd5() throws Exception {
        File file = folder.newFile("a.txt");
        // The expected value is the middle 16 of the 32 hex digits: the first 8 and last 8 are
        // dropped.
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        // md5("hello") = 5d41402abc4b2a76b9719d911017c592
        assertEquals("bc4b2a76b9719d91", MD5Coder.shortMd5(file));
        // A file that does not exist gives null, not an exception.
        assertNull(MD5Coder.shortMd5(new File(folder.getRoot(), "missing")));
    }
}
