package ota;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the firmware image for the transfer.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] readBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
