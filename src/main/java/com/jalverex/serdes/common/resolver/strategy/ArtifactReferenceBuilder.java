/*
 * Builds an ArtifactReference from the last content id given; if none was given, the id is null.
 */
package com.jalverex.serdes.common.resolver.strategy;

public class ArtifactReferenceBuilder {
    private Long contentId;

    public ArtifactReferenceBuilder contentId(Long contentId) {
        this.contentId = contentId;
        return this;
    }

    public ArtifactReference build() {
        return new ArtifactReference(contentId);
    }
}
