/*
 * Checks that ZipUtils.UNZIP fails its future both for an entry whose name leaves the target
 * folder and for a zip passed a size argument of 0. Each zip is written into target by the zip
 * helper, with a single 10-byte entry.
 */
package de.cydara.uppt.util;

import io.vertx.core.Future;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZipUtilsTest {

    @Test
    public void refusesEntriesOutsideTargetAndZipsOverSizeLimit() throws Exception {
        Future<Object> escaping = Future.future();
        ZipUtils.UNZIP("target/unzip/escaping", zip("../escaped.txt"), 1, 10, escaping);
        assertTrue(escaping.failed());
        // "../escaped.txt" under target/unzip/escaping would land at this path, so its absence
        // shows nothing was written outside the target folder.
        assertFalse(new File("target/unzip/escaped.txt").exists());

        Future<Object> oversized = Future.future();
        ZipUtils.UNZIP("target/unzip/oversized", zip("file.txt"), 0, 10, oversized);
        assertTrue(oversized.failed());
    }

    //A zip with one entry of 10 bytes
    private static String zip(String entryName) throws IOException {
        // The target folder must already exist, or createTempFile throws.
        File zip = File.createTempFile("test", ".zip", new File("target"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            // Ten zero bytes; closing the stream at the end of the try writes the zip directory
            // before the path is returned.
            out.write(new byte[10]);
        }
        return zip.getPath();
    }
}
