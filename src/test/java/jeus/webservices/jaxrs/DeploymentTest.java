/*
 * Deploys application folders through StandInHost on a Jetty server and checks three things:
 * whether Jersey's servlet starts, whether the shared jeus-jaxrs library joins the application's
 * loader, and whether Jersey's CDI extension takes part. start sets the server field, and stop
 * runs after each test to shut that server down. A test that deploys twice calls stop itself in
 * between. Applications are assembled from symbolic links into target and src, so the build must
 * have prepared target/sample and target/shared, and the tests must run from the project folder.
 */
package jeus.webservices.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.RuntimeDelegate;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Test;

import jeus.server.StandInHost;
import jeus.servlet.loader.ContextLoader;
import jeus.webservices.jaxrs.ext.RuntimeDelegateImpl;
import jeus.webservices.jaxrs.spi.RealServiceLoader;

/** Web applications deployed by the stand-in host, as the host server deploys them. */
public class DeploymentTest {
    /**
     * Relative path, resolved against the working directory.
     */
    static final File SAMPLE = new File("target/sample");
    private Server server;

    /**
     * Port 0 lets the OS pick a free port. The returned handler carries the application's
     * ContextLoader as its class loader.
     */
    ServletContextHandler start(File application, String contextPath) throws Exception {
        server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler handler = StandInHost.deploy(application, contextPath);
        server.setHandler(handler);
        server.start();
        return handler;
    }

    /**
     * A test that never reached start would fail here with a NullPointerException, as server is
     * still null.
     */
    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * URLs are compared exactly, so the library folder is made canonical before it is turned into
     * a URL.
     */
    static boolean listsSharedLibraries(ServletContextHandler handler) throws Exception {
        URL jeusJaxrs = new File("target/shared/jeus-jaxrs").getCanonicalFile().toURI().toURL();
        return Arrays.asList(((ContextLoader) handler.getClassLoader()).getURLs()).contains(jeusJaxrs);
    }

    /**
     * Any servlet holder whose class lies under com.sun.jersey counts as Jersey being served.
     */
    private static boolean servesJersey(ServletContextHandler handler) {
        return Arrays.stream(handler.getServletHandler().getServlets())
                .anyMatch(holder -> holder.getClassName().startsWith("com.sun.jersey."));
    }

    /** An application directory whose entries are links, given as pairs of name and target. */
    private static File application(String... links) throws Exception {
        // Each link points at an absolute target, so it resolves from the temp folder. An odd
        // number of arguments throws ArrayIndexOutOfBoundsException at the last name.
        File application = Files.createTempDirectory("application").toFile();
        for (int i = 0; i < links.length; i += 2) {
            File link = new File(application, links[i]);
            // Creates intermediate folders such as WEB-INF/classes before the link is made.
            link.getParentFile().mkdirs();
            Files.createSymbolicLink(link.toPath(), new File(links[i + 1]).getAbsoluteFile().toPath());
        }
        return application;
    }

