/*
 * Proxies RuntimeDelegate by forwarding builder and endpoint creation to the real implementation
 * found for the calling web application, which RealServiceLoader caches per servlet context.
 * Implementing VirtualProxy keeps this class from ever being picked as that real service.
 */
package jeus.webservices.jaxrs.ext;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

import jeus.webservices.jaxrs.spi.RealServiceLoader;
import jeus.webservices.jaxrs.spi.VirtualProxy;

public class RuntimeDelegateImpl extends RuntimeDelegate implements VirtualProxy {
	private RealServiceLoader<RuntimeDelegate> realServiceLoader = new RealServiceLoader<RuntimeDelegate>(RuntimeDelegate.class);

	protected RuntimeDelegate getRuntimeDelegate() {
		return realServiceLoader.getRealService();
	}

	public UriBuilder createUriBuilder() {
		return getRuntimeDelegate().createUriBuilder();
	}

	public Response.ResponseBuilder createResponseBuilder() {
		return getRuntimeDelegate().createResponseBuilder();
	}

	public Variant.VariantListBuilder createVariantListBuilder() {
		return getRuntimeDelegate().createVariantListBuilder();
	}

	public <T> T createEndpoint(Application application,	Class<T> endpointType) throws IllegalArgumentException, UnsupportedOperationException {
		return getRuntimeDelegate().createEndpoint(application, endpointType);
	}

	@Override
	public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
		// Returns a wrapper instead of a real delegate, so no real implementation is resolved
		// until a header value is actually converted.
		return new HeaderDelegateImpl<T>(type, this);
	}

}
