// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A "major.minor.patch" version. */
public final class VersionNumber {

    /**
     * Unlike the driver, a version with a suffix such as "-beta1" throws here.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final int major;
    private final int minor;
    private final int patch;

    private VersionNumber(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /** @throws IllegalArgumentException if the version is not "x.y.z" with non-negative ints */
    public static VersionNumber parse(String version) {
        Matcher m = version == null ? null : FORMAT.matcher(version);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid version number: " + version);
        }
        try {
            return new VersionNumber(
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version number: " + version, e);
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