    @Test
    public void theSampleAnswersThroughJersey() throws Exception {
        ServletContextHandler handler = start(SAMPLE, "/sample");
        // Reads back the port the OS assigned to the single connector.
        int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://localhost:" + port + "/sample/hello?name=Test").openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token.
            assertEquals("Hello, Test!", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // An exact match also shows that no charset parameter was appended.
        assertEquals("text/plain", connection.getContentType());
        assertTrue(listsSharedLibraries(handler));
    }

    @Test
    public void ignoredContextsAndApplicationsWithoutJaxrsClassesStartNothing() throws Exception {
        // This application holds the sample's JAX-RS classes, so nothing starting here rests on
        // the /webadmin context path. The /empty deployment then covers an application with no
        // classes at all.
        ServletContextHandler handler = start(application("WEB-INF/classes/sample", "target/sample/WEB-INF/classes/sample"), "/webadmin");
        assertFalse(servesJersey(handler) || listsSharedLibraries(handler));
        // The first server must stop before start replaces the field, or it would keep running
        // after the test.
        stop();
        handler = start(application(), "/empty");
        assertFalse(servesJersey(handler) || listsSharedLibraries(handler));
    }

    @Test
    public void anApplicationThatBringsJerseyIsLeftAlone() throws Exception {
        // WEB-INF/lib links to the jax-rs jars, so the application brings Jersey itself and must
        // get neither the servlet nor the libraries.
        ServletContextHandler handler = start(application("WEB-INF/classes/sample", "target/sample/WEB-INF/classes/sample",
                "WEB-INF/lib", "target/shared/jax-rs"), "/own");
        assertFalse(servesJersey(handler) || listsSharedLibraries(handler));
    }

    @Test
    public void anApplicationThatSeesTheDefaultInitializerStartsWithoutTheLibraries() throws Exception {
        // Besides Jersey, WEB-INF/classes also holds the jeus classes of jeus-jaxrs. Jersey must
        // be served from these, yet no shared library may be added.
        ServletContextHandler handler = start(application("WEB-INF/classes/sample", "target/sample/WEB-INF/classes/sample",
                "WEB-INF/classes/jeus", "target/shared/jeus-jaxrs/jeus", "WEB-INF/lib", "target/shared/jax-rs"), "/glue");
        assertTrue(servesJersey(handler));
        assertFalse(listsSharedLibraries(handler));
    }

    @Test
    public void theRuntimeAndHeaderDelegatesForwardToTheApplicationsJersey() throws Exception {
        ServletContextHandler handler = start(SAMPLE, "/sample");
        ServletContext context = handler.getServletContext();
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // The checks below rely on the thread's context class loader to tie these calls to the
        // application. The original loader is restored in finally so later code is unaffected.
        thread.setContextClassLoader(handler.getClassLoader());
        try {
            RuntimeDelegate delegate = RuntimeDelegate.getInstance();
            // The API hands out the forwarding delegate. Everything it builds, and the delegate
            // cached in the servlet context under RuntimeDelegate's class name, must come from
            // Jersey.
            assertTrue(delegate instanceof RuntimeDelegateImpl);
            for (Object built : new Object[] { delegate.createUriBuilder(), delegate.createResponseBuilder(),
                    delegate.createVariantListBuilder(), context.getAttribute(RuntimeDelegate.class.getName()) }) {
                assertTrue(built.getClass().getName(), built.getClass().getName().startsWith("com.sun.jersey."));
            }
            assertEquals("text/plain; charset=UTF-8", MediaType.valueOf("text/plain; charset=UTF-8").toString());
            // The header delegate is cached in the context as well, under MediaType's class name.
            assertTrue(context.getAttribute(MediaType.class.getName()).getClass().getName().startsWith("com.sun.jersey."));
        } finally {
            thread.setContextClassLoader(original);
        }
        // Back on the test's own loader, no real delegate is found, so the result is null.
        assertNull(new RealServiceLoader<RuntimeDelegate>(RuntimeDelegate.class).getRealService());
    }

    @Test
    public void aCallerThatWaitedForTheLockGetsTheDelegateCachedMeanwhile() throws Exception {
        ServletContextHandler handler = start(SAMPLE, "/sample");
        ServletContext context = handler.getServletContext();
        String name = RuntimeDelegate.class.getName();
        Object cached = context.getAttribute(name);
        // Without the cached delegate, the caller has to take the lock and look up the delegate
        // itself.
        context.removeAttribute(name);
        RealServiceLoader<RuntimeDelegate> loader = new RealServiceLoader<RuntimeDelegate>(RuntimeDelegate.class);
        // RD_LOCK is private, so it is read reflectively. Holding it here keeps the caller
        // waiting.
        Field lock = RealServiceLoader.class.getDeclaredField("RD_LOCK");
        lock.setAccessible(true);
        Object[] got = new Object[1];
        Thread caller = new Thread(() -> got[0] = loader.getRealService());
        caller.setContextClassLoader(handler.getClassLoader());
        synchronized (lock.get(loader)) {
            caller.start();
            // Polls until the caller is blocked on the held lock, so the attribute comes back only
            // after the caller has begun waiting.
            while (caller.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // Putting the delegate back while the lock is held acts as another caller caching it
            // meanwhile. assertSame then shows the waiter rechecked the context and reused that
            // object.
            context.setAttribute(name, cached);
        }
        caller.join();
        assertSame(cached, got[0]);
    }

    /** Whether the application's CDI container has the bean that Jersey's extension adds for UriInfo. */
    private static boolean hasUriInfoBean(String contextPath) {
        // StandInHost names each Weld container by the context path, which is how it is looked up
        // here.
        BeanManager beanManager = WeldContainer.instance(contextPath).getBeanManager();
        // Context must be a qualifier there, and at least one bean must serve UriInfo with that
        // qualifier.
        return beanManager.isQualifier(Context.class)
                && !beanManager.getBeans(UriInfo.class, new AnnotationLiteral<Context>() {}).isEmpty();
    }

    @Test
    public void cdiEventsReachJerseysExtension() throws Exception {
        ServletContextHandler handler = start(SAMPLE, "/sample");
        assertTrue(hasUriInfoBean("/sample"));
        assertTrue(listsSharedLibraries(handler));
    }

    @Test
    public void cdiLoadsNothingForAnArchiveWithoutJaxrsClasses() throws Exception {
        // beans.xml makes StandInHost boot CDI, and the linked spi folder puts this project's
        // classes in the archive. With no JAX-RS classes, neither a UriInfo bean nor the library
        // may appear.
        ServletContextHandler handler = start(application("WEB-INF/classes/META-INF/beans.xml",
                "src/sample/resources/META-INF/beans.xml", "WEB-INF/classes/jeus/webservices/jaxrs/spi",
                "target/classes/jeus/webservices/jaxrs/spi"), "/plain");
        assertFalse(hasUriInfoBean("/plain") || listsSharedLibraries(handler));
    }
}
