package com.jalverex.serdes.registry.version.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the version information that the build writes into {@code version.properties}, beside the given class.
 */
public final class VersionInfoUtil {

    private VersionInfoUtil() {
        // Static methods only
    }

    /**
     * @param clazz a class of the artifact, whose package holds {@code version.properties}
     * @return the artifact's version, revision (the git commit it was built from) and module (its artifactId)
     */
    public static String[] lookupVersionInfo(Class<?> clazz) {
        Properties properties = new Properties();
        // A relative name, so the file is looked up in clazz's own package.
        try (InputStream in = clazz.getResourceAsStream("version.properties")) {
            // A missing file is not an error: all three entries then come back null.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Callers read these by position: version, revision, module.
        return new String[] {properties.getProperty("version"), properties.getProperty("revision"), properties.getProperty("module")};
    }
}
