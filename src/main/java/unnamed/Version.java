/*
 * Immutable major.minor.patch version value, compared and hashed on all three parts and printed as
 * dotted text.
 */
package unnamed;

@SuppressWarnings("ClassCanBeRecord")
public final class Version {
    /**
     * Every part is 256; because equals compares fields, any new Version(256, 256, 256) equals
     * this shared instance.
     */
    public static final Version DEFAULT = new Version(256, 256, 256);

    public final int major;
    public final int minor;
    public final int patch;

    public Version(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        // A null argument fails instanceof, so it returns false.
        if (!(o instanceof Version)) return false;

        final Version version = (Version) o;

        if (this.major != version.major) return false;
        if (this.minor != version.minor) return false;
        return this.patch == version.patch;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so major contributes major * 31.
        return Integer.hashCode(this.patch)
                + Hashes.combine(this.minor, Integer.hashCode(this.major) * 31, 31);
    }

    @Override
    public final String toString() {
        // A zero patch is dropped: 1.2.0 prints "1.2", while 1.2.3 prints "1.2.3".
        return patch == 0 ? (major + "." + minor) : major + "." + minor + "." + patch;
    }
}
