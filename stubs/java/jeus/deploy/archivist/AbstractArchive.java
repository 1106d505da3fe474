// Stand-in for the host server's code, not the real one: see README.md.
package jeus.deploy.archivist;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Stand-in for the host server's deployed archive: the names of its entries and their contents.
 */
public abstract class AbstractArchive {
    public abstract Enumeration<String> entries();

    public abstract InputStream getEntry(String name) throws IOException;
}
