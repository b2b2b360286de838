/*
 * Extracts a zip into a directory while enforcing a maximum number of files and a maximum number
 * of extracted bytes, and rejects entries whose path leaves the target. Limits are checked before
 * and during writing, and every outcome is reported through the future instead of an exception.
 */
package de.cydara.uppt.util;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks a zip file within the given limits
     * Note: Runs blocking - has to be called with executeBlocking
     * @param future completed with numberOfFiles, totalExtractedSize (bytes) and targetDirectory, failed if a limit is
     *               exceeded or an entry would be extracted outside the target directory
     */
    public static void UNZIP(String targetDirectory, String zipFilePath, long maxTotalExtractedSizeInMB, int maxNumberOfFiles,
                             Future<Object> future) {

        // Absolute and normalized so that the startsWith check below compares resolved name
        // elements.
        Path target = new File(targetDirectory).toPath().toAbsolutePath().normalize();
        // Converts megabytes to bytes, e.g. 5 MB gives 5 * 1024 * 1024 = 5242880.
        long maxTotalExtractedSize = maxTotalExtractedSizeInMB * 1024 * 1024;
        long totalExtractedSize = 0;
        int numberOfFiles = 0;

        try (ZipFile zipFile = new ZipFile(zipFilePath)) {

            // Only non-directory entries count, so a zip with 2 files in 3 folders passes a limit
            // of 2.
            long zippedFiles = zipFile.stream().filter(entry -> !entry.isDirectory()).count();
            if(zippedFiles > maxNumberOfFiles) {
                future.fail("Zip "+zipFilePath+" holds "+zippedFiles+" files, more than "+maxNumberOfFiles);
                return;
            }

            Files.createDirectories(target);

            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // An entry such as "../x" under /data/out normalizes to /data/x, and an absolute
                // entry name replaces the target entirely.
                Path entryPath = target.resolve(entry.getName()).normalize();

                // Path.startsWith compares whole name elements, so /data/outer does not count as
                // inside /data/out.
                if(!entryPath.startsWith(target)) {
                    future.fail("Zip entry "+entry.getName()+" would be extracted outside of "+targetDirectory);
                    return;
                }
                if(entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    continue;
                }

                // Entries need not list their parent folders, so the folders are created here.
                Files.createDirectories(entryPath.getParent());

                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = Files.newOutputStream(entryPath)) {
                    int read;
                    while((read = in.read(buffer)) != -1) {
                        totalExtractedSize += read;
                        // Counted on the bytes actually read rather than on the size the entry
                        // declares, and checked before writing, so the chunk that crosses the
                        // limit is never written.
                        if(totalExtractedSize > maxTotalExtractedSize) {
                            future.fail("Zip "+zipFilePath+" extracts to more than "+maxTotalExtractedSizeInMB+" MB");
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // Counts only files extracted completely.
                numberOfFiles++;
            }

        } catch (IOException e) {
            // Covers an unreadable zip as well as failures to create folders or write files.
            future.fail(e);
            return;
        }

        future.complete(new JsonObject().put("numberOfFiles", numberOfFiles).put("totalExtractedSize", totalExtractedSize)
                .put("targetDirectory", targetDirectory));
    }
}
