/*
 * Starts the upload service stub on a free port with four-byte parts, points Uploader at it
 * through system properties, and uploads a thirteen-byte file.
 */
package com.talrodex.upload.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrodex.upload.api.UploadServiceStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploaderTest {

    @TempDir
    Path dir;

    private void upload(String out) throws IOException {
        System.setProperty("upload.host", "localhost");
        // Port 0 lets the server pick a free port.
        System.setProperty("upload.port", "" + new UploadServiceStub(dir.resolve(out), 4).serve(0).getPort());
        new Uploader().upload(Files.writeString(dir.resolve("f"), "several parts"));
    }

    @Test
    void sendsFileOfSeveralPartsWhole() throws IOException {
        Files.createDirectory(dir.resolve("out"));
        upload("out");
        // Thirteen bytes give parts starting at 0, 4, 8 and 12, and the stub joins them back in
        // that order.
        assertEquals("several parts", Files.readString(dir.resolve("out/f")));
    }

    @Test
    void refusedPartFailsUploadWithoutFinished() {
        // Refused for a missing folder; finished would throw another exception.
        assertThrows(IOException.class, () -> upload("missing"));
    }
}
