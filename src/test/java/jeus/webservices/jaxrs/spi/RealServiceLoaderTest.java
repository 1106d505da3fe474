/*
 * Checks that RealServiceLoader returns Jersey's RuntimeDelegate even when a forwarding one comes
 * first, and gives null for a class name that cannot be loaded.
 */
package jeus.webservices.jaxrs.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLClassLoader;

import javax.ws.rs.ext.RuntimeDelegate;

import org.junit.Test;

public class RealServiceLoaderTest {
    private final RealServiceLoader<RuntimeDelegate> loader = new RealServiceLoader<RuntimeDelegate>(RuntimeDelegate.class);

    @Test
    public void findsJerseysDelegateBehindTheVirtualProxy() throws Exception {
        // the class path lists jeus.webservices.jaxrs.ext.RuntimeDelegateImpl first
        URLClassLoader jaxrs = new URLClassLoader(SharedLibraryLoaderTest.jaxrsJars(), getClass().getClassLoader());
        // findRealService must pass over the jeus forwarding class and return Jersey's
        // implementation from the jax-rs jars.
        assertEquals("com.sun.jersey.server.impl.provider.RuntimeDelegateImpl",
                loader.findRealService(jaxrs).getClass().getName());
    }

    @Test
    public void aClassThatDoesNotLoadGivesNull() {
        // A class that fails to load gives null rather than an exception.
        assertNull(loader.getRealService("no.such.RuntimeDelegate", getClass().getClassLoader()));
    }
}
