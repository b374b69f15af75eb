/*
 * STAND-IN for the schema registry, which these machines lack; not the registry itself.
 * A small HTTP server on loopback that serves, under /apis/registry/v3, the two requests the library's
 * DefaultSchemaResolver makes, from schemas given when it starts:
 *   GET /groups/default/artifacts/{artifactId}/versions/branch=latest  ->  {"contentId": N}
 *   GET /ids/contentIds/{N}                                             ->  the raw schema
 * Each file's content becomes the latest version of its artifact; content ids are 1, 2, ... and the same content
 * keeps its id. Anything else is answered 404.
 * Run: java stubs/com/jalverex/serdes/stubs/SchemaRegistryStub.java PORT ARTIFACT=FILE...
 */
package com.jalverex.serdes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchemaRegistryStub {
    private static final String BASE_PATH = "/apis/registry/v3";
    private static final Pattern LATEST_VERSION = Pattern.compile(BASE_PATH + "/groups/default/artifacts/([^/]+)/versions/branch=latest");
    /**
     * Ids here are at most nine digits; longer ids get 404, though registry content ids are longs.
     */
    private static final Pattern CONTENT = Pattern.compile(BASE_PATH + "/ids/contentIds/([1-9][0-9]{0,8})");

    private final List<String> contents = new ArrayList<>();
    private final Map<String, Integer> contentIdsByArtifact = new HashMap<>();
    private final HttpServer server;

    private SchemaRegistryStub(int port, Map<String, byte[]> schemas) throws IOException {
        schemas.forEach((artifactId, schema) -> {
            String content = new String(schema, StandardCharsets.ISO_8859_1);
            if (!contents.contains(content)) {
                contents.add(content);
            }
            // Each artifact holds a single version here, whereas the registry keeps every version
            // and branch=latest gives the newest.
            contentIdsByArtifact.put(artifactId, contents.indexOf(content) + 1);
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @param port the port to listen on, 0 for any free one
     * @param schemas the raw schemas by artifact id
     */
    public static SchemaRegistryStub start(int port, Map<String, byte[]> schemas) throws IOException {
        return new SchemaRegistryStub(port, schemas);
    }

    /** The base URL that the library's registry URL setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean get = "GET".equals(exchange.getRequestMethod());
        String body = null;
        Matcher matcher = LATEST_VERSION.matcher(path);
        if (get && matcher.matches()) {
            Integer contentId = contentIdsByArtifact.get(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8));
            body = contentId == null ? null : "{\"contentId\":" + contentId + "}";
        } else if (get && (matcher = CONTENT.matcher(path)).matches()) {
            int contentId = Integer.parseInt(matcher.group(1));
            body = contentId > contents.size() ? null : contents.get(contentId - 1);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, byte[]> schemas = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] artifact = args[i].split("=", 2);
            schemas.put(artifact[0], Files.readAllBytes(Path.of(artifact[1])));
        }
        System.out.println("Schema registry stand-in listening at " + start(Integer.parseInt(args[0]), schemas).url());
    }
}
