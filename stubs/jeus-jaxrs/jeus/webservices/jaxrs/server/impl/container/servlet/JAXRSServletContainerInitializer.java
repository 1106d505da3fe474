// Stand-in for the host server's code, not the real one: see README.md.
package jeus.webservices.jaxrs.server.impl.container.servlet;

import com.sun.jersey.server.impl.container.servlet.JerseyServletContainerInitializer;

/**
 * Stand-in for the host server's default JAX-RS initializer in the "jeus-jaxrs" shared library:
 * Jersey's own initializer does the start-up.
 */
public class JAXRSServletContainerInitializer extends JerseyServletContainerInitializer {
}
