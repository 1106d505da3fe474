/*
 * Hands the JAX-RS classes found by the container to a JAX-RS servlet container initializer loaded
 * by class name, adding shared libraries only when needed. onStartup skips listed system context
 * paths and empty class sets, then tries the named initializer on the application's class loader.
 * If that fails and the application supplies its own RuntimeDelegate, it stops; otherwise it adds
 * the shared JAX-RS libraries and tries once more.
 */
package jeus.webservices.jaxrs.servlet;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.RuntimeDelegate;

import jeus.service.archive.ArchiveClassLoader;
import jeus.util.logging.JeusLogger;
import jeus.webservices.jaxrs.spi.RealServiceLoader;
import jeus.webservices.jaxrs.spi.SharedLibraryLoader;

/**
 * The container passes onStartup the application classes that use or extend these types, which is
 * how resources, providers and applications are detected.
 */
@HandlesTypes({Path.class, Provider.class, Application.class, ApplicationPath.class})
public class JAXRSProxyServletContainerInitializer implements ServletContainerInitializer {
	private static final String className = JAXRSProxyServletContainerInitializer.class.getName();
	private static JeusLogger logger = (JeusLogger)JeusLogger.getLogger(className);
	private static final String DEFAULT_ServletContainerInitializer_CLASS_NAME = "jeus.webservices.jaxrs.server.impl.container.servlet.JAXRSServletContainerInitializer";
	private static final Set<String> ignoredServletContexts = new HashSet<String>();
	static {
		ignoredServletContexts.add("/webadmin"); 
		ignoredServletContexts.add("/__wstx-services");
		ignoredServletContexts.add("/uddi");
	}

	@Override
	public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
		if ( logger.isLoggable(Level.FINEST) ) 
			debug(logger, "#onStartup: servletContext=" + servletContext + "\n" +  classes);
		
		if ( ignoredServletContexts.contains(servletContext.getContextPath()) ) return; 
		
		// With no JAX-RS types there is nothing to initialize, so such applications never trigger
		// library loading.
		if ( classes == null || classes.isEmpty() ) {
			return;
		}
		
		if ( doOnStartup(classes, servletContext) ) {
			return;
		}
		
		ClassLoader classLoader = servletContext.getClassLoader(); 
		RealServiceLoader<RuntimeDelegate> runtimeDelegateLoader = new RealServiceLoader<RuntimeDelegate>(RuntimeDelegate.class);
		// findRealService skips VirtualProxy implementations, so a non-null result is a
		// RuntimeDelegate other than the proxy, for example one bundled with the application.
		RuntimeDelegate runtimeDelegate = runtimeDelegateLoader.findRealService(classLoader);
		
		if ( runtimeDelegate != null ) {
			if ( logger.isLoggable(Level.FINEST) ) 
				debug(logger, "#onStartup: User-provided RuntimeDelegate=" + runtimeDelegate);
			return; // a user-provided RuntimeDelegate is left alone
		}
		
		// The cast requires the servlet context's class loader to be an ArchiveClassLoader; the
		// result of the second attempt is not checked.
		if ( SharedLibraryLoader.loadLibrary((ArchiveClassLoader)classLoader) ) {
			doOnStartup(classes, servletContext);
		}
	}
	
	private boolean doOnStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
		RealServiceLoader<ServletContainerInitializer> servletContainerInitializerLoader = new RealServiceLoader<ServletContainerInitializer>(ServletContainerInitializer.class);
		// Null when the class cannot be loaded or instantiated, which makes doOnStartup return
		// false.
		ServletContainerInitializer servletContainerInitializer = servletContainerInitializerLoader.getRealService(DEFAULT_ServletContainerInitializer_CLASS_NAME, servletContext.getClassLoader()); 
		if ( servletContainerInitializer != null ) {
			servletContainerInitializer.onStartup(classes, servletContext);		
			return true;
		}
		return false;
	}

	@Deprecated
	private void debug(Logger logger, String debugStr) {
		logger.finest(this.getClass().getSimpleName() + debugStr);
	}
}
