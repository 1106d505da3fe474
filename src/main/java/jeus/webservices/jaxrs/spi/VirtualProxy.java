package jeus.webservices.jaxrs.spi;

/*
 * Marker for proxy implementations that are skipped when looking up the real service.
 */
public interface VirtualProxy {
}
