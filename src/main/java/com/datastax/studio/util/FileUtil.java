/*
 * Two static helpers. One expands a leading tilde in a path string to the user.home system
 * property. The other replaces a file's content safely: a caller-supplied function writes into a
 * sibling ".tmp" file, which is then moved over the target, so the target never holds half-written
 * data.
 */
package com.datastax.studio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    public static String replaceHomeDirectoryReferences(final String s) {
        if (s != null) {
            if (System.getProperty("user.home") != null) {
                // The "^~" pattern matches only a tilde at the very start, so with user.home
                // "/home/u", "~/data" becomes "/home/u/data" while "a~b" is returned unchanged.
                return s.replaceFirst("^~", System.getProperty("user.home"));
            }

            return s;
        }
        return null;
    }

    /** Update the file by writing changes into a temp file and then replacing the existing file. */
    public static void rewriteAtomically(final File file,
        final Consumer<File> fileWritingFunction) {
        boolean success = false;
        // The temp path is the target path plus ".tmp", so a leftover temp file with that name is
        // reused rather than created again.
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        try {
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    throw new RuntimeException(
                        String.format("Cannot create file: %s", file.getAbsolutePath()));
                }
            }
            if (!tempFile.exists()) {
                boolean created = tempFile.createNewFile();
                if (!created) {
                    throw new RuntimeException(String
                        .format("Cannot create temporary file: %s", tempFile.getAbsolutePath()));
                }
            }

            // The writer gets the temp file, not the target, so the target keeps its old content
            // until the move succeeds.
            fileWritingFunction.accept(tempFile);

            // If the file system cannot move atomically, Files.move throws an IOException, which
            // is wrapped below.
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            success = true;
        } catch (IOException io) {
            throw new RuntimeException(io);
        } finally {
            // Cleanup runs only on failure, including an unchecked exception from the writer;
            // after a successful move the temp file no longer exists.
            if (!success) {
                if (!FileUtils.deleteQuietly(tempFile)) {
                    logger.warn("Failed to delete temp file {}", tempFile.getAbsoluteFile());
                }
            }
        }
    }

}
