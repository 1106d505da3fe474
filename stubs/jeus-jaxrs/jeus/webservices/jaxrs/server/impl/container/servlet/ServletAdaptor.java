// Stand-in for the host server's code, not the real one: see README.md.
package jeus.webservices.jaxrs.server.impl.container.servlet;

/**
 * Stand-in for the host server's servlet of the "jeus-jaxrs" shared library: Jersey's
 * ServletAdaptor under the name that SharedLibraryLoader probes for.
 */
public class ServletAdaptor extends com.sun.jersey.server.impl.container.servlet.ServletAdaptor {
    private static final long serialVersionUID = 1L;
}
