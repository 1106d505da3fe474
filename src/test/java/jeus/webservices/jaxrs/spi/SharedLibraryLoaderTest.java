/*
 * Checks that SharedLibraryLoader.loadLibrary adds the jeus-jaxrs library to the two host loader
 * types without repeating entries. It must leave a plain URLClassLoader untouched and add nothing
 * when the settings lack jeus-jaxrs. Loaders start with the jars of target/shared/jax-rs, and
 * loading PROBE afterwards shows that the added entry serves classes.
 */
package jeus.webservices.jaxrs.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import jeus.server.classloader.RootClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.shared.SharedLibraryManager;

public class SharedLibraryLoaderTest {
    /**
     * Loaded after loadLibrary to show that the added library actually provides classes.
     */
    static final String PROBE = "jeus.webservices.jaxrs.server.impl.container.servlet.ServletAdaptor";

    /** The jars of the "jax-rs" library, as the build prepares them. */
    static URL[] jaxrsJars() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        // The order of listFiles is unspecified, so callers compare only counts and sets. A
        // missing folder makes listFiles return null and this loop throw a NullPointerException.
        for (File jar : new File("target/shared/jax-rs").getCanonicalFile().listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    /** A loader that has the "jax-rs" jars already gets "jeus-jaxrs" added, and no entry twice. */
    private void assertAddsEachEntryOnce(URLClassLoader loader) throws Exception {
        assertTrue(SharedLibraryLoader.loadLibrary(loader));
        loader.loadClass(PROBE);
        URL[] urls = loader.getURLs();
        // The jax-rs jars are already present, so exactly one entry is added. The set size check
        // rules out duplicates.
        assertEquals(jaxrsJars().length + 1, urls.length);
        assertEquals(urls.length, new HashSet<URL>(Arrays.asList(urls)).size());
        // A second call must still report success but leave the URLs unchanged, element for
        // element.
        assertTrue(SharedLibraryLoader.loadLibrary(loader));
        assertArrayEquals(urls, loader.getURLs());
    }

    @Test
    public void addsTheLibrariesToAnArchiveClassLoader() throws Exception {
        assertAddsEachEntryOnce(new ArchiveClassLoader(jaxrsJars(), getClass().getClassLoader()));
    }

    @Test
    public void addsTheLibrariesToTheRootClassLoader() throws Exception {
        assertAddsEachEntryOnce(new RootClassLoader(jaxrsJars(), getClass().getClassLoader()));
    }

    @Test
    public void otherLoadersGetNothing() throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        // A plain URLClassLoader is neither host type, so loadLibrary declines and adds no URL.
        assertFalse(SharedLibraryLoader.loadLibrary(loader));
        assertEquals(0, loader.getURLs().length);
    }

    @Test
    public void aMissingLibraryLoadsNothing() throws Exception {
        File settings = File.createTempFile("shared-libraries", ".conf");
        // The settings name only a jax-rs library, versions 1.1 and 1.19.4, covering every jar in
        // its folder. With no jeus-jaxrs entry, an empty archive loader must stay empty.
        Files.write(settings.toPath(), Collections.singletonList(
                "jax-rs 1.1 1.19.4 " + new File("target/shared/jax-rs").getAbsolutePath() + "/*"));
        // SharedLibraryManager.refresh reads the file named by this property. Clearing it and
        // deleting the file in finally restores the default settings for other tests.
        System.setProperty(SharedLibraryManager.SETTINGS_PROPERTY, settings.getPath());
        try {
            ArchiveClassLoader loader = new ArchiveClassLoader(new URL[0], getClass().getClassLoader());
            assertFalse(SharedLibraryLoader.loadLibrary(loader));
            assertEquals(0, loader.getURLs().length);
        } finally {
            System.clearProperty(SharedLibraryManager.SETTINGS_PROPERTY);
            settings.delete();
        }
    }
}
