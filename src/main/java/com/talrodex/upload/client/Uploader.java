/*
 * Uploads each file named on the command line in parts. A blocking gRPC call sends the file name
 * and size and gets back an upload id and a list of parts, each with a URL, a start offset and a
 * length. Each part's byte range is then read from the file and sent with an HTTP PUT, one part
 * after another. Once all parts succeed, a finished call carrying the id closes the upload. The
 * gRPC stub and HTTP client are built once per instance and reused for every file it handles.
 */
package com.talrodex.upload.client;

import com.talrodex.upload.api.FinishedRequest;
import com.talrodex.upload.api.Part;
import com.talrodex.upload.api.UploadRequest;
import com.talrodex.upload.api.UploadResponse;
import com.talrodex.upload.api.UploadServiceGrpc;
import com.talrodex.upload.client.utils.ByteSizeValue;
import com.google.common.io.ByteStreams;

import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class Uploader {

    private final UploadServiceGrpc.UploadServiceBlockingStub service;
    private final CloseableHttpClient client;

    /**
     * Host and port come from the upload.host and upload.port system properties. The TLS authority
     * is fixed whatever the host, so the certificate is checked against that name, using the
     * combined.crt classpath resource as trust. HTTP retries are off, so a failed PUT reaches
     * upload at once.
     */
    public Uploader() throws SSLException {
        ManagedChannel channel = NettyChannelBuilder
                .forAddress(System.getProperty("upload.host", "upload-api.example"), Integer.getInteger("upload.port", 443))
                .keepAliveWithoutCalls(true)
                .keepAliveTime(15, TimeUnit.MINUTES)
                .overrideAuthority("upload-api.example")
                .sslContext(GrpcSslContexts.forClient()
                        .trustManager(Uploader.class.getResourceAsStream("/combined.crt"))
                        .build())
                .build();
        service = UploadServiceGrpc.newBlockingStub(channel);
        client = HttpClientBuilder.create()
                .disableAutomaticRetries()
                .build();
    }

    public static void main(String[] args) throws IOException {
        Uploader uploader = new Uploader();
        // Files go in argument order, and an exception on one file skips all later ones.
        for (String arg : args) {
            uploader.upload(Path.of(arg));
        }
    }

    public void upload(Path path) throws IOException {
        System.out.println("Starting on " + path);

        // The server splits the file by the reported size, and the loop only follows the ranges it
        // returns.
        UploadResponse uploadResponse = service.upload(newUpload(path));
        int count = 0;
        List<Part> parts = uploadResponse.getPartsList();
        for (Part part : parts) {
            count++;
            System.out.printf("\tPart %s/%s: %s%n", count, parts.size(), new ByteSizeValue(part.getLength()));

            HttpPut httpPut = new HttpPut(part.getUrl());

            try {
                httpPut.setEntity(newBody(path, part.getStart(), part.getLength()));
                // Only status 200 counts as success, so even other 2xx codes throw.
                // Try-with-resources releases the response either way.
                try (CloseableHttpResponse response = client.execute(httpPut)) {
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Upload failed! " + response.getStatusLine());
                    }
                }
            } catch (Exception ex) {
                // The same exception is rethrown after logging, so the loop stops at the first
                // failed part.
                System.out.printf("Failed to upload%n");
                ex.printStackTrace();
                throw ex;
            }
        }

        // Reached only after every part returned 200; a failed part throws, so finished is
        // never sent for an incomplete upload.
        service.finished(newFinished(uploadResponse.getId()));
        System.out.printf("%s uploaded successfully.%n", path);
    }

    /**
     * The size is read from disk when this request is built, and the server derives every part
     * range from it.
     */
    private UploadRequest newUpload(Path path) throws IOException {
        return UploadRequest.newBuilder()
                .setFileName(path.getFileName().toString())
                .setSize(Files.size(path))
                .build();
    }

    private FinishedRequest newFinished(String id) {
        return FinishedRequest.newBuilder().setUploadId(id).build();
    }

    /**
     * Each part opens its own channel positioned at start. The limit stops reading after length
     * bytes, which matches the length declared on the entity. For example, start 10485760 and
     * length 5242880 sends bytes 10485760 through 15728639.
     */
    private HttpEntity newBody(Path path, long start, long length) throws IOException {
        try {
            FileChannel ch = FileChannel.open(path, StandardOpenOption.READ);
            InputStream is = Channels.newInputStream(ch.position(start));
            long startTime = System.nanoTime();
            // Body covers only this part's byte range and reports progress while being sent
            return new InputStreamEntity(new ReportingInputStream(ByteStreams.limit(is, length), 30, TimeUnit.SECONDS) {
                @Override
                public void onRead() {
                    logProgress();
                }

                @Override
                public void close() throws IOException {
                    // Logging after close prints the final byte total for the part.
                    super.close();
                    logProgress();
                }

                private void logProgress() {
                    long read = readCount();
                    // From the elapsed milliseconds; the check below avoids division by zero.
                    long durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                    // For example, 5242880 bytes read in 2000 ms gives 2621440 bytes per second.
                    // Under one millisecond, the raw byte count is shown as the rate.
                    String perSecond = new ByteSizeValue(durationMillis > 0 ? read * 1000 / durationMillis : read).toString();
                    System.out.printf("\t\t%s @ %s/s%n", new ByteSizeValue(read), perSecond);
                }
            }, length, ContentType.APPLICATION_OCTET_STREAM);
        } catch (IOException e) {
            // The IOException is wrapped unchecked, so it is caught by upload's catch-all rather
            // than escaping upload unreported.
            throw new RuntimeException("Failed to upload " + path, e);
        }
    }
}
