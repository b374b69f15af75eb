package com.jalverex.serdes.common.resolver;

import com.jalverex.serdes.common.resolver.strategy.ArtifactReference;

/**
 * A schema resolved from the registry, and the reference that identifies it there.
 *
 * @param <S> the parsed form of the schema
 */
public class SchemaLookUpResults<S> {
    private final ParsedSchema<S> parsedSchema;
    /**
     * For a destination lookup this holds only the content id; for a header lookup, the reference
     * read from the headers.
     */
    private final ArtifactReference artifactReference;

    public SchemaLookUpResults(ParsedSchema<S> parsedSchema, ArtifactReference artifactReference) {
        this.parsedSchema = parsedSchema;
        this.artifactReference = artifactReference;
    }

    public ParsedSchema<S> getParsedSchema() {
        return parsedSchema;
    }

    public ArtifactReference getArtifactReference() {
        return artifactReference;
    }
}
