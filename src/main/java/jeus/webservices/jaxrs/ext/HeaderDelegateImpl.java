/*
 * Resolves JAX-RS header conversions lazily through the real runtime delegate of the current web
 * application. Each fromString or toString call finds the servlet context of the context class
 * loader. It then takes the real header delegate stored there under the type's class name,
 * creating and storing it from the RuntimeDelegateImpl's real delegate on first use.
 */
package jeus.webservices.jaxrs.ext;

import javax.servlet.ServletContext;
import javax.ws.rs.ext.RuntimeDelegate;

import jeus.servlet.loader.ContextLoader;

public class HeaderDelegateImpl<T> implements RuntimeDelegate.HeaderDelegate<T> {
    private final Class<T> type;
    private final RuntimeDelegateImpl runtimeDelegate;

    public HeaderDelegateImpl(Class<T> type, RuntimeDelegateImpl runtimeDelegate) {
        this.type = type;
        this.runtimeDelegate = runtimeDelegate;
    }

    @Override
    public T fromString(String value) throws IllegalArgumentException {
        return getHeaderDelegate(type).fromString(value);
    }

    @Override
    public String toString(T value) {
        return getHeaderDelegate(type).toString(value);
    }
    
    @SuppressWarnings("unchecked")
    private <T> RuntimeDelegate.HeaderDelegate<T> getHeaderDelegate(Class<T> type) {
        // The cast assumes the call runs on a web-application thread; any other context class
        // loader makes it throw ClassCastException.
        ContextLoader contextLoader = (ContextLoader) Thread.currentThread().getContextClassLoader();
        ServletContext servletContext = contextLoader.getContext();

        RuntimeDelegate.HeaderDelegate<T> headerDelegate = (RuntimeDelegate.HeaderDelegate) servletContext.getAttribute(type.getName());

        if (headerDelegate == null) {
            // the delegate is cached per web application in the servlet context
            synchronized (RD_LOCK) {
                // Read again under the lock so that two threads which both missed the first lookup
                // store only one delegate.
                headerDelegate = (RuntimeDelegate.HeaderDelegate) servletContext.getAttribute(type.getName());
                if (headerDelegate == null) {
                    headerDelegate = runtimeDelegate.getRuntimeDelegate().createHeaderDelegate(type);
                    servletContext.setAttribute(type.getName(), headerDelegate);
                }
            }
        }
        return headerDelegate;
    }
    /**
     * A single static lock shared by every instance and every web application, so first-time
     * creation is serialized across all of them.
     */
    private static final Object RD_LOCK = new Object();

}
