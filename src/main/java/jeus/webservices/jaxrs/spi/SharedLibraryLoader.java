/*
 * Makes the JAX-RS implementation classes reachable from a class loader by adding shared-library
 * archives to it. A probe class is tried first, and if it resolves nothing is added. Otherwise two
 * shared libraries are looked up in SharedLibraryManager, and each archive not yet on the loader
 * is appended through the ArchiveClassLoader or RootClassLoader API.
 */
package jeus.webservices.jaxrs.spi;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import jeus.server.classloader.RootClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;

public class SharedLibraryLoader {
	private static final String DEFAULT_CLASSNAME = "jeus.webservices.jaxrs.server.impl.container.servlet.ServletAdaptor"; 
	private static final String JEUS_JAXRS_LIB_NAME = "jeus-jaxrs";
	private static final String JAXRS_LIB_NAME = "jax-rs";
	private static final String JAXRS_SPEC_VERSION = "1.1"; // 명세서 버전
	private static final String JAXRS_IMPL_VERSION = "1.19.4"; // implementation version

	// check JAX-RS probe class ..
	public static boolean loadLibrary(ClassLoader classLoader) {
		// If the probe class resolves, the libraries are already visible, so this returns true
		// without touching the library manager.
		if ( loadClassWithoutException(DEFAULT_CLASSNAME, classLoader) != null ) {
			return true;
		}
		if ( classLoader instanceof ArchiveClassLoader ) {
			// Both libraries must resolve; && skips the second when the first fails, and the first
			// library's archives may already have been added by then.
			return loadLibrary(JEUS_JAXRS_LIB_NAME, null, null, (ArchiveClassLoader)classLoader) &&
					loadLibrary(JAXRS_LIB_NAME, JAXRS_SPEC_VERSION, JAXRS_IMPL_VERSION, (ArchiveClassLoader)classLoader);
		} else if ( classLoader instanceof RootClassLoader ) {
			return loadLibrary(JEUS_JAXRS_LIB_NAME, null, null, (RootClassLoader)classLoader) &&
					loadLibrary(JAXRS_LIB_NAME, JAXRS_SPEC_VERSION, JAXRS_IMPL_VERSION, (RootClassLoader)classLoader);
		} 
		// Any other class loader type gets no libraries and false.
		return false;
	}

	private static Class<?> loadClassWithoutException(String className, ClassLoader classLoader) {
		Class<?> clazz = null;
		try {
			clazz = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			// ignore
		}
		return clazz;
	}
	
	private static boolean loadLibrary(String libraryName, String specVersion, String implVersion, ArchiveClassLoader classLoader) {
		SharedLibraryManager slm = SharedLibraryManager.getInstance();
		slm.refresh();
		SharedLibraryRef sharedLibraryRef = new SharedLibraryRef(libraryName, specVersion, implVersion, false, false, false);
		try {
			List<ClassPathEntry> classPathEntries = slm.getClassPathEntries(sharedLibraryRef);
			// A null or empty entry list for the reference counts as failure.
			if ( classPathEntries != null && !classPathEntries.isEmpty() ) {
				List<URL> existingArchiveURLS = Arrays.asList(classLoader.getClassPathAsUrl());
				for ( ClassPathEntry classPathEntry : classPathEntries ) {
					// Paths are turned into file URLs so they compare with the loader's existing
					// URLs, and already present archives are skipped, which avoids duplicates on
					// repeated calls.
					URL url = new File(classPathEntry.getPath()).toURI().toURL();
					if ( !existingArchiveURLS.contains(url) ) {
						classLoader.addNewArchive(url);
					}
				}
			} else {
				return false;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any failure is printed and reported as false; archives added before it stay on the
			// loader.
			return false;
		}
		return true;
	}
	
	private static boolean loadLibrary(String libraryName, String specVersion, String implVersion, RootClassLoader classLoader) {
		SharedLibraryManager slm = SharedLibraryManager.getInstance();
		slm.refresh();
		SharedLibraryRef sharedLibraryRef = new SharedLibraryRef(libraryName, specVersion, implVersion, false, false, false);
		try {
			List<ClassPathEntry> classPathEntries = slm.getClassPathEntries(sharedLibraryRef);
			if ( classPathEntries != null && !classPathEntries.isEmpty() ) {
				List<URL> existingArchiveURLS = Arrays.asList(classLoader.getURLs());
				for ( ClassPathEntry classPathEntry : classPathEntries ) {
					// addClassPath takes an array, so each entry is wrapped in a one-element array
					// and added on its own.
					URL[] url = new URL[] { new File(classPathEntry.getPath()).toURI().toURL() };
					if ( !existingArchiveURLS.contains(url[0]) ) {
						classLoader.addClassPath(url);
					}
				}
			} else {
				return false;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}	
}
