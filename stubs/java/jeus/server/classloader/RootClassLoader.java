// Stand-in for the host server's code, not the real one: see README.md.
package jeus.server.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the host server's root class loader: a URLClassLoader that takes more class path
 * entries.
 */
public class RootClassLoader extends URLClassLoader {
    public RootClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addClassPath(URL[] urls) {
        for (URL url : urls) {
            addURL(url);
        }
    }
}
