// Stand-in for the host server's code, not the real one: see README.md.
package jeus.service.library.shared;

/**
 * Stand-in for a reference to a shared library by name and, where not null, by versions. The
 * three flags of the host's constructor are not used here.
 */
public class SharedLibraryRef {
    final String name;
    final String specVersion;
    final String implVersion;

    public SharedLibraryRef(String name, String specVersion, String implVersion, boolean flag1, boolean flag2,
            boolean flag3) {
        this.name = name;
        this.specVersion = specVersion;
        this.implVersion = implVersion;
    }
}
