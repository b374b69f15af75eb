package com.jalverex.serdes.common.version;

import com.jalverex.serdes.registry.version.internal.VersionInfoUtil;

/**
 * This class extracts and provides relevant information about this artifact, like version, revision and module.
 */
public interface VersionInfo {

    /**
     * Each call builds a new instance and repeats the lookup, so keep the result when it is needed
     * often.
     */
    static VersionInfo getInfo() {
        return new VersionInfoImpl();
    }

    /**
     * This method provides the version of the build artifact.
     *
     * @return Version of the build artifact.
     */
    String getVersion();

    /**
     * This method provides the revision of the build artifact.
     *
     * @return Revision of the build artifact.
     */
    String getRevision();

    /**
     * This method provides the module from which the build artifact is built.
     *
     * @return {@code Module name}.
     */
    String getModule();

    /**
     * Values are captured once at construction and never change afterwards.
     */
    class VersionInfoImpl implements VersionInfo {

        private final String version;
        private final String revision;
        private final String module;

        VersionInfoImpl() {

            // The array is read by position, with 0 as version, 1 as revision and 2 as module;
            // fewer than three elements throws ArrayIndexOutOfBoundsException here.
            String[] versionInfo = VersionInfoUtil.lookupVersionInfo(VersionInfoImpl.class);
            this.version = versionInfo[0];
            this.revision = versionInfo[1];
            this.module = versionInfo[2];
        }

        @Override
        public String getVersion() {
            return this.version;
        }

        @Override
        public String getRevision() {
            return this.revision;
        }

        @Override
        public String getModule() {
            return this.module;
        }

        @Override
        public String toString() {
            return "VersionInfo["
                    + "version=" + version
                    + ", revision=" + revision
                    + ", module=" + module
                    + "]";
        }
    }
}
