package com.talrodex.upload.api;

import com.google.protobuf.Empty;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the upload service and its part storage.
 */
public class UploadServiceStub extends UploadServiceGrpc.UploadServiceImplBase {

    private final Map<String, UploadRequest> uploads = new ConcurrentHashMap<>();
    private final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    private final Path out;
    private final long partSize;

    public UploadServiceStub(Path out, long partSize) throws IOException {
        this.out = out;
        this.partSize = partSize;
        http.createContext("/", exchange -> {
            try {
                Files.write(out.resolve(exchange.getRequestURI().getPath().substring(1)), exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, -1);
            } catch (IOException e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        http.start();
    }

    public static void main(String[] args) throws Exception {
        Server server = new UploadServiceStub(Path.of(args[1]), Long.parseLong(args[2])).serve(Integer.parseInt(args[0]));
        System.out.println("Listening on port " + server.getPort());
        server.awaitTermination();
    }

    public Server serve(int port) throws IOException {
        return NettyServerBuilder.forPort(port).addService(this).sslContext(GrpcSslContexts
                .forServer(new File("src/main/resources/combined.crt"), new File("stubs/server.key")).build()).build().start();
    }

    @Override
    public void upload(UploadRequest request, StreamObserver<UploadResponse> response) {
        String id = UUID.randomUUID().toString();
        uploads.put(id, request);
        UploadResponse.Builder reply = UploadResponse.newBuilder().setId(id);
        for (long start = 0; start < request.getSize(); start += partSize) {
            reply.addPartsBuilder().setStart(start).setLength(Math.min(partSize, request.getSize() - start))
                    .setUrl("http://localhost:" + http.getAddress().getPort() + "/" + id + "." + start / partSize);
        }
        response.onNext(reply.build());
        response.onCompleted();
    }

    @Override
    public void finished(FinishedRequest request, StreamObserver<Empty> response) {
        // An unknown id fails here.
        UploadRequest upload = uploads.remove(request.getUploadId());
        try (OutputStream file = Files.newOutputStream(out.resolve(upload.getFileName()))) {
            for (long part = 0; part * partSize < upload.getSize(); part++) {
                Files.copy(out.resolve(request.getUploadId() + "." + part), file);
            }
            response.onNext(Empty.getDefaultInstance());
            response.onCompleted();
        } catch (IOException e) {
            response.onError(e);
        }
    }
}
