/*
 * Resolves a destination's schema with two registry GETs: the latest version of the artifact named
 * after the URL-encoded destination in group default, whose JSON gives a contentId, then the raw
 * schema under that content id, parsed by the SchemaParser set through setSchemaParser. Results
 * are kept in two concurrent maps, one by destination and one by content id, so a lookup by
 * destination and a lookup by a message's header reuse one parsed schema for the same content.
 * configure must run before any lookup, since every request URL starts with the configured
 * registry URL, and close empties both maps so later lookups ask the registry again.
 */
package com.jalverex.serdes.common.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.resolver.config.BaseProperties;
import com.jalverex.serdes.common.resolver.data.Record;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReference;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReferenceBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves schemas from the schema registry over HTTP, with its core REST API (v3), and keeps what it resolved.
 * The schema for a destination is the latest version of the artifact named after the destination, in group {@code default}.
 *
 * @param <T> the type of the objects that the schemas describe
 * @param <S> the parsed form of the schemas
 */
public class DefaultSchemaResolver<T, S> implements SchemaResolver<T, S> {
    /** The registry's base URL, e.g. {@code http://localhost:8081/apis/registry/v3}. */
    public static final String REGISTRY_URL = "solace.registry.url";

    /**
     * One mapper for all instances, used only to read the version response into a tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One client per resolver, reused for every GET.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Filled only when a whole lookup succeeds: if the mapping function throws, computeIfAbsent
     * records nothing, so a failed destination is fetched again on the next call.
     */
    private final Map<String, SchemaLookUpResults<S>> schemasByDestination = new ConcurrentHashMap<>();
    /**
     * Filled both by header lookups and from inside destination lookups, so a destination and a
     * header naming the same content share an entry.
     */
    private final Map<Long, SchemaLookUpResults<S>> schemasByContentId = new ConcurrentHashMap<>();
    /**
     * Each request path starts with a slash and is appended as given, so a URL ending in a slash
     * would yield a double slash.
     */
    private String registryUrl;
    /**
     * Needed before the first lookup that misses the cache, because parsing runs inside the
     * mapping function.
     */
    private SchemaParser<S, T> schemaParser;

    public DefaultSchemaResolver() {
        // Nothing to do
    }

    @Override
    public void configure(Map<String, ?> properties) {
        // Any object is accepted and turned into text with toString.
        Object url = properties.get(REGISTRY_URL);
        if (url == null) {
            // E.g. the message reads: Key "solace.registry.url" must be the registry's URL, got:
            // null.
            throw new IllegalStateException(BaseProperties.createErrorString("the registry's URL", REGISTRY_URL, null));
        }
        registryUrl = url.toString();
    }

    @Override
    public void setSchemaParser(SchemaParser<S, T> schemaParser) {
        this.schemaParser = schemaParser;
    }

    @Override
    public SchemaLookUpResults<S> resolveSchema(Record<T> record) {
        String destinationName = record.getMetadata().getDestinationName();
        // The inner resolveSchema call runs computeIfAbsent on the other map, not this one.
        return schemasByDestination.computeIfAbsent(destinationName, name -> {
            String what = "the latest schema of destination " + name;
            // Keeps the name as one path segment: "a/b" becomes "a%2Fb", and a space becomes "+".
            String artifactId = URLEncoder.encode(name, StandardCharsets.UTF_8);
            byte[] body = get("/groups/default/artifacts/" + artifactId + "/versions/branch=latest", what);
            JsonNode contentId;
            try {
                // path gives a missing node instead of null when the field is absent, so the check
                // below handles both a missing and a non-numeric value.
                contentId = MAPPER.readTree(body).path("contentId");
            } catch (IOException e) {
                throw new SerializationException("Failed to read " + what, e);
            }
            // E.g. {"contentId":1} passes and yields 1; {} or {"contentId":"x"} fails here.
            if (!contentId.canConvertToLong()) {
                throw new SerializationException("No contentId in " + what);
            }
            // Going through the content-id lookup fetches the raw schema only once per content id,
            // however many destinations share it.
            return resolveSchema(new ArtifactReferenceBuilder().contentId(contentId.asLong()).build());
        });
    }

    @Override
    public SchemaLookUpResults<S> resolveSchema(ArtifactReference reference) {
        // A reference built from messages with no schema id header carries a null content id,
        // which ends here.
        if (reference == null || reference.getContentId() == null) {
            throw new SerializationException("No schema reference: the schema-id header is missing");
        }
        return schemasByContentId.computeIfAbsent(reference.getContentId(), contentId -> {
            // E.g. content id 1 requests "/ids/contentIds/1".
            byte[] rawSchema = get("/ids/contentIds/" + contentId, "the schema with content id " + contentId);
            // If parsing throws, the exception propagates and the content id stays uncached; the
            // stored result keeps the reference that started the lookup.
            return new SchemaLookUpResults<>(new ParsedSchema<>(schemaParser.parseSchema(rawSchema), rawSchema), reference);
        });
    }

    private byte[] get(String path, String what) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(registryUrl + path)).GET().build();
        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only 200 is accepted; an unknown destination typically gives "Registry answered 404
            // for the latest schema of destination unknown".
            if (response.statusCode() != 200) {
                throw new SerializationException("Registry answered " + response.statusCode() + " for " + what);
            }
            return response.body();
        } catch (IOException | InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // callers that check it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new SerializationException("Failed to fetch " + what + " from the registry", e);
        }
    }

    @Override
    public void close() {
        // Only the caches are cleared; the URL and client stay, so the resolver keeps working if
        // used again.
        schemasByDestination.clear();
        schemasByContentId.clear();
    }
}
