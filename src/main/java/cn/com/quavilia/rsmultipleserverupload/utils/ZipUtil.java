/*
 * Extracts each entry of a zip file into destDir, creating directories as needed and overwriting
 * files of the same name. Before writing, it checks that the entry's resolved path stays inside
 * destDir.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive (names in GBK unless the archive marks them UTF-8).
 */
public class ZipUtil {

    public static void deCompress(String zipPath, String destDir) throws IOException {
        // Names are decoded as GBK unless an entry sets the UTF-8 flag, in which case
        // ZipInputStream uses UTF-8.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath), Charset.forName("GBK"))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                String base = new File(destDir).getCanonicalPath();
                String path = file.getCanonicalPath();
                // Canonical paths resolve .. and links. Comparing against base plus the separator
                // keeps /out2/a from passing for base /out. An entry such as ../x throws before
                // anything is written.
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry is outside the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // File entries may come without their directory entries, so the parent folders are
                // made first.
                file.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(file)) {
                    int length;
                    // read returns -1 at the end of the current entry, which ends this copy.
                    while ((length = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                }
            }
        }
    }
}
