/*
 * Forwards CDI lifecycle events to a JAX-RS CDI extension loaded by class name, but only in web
 * applications that contain JAX-RS annotated classes. The constructor scans the deployment
 * archive, makes sure the shared JAX-RS libraries are reachable and instantiates the target
 * extension. Each observer then finds the same-named method on that extension by reflection and
 * invokes it with the event; when no extension was created, every observer does nothing.
 */
package jeus.webservices.jaxrs.server.impl.cdi;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.ProcessInjectionTarget;
import javax.enterprise.inject.spi.ProcessManagedBean;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.util.JavaEEClassAnnotationChecker;
import jeus.servlet.loader.ContextLoader;
import jeus.webservices.jaxrs.spi.SharedLibraryLoader;

public class CDIExtension implements Extension {
	private static final String JAXRS_CDI_EXTENSION = "com.sun.jersey.server.impl.cdi.CDIExtension";
	/**
	 * Stays null when the context loader is not a ContextLoader, no JAX-RS class is found, the
	 * libraries cannot be added, or loading fails.
	 */
	private Extension extension;

	public CDIExtension() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader instanceof ContextLoader) {
			if ( isJAXRSAnnotationPresent((ContextLoader)classLoader)) {
				if (SharedLibraryLoader.loadLibrary(classLoader) ) {
					try {
						Class<?> clazz = classLoader.loadClass(JAXRS_CDI_EXTENSION);
						// A failure here is only printed, leaving extension null so that all later
						// events are ignored.
						extension = Extension.class.cast(clazz.newInstance());
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}	
			}
		}
	}

	void beforeBeanDiscovery(@Observes BeforeBeanDiscovery event, BeanManager beanManager) {
		if ( extension != null ) {
			try {
				// The method name comes from the event type, e.g. BeforeBeanDiscovery gives
				// beforeBeanDiscovery; getDeclaredMethod searches only the extension's own class,
				// not its superclasses.
				Method method = extension.getClass().getDeclaredMethod(getMethodName(BeforeBeanDiscovery.class),
										BeforeBeanDiscovery.class, BeanManager.class);
				invokeMethod(method, extension, event, beanManager);
			} catch (Exception e) {
				// Lookup or invocation failures are wrapped so they reach the container as an
				// unchecked exception.
				throw new IllegalStateException(e);
			}
		} 
	}

	<T> void processAnnotatedType(@Observes ProcessAnnotatedType<T> event) {
		if ( extension != null ) {
			try {
				Method method = extension.getClass().getDeclaredMethod(getMethodName(ProcessAnnotatedType.class), ProcessAnnotatedType.class);
				invokeMethod(method, extension, event);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} 
	}

	<T> void processInjectionTarget(@Observes ProcessInjectionTarget<T> event) {
		if ( extension != null ) {
			try {
				Method method = extension.getClass().getDeclaredMethod(getMethodName(ProcessInjectionTarget.class), ProcessInjectionTarget.class);
				invokeMethod(method, extension, event);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	<T> void processManagedBean(@Observes ProcessManagedBean<T> event) {
		if ( extension != null ) {
			try {
				Method method = extension.getClass().getDeclaredMethod(getMethodName(ProcessManagedBean.class), ProcessManagedBean.class);
				invokeMethod(method, extension, event);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	void afterBeanDiscovery(@Observes AfterBeanDiscovery event) {
		if ( extension != null ) {
			try {
				Method method = extension.getClass().getDeclaredMethod(getMethodName(AfterBeanDiscovery.class), AfterBeanDiscovery.class);
				invokeMethod(method, extension, event);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private String getMethodName(Class<?> clazz) {
		// decapitalize lowers only the first character, so ProcessManagedBean becomes
		// processManagedBean; a name starting with two capitals is returned unchanged.
		return Introspector.decapitalize(clazz.getSimpleName());
	}
	
	// accessibility is reset after the call
	private void invokeMethod(Method method, Object targetObj, Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// setAccessible lets invoke reach methods that are not public, such as package-private
		// observers like the ones in this class.
		method.setAccessible(true);
		method.invoke(targetObj, args);
		method.setAccessible(false);
	}

	private boolean isJAXRSAnnotationPresent(ContextLoader contextLoader) {
		// Walks the deployment root archive and returns at the first class entry the checker
		// reports as a RESTful web service; an archive with no such entry gives false.
		AbstractArchive abstractArchive = contextLoader.getContext().getWebModuleDeployer().getDeploymentRootArchive();
		
		Enumeration<?> entries = abstractArchive.entries();
		while ( entries.hasMoreElements() ) {
			String entry = (String)entries.nextElement();
			if (  entry.endsWith(".class")) {
				if ( checkIfJAXRSClass(abstractArchive, entry) ) return true;
			}
		}
		return false;
	}
	
	private boolean checkIfJAXRSClass(AbstractArchive moduleHome, String entry) {
		try {
			return JavaEEClassAnnotationChecker.checkIfTheClassHasTargetAnnotation(moduleHome, entry, 
					false, 
					JavaEEClassAnnotationChecker.CheckerType.RESTFULWEBSERVICE,
					new JavaEEClassAnnotationChecker.CheckerType[0]);
		} catch (IOException e) {
			// An unreadable class entry counts as not JAX-RS, so the scan moves on to the next
			// entry.
			return false;
		}
	}
}
