// Stand-in for the host server's code, not the real one: see README.md.
package jeus.server;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.resources.ClassLoaderResourceLoader;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.servlet.loader.ContextLoader;

/**
 * Stand-in for the host server: deploys one web application directory (WEB-INF/classes,
 * WEB-INF/lib/*.jar) at a context path on localhost with Jetty, and serves it until stopped.
 * Usage: StandInHost application-directory context-path port
 */
public class StandInHost {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(args[2])));
        ServletContextHandler handler = deploy(new File(args[0]), args[1]);
        server.setHandler(handler);
        server.start();
        ServletMapping[] mappings = handler.getServletHandler().getServletMappings();
        for (ServletMapping mapping : mappings == null ? new ServletMapping[0] : mappings) {
            for (String pathSpec : mapping.getPathSpecs()) {
                if (pathSpec.endsWith("/*"))
                    System.out.println("Serving http://localhost:" + args[2] + args[1] + pathSpec.replace("/*", ""));
            }
        }
        server.join();
    }

    /** The application's handler, with its ContextLoader and the host's servlet container initializers. */
    public static ServletContextHandler deploy(File application, String contextPath) throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath(contextPath);
        AbstractArchive archive = new FileArchive(application);
        ServletContext servletContext = handler.getServletContext();
        ContextLoader.WebModuleDeployer deployer = () -> archive;
        ContextLoader.Context context = (ContextLoader.Context) java.lang.reflect.Proxy.newProxyInstance(
                StandInHost.class.getClassLoader(), new Class<?>[] { ContextLoader.Context.class },
                (proxy, method, args) -> method.getName().equals("getWebModuleDeployer") ? deployer
                        : method.invoke(servletContext, args));

        List<URL> urls = new ArrayList<URL>();
        urls.add(new File(application, "WEB-INF/classes").toURI().toURL());
        File[] jars = new File(application, "WEB-INF/lib").listFiles();
        for (File jar : jars == null ? new File[0] : jars) {
            urls.add(jar.toURI().toURL());
        }
        ContextLoader loader = new ContextLoader(urls.toArray(new URL[0]), StandInHost.class.getClassLoader(), context);
        handler.setClassLoader(loader);

        if (new File(application, "WEB-INF/classes/META-INF/beans.xml").isFile()) {
            bootCdi(handler, loader);
        }
        // Initializers are found only on the host's own class path. A Servlet container also
        // discovers them in the jars under WEB-INF/lib.
        for (ServletContainerInitializer initializer : ServiceLoader.load(ServletContainerInitializer.class,
                StandInHost.class.getClassLoader())) {
            handler.addEventListener(ContainerInitializer.asContextListener(initializer)
                    .addClasses(handledClasses(initializer, archive, loader)));
        }
        return handler;
    }

    /** Weld over the application's loader, named by the context path and shut down with the application. */
    private static void bootCdi(ServletContextHandler handler, ContextLoader loader) {
        // Jersey's CDI extension finds itself through the BeanManager, as this host has no JNDI
        System.setProperty("com.sun.jersey.server.impl.cdi.lookupExtensionInBeanManager", "true");
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            WeldContainer weld = new Weld(handler.getContextPath())
                    .setResourceLoader(new ClassLoaderResourceLoader(loader)).initialize();
            handler.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
                @Override
                public void lifeCycleStopped(LifeCycle event) {
                    weld.shutdown();
                }
            });
            System.out.println("CDI booted for " + handler.getContextPath());
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    /** The classes under WEB-INF/classes that the initializer's @HandlesTypes names. */
    @SuppressWarnings("unchecked")
    private static Class<?>[] handledClasses(ServletContainerInitializer initializer, AbstractArchive archive,
            ClassLoader loader) throws ClassNotFoundException {
        HandlesTypes handlesTypes = initializer.getClass().getAnnotation(HandlesTypes.class);
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        for (String entry : Collections.list(archive.entries())) {
            // Only WEB-INF/classes is scanned. The Servlet specification also passes an
            // initializer the matching classes found in WEB-INF/lib jars.
            if (handlesTypes == null || !entry.startsWith("WEB-INF/classes/") || !entry.endsWith(".class")) {
                continue;
            }
            Class<?> clazz = loader.loadClass(entry.substring(16, entry.length() - 6).replace('/', '.'));
            for (Class<?> type : handlesTypes.value()) {
                if (type.isAnnotation() ? clazz.isAnnotationPresent((Class<? extends Annotation>) type)
                        : type.isAssignableFrom(clazz) && type != clazz) {
                    classes.add(clazz);
                }
            }
        }
        return classes.toArray(new Class<?>[0]);
    }
}
