/*
 * Finds the real provider of a service interface, ignoring VirtualProxy implementations, and
 * caches it per web application. For a ContextLoader it reads the servlet context attribute keyed
 * by the interface name. On a miss it searches ServiceLoader providers, loading the shared JAX-RS
 * libraries and searching again if none is found.
 */
package jeus.webservices.jaxrs.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

import javax.servlet.ServletContext;

import jeus.servlet.loader.ContextLoader;

public class RealServiceLoader<S> {
	private final Class<S> serviceClass;
	/**
	 * Guards the check-and-store of the cached service for this loader instance.
	 */
	private final Object RD_LOCK = new Object();
	
	public RealServiceLoader(Class<S> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public S getRealService() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return getRealService(classLoader);
	}

	private S getRealService(ClassLoader classLoader) {
		S service = null;
		if (classLoader instanceof ContextLoader) { // for WEB Application
			ContextLoader contextLoader = (ContextLoader) classLoader;
			ServletContext servletContext = contextLoader.getContext();

			String serviceProperty = this.serviceClass.getName(); // Using ServiceLoader Class Name
			service = this.serviceClass.cast(servletContext.getAttribute(serviceProperty));

			if (service == null) { // check again concurrency issue.
				synchronized (RD_LOCK) {
					service = this.serviceClass.cast(servletContext.getAttribute(serviceProperty));
					if (service == null) {
						service = newInstance(classLoader);
						// Under the servlet API, setting null removes the attribute, so a failed
						// search is simply retried on the next call.
						servletContext.setAttribute(serviceProperty, service);
					}
				}
			}
		} else {
			// Outside a web application no lookup is attempted; the stack trace is printed and
			// null is returned.
			Thread.dumpStack();
		}
		return service;
	}
	
	// loads and instantiates the named class; returns null on any failure
	public S getRealService(String realServiceClassName, ClassLoader classLoader) {
		S service = null;
		try {
			Class<?> clazz = classLoader.loadClass(realServiceClassName);
			service = this.serviceClass.cast(clazz.newInstance());
		} catch ( Exception e ) {
		}
		return service;
	}

	private S newInstance(ClassLoader classLoader) {
		S service = findRealService(classLoader);
		if ( service == null ) {
			if ( SharedLibraryLoader.loadLibrary(classLoader) ) {
				service = findRealService(classLoader);
			}
		}
		return service;
	}
	
	public S findRealService(ClassLoader classLoader) {
		S service = null;
		ServiceLoader<S> serviceLoader  = ServiceLoader.load(this.serviceClass, classLoader);
		Iterator<S> iteratorService = serviceLoader.iterator();
		while( iteratorService.hasNext() ) {
			S provider = iteratorService.next();
			// Providers are taken in ServiceLoader order, and the first one that is not a
			// VirtualProxy wins, so RuntimeDelegateImpl is never returned.
			if ( !(provider instanceof VirtualProxy) ) {
			    service = provider;
			    break;
			}
		}
		
		return service;
	}
}
