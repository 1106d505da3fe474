// Stand-in for the host server's code, not the real one: see README.md.
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the host server's archive over an exploded directory; entry names are relative
 * paths with '/'.
 */
public class FileArchive extends AbstractArchive {
    private final File root;

    public FileArchive(File root) {
        this.root = root;
    }

    @Override
    public Enumeration<String> entries() {
        Vector<String> names = new Vector<String>();
        list(root, "", names);
        return names.elements();
    }

    private static void list(File dir, String prefix, Vector<String> names) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    @Override
    public InputStream getEntry(String name) throws IOException {
        return new FileInputStream(new File(root, name));
    }
}
