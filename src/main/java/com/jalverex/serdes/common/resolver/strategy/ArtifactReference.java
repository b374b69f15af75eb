package com.jalverex.serdes.common.resolver.strategy;

/**
 * Identifies a schema in the registry.
 */
public class ArtifactReference {
    private final Long contentId;

    /**
     * Package-private, so other packages build references through ArtifactReferenceBuilder.
     */
    ArtifactReference(Long contentId) {
        this.contentId = contentId;
    }

    public Long getContentId() {
        return contentId;
    }
}
