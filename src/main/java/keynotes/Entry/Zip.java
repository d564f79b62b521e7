package keynotes.Entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the backup data file and its checksum file into one zip (the .knb file).
 */
class Zip {

    // Each file is stored under its own name, without its folder
    static void zipFiles(String dataFile, String sha1File, String outputFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile));
        try {
            byte[] buffer = new byte[4096];
            for (String name : new String[] { dataFile, sha1File }) {
                File file = new File(name);
                // Only the file name is stored. If both paths end in the same name, putNextEntry
                // throws for the duplicate entry.
                zos.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream fis = new FileInputStream(file);
                int len;
                // The loop stops at end of file, where read returns -1.
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                zos.closeEntry();
            }
        } finally {
            // Closing writes the zip's central directory. Without it the file can't be opened as a
            // zip.
            zos.close();
        }
    }
}
