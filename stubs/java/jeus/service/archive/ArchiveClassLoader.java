// Stand-in for the host server's code, not the real one: see README.md.
package jeus.service.archive;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the host server's archive class loader: a URLClassLoader to which archives can be
 * added.
 */
public class ArchiveClassLoader extends URLClassLoader {
    public ArchiveClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public URL[] getClassPathAsUrl() {
        return getURLs();
    }

    public void addNewArchive(URL url) {
        addURL(url);
    }
}
