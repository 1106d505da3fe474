// Stand-in for the host server's code, not the real one: see README.md.
package jeus.service.library;

/**
 * Stand-in for one class path entry (a jar or a directory of classes) of a shared library.
 */
public class ClassPathEntry {
    private final String path;

    public ClassPathEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
