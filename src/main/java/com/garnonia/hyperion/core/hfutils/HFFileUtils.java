package com.garnonia.hyperion.core.hfutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HFFileUtils {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, so only folders recurse. Children
        // go first because a folder must be empty to delete. Only the top delete decides the
        // result, and a missing path gives false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    public static boolean deleteDirectory(String path) {
        return delete(path);
    }

    /**
     * Copies what from holds into to, over files of the same name, then deletes from.
     */
    public static boolean copyFolder(File from, File to) throws IOException {
        // Files in to with no match in from are kept. A copy failure throws before from is
        // deleted, so the source survives it.
        copy(from, to);
        delete(from.getAbsolutePath());
        // Always true, since failures come as IOException.
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot make " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
        } else {
            FileInputStream in = new FileInputStream(from);
            FileOutputStream out = new FileOutputStream(to);
            try {
                // Each file is read whole into memory, and both streams are closed even when this
                // fails.
                out.write(HFIOUtils.readAllBytes(in));
            } finally {
                HFIOUtils.safeClose(in);
                HFIOUtils.safeClose(out);
            }
        }
    }

    /**
     * Puts from in the place of to: to's old content is gone.
     */
    public static boolean replaceFolder(File from, File to) throws IOException {
        // to is cleared first because renameTo cannot replace a folder that has content.
        delete(to.getAbsolutePath());
        // Rename moves everything at once on one file system. Across mounts it fails, and the
        // content is copied instead.
        if (from.renameTo(to)) {
            return true;
        }
        return copyFolder(from, to);
    }

    /**
     * Makes the parent folders of path (and path itself when it ends with "/"); null on failure.
     */
    public static File newFileWithPath(String path) {
        File file = new File(path);
        // Example: "a/b/" makes a/b, and "a/b/c.txt" makes a/b but not c.txt. A bare name has no
        // parent and makes nothing.
        File folder = path.endsWith("/") ? file : file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        return file;
    }
}
