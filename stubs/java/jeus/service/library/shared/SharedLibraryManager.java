// Stand-in for the host server's code, not the real one: see README.md.
package jeus.service.library.shared;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jeus.service.library.ClassPathEntry;

/**
 * Stand-in for the host server's shared library manager. Its settings are one plain file, by
 * default stubs/shared-libraries.conf, or the file that the system property jeus.shared.libraries
 * names: one library a line, "name spec-version impl-version path...", with "-" for no version;
 * paths are relative to the file, and "dir/*" stands for the jars in dir.
 */
public class SharedLibraryManager {
    public static final String SETTINGS_PROPERTY = "jeus.shared.libraries";
    private static final SharedLibraryManager instance = new SharedLibraryManager();
    private List<String[]> libraries = new ArrayList<String[]>();
    private File base;

    public static SharedLibraryManager getInstance() {
        return instance;
    }

    public synchronized void refresh() {
        File settings = new File(System.getProperty(SETTINGS_PROPERTY, "stubs/shared-libraries.conf")).getAbsoluteFile();
        List<String[]> read = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(settings.toPath())) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    read.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        libraries = read;
        base = settings.getParentFile();
    }

    public synchronized List<ClassPathEntry> getClassPathEntries(SharedLibraryRef ref) throws IOException {
        for (String[] library : libraries) {
            if (library[0].equals(ref.name) && matches(ref.specVersion, library[1])
                    && matches(ref.implVersion, library[2])) {
                List<ClassPathEntry> entries = new ArrayList<ClassPathEntry>();
                for (String path : Arrays.asList(library).subList(3, library.length)) {
                    File file = new File(base, path);
                    File[] jars = file.getName().equals("*") ? file.getParentFile().listFiles() : new File[] { file };
                    for (File jar : jars == null ? new File[0] : jars) {
                        entries.add(new ClassPathEntry(jar.getCanonicalPath()));
                    }
                }
                return entries;
            }
        }
        return null;
    }

    private static boolean matches(String wanted, String version) {
        return wanted == null || wanted.equals(version);
    }
}
