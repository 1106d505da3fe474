// Stand-in for the host server's code, not the real one: see README.md.
package jeus.servlet.loader;

import java.net.URL;

import javax.servlet.ServletContext;

import jeus.deploy.archivist.AbstractArchive;
import jeus.service.archive.ArchiveClassLoader;

/**
 * Stand-in for the host server's web application class loader, which knows the application's
 * servlet context.
 */
public class ContextLoader extends ArchiveClassLoader {
    private final Context context;

    public ContextLoader(URL[] urls, ClassLoader parent, Context context) {
        super(urls, parent);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The application's servlet context, which also knows how the application was deployed. */
    public interface Context extends ServletContext {
        WebModuleDeployer getWebModuleDeployer();
    }

    public interface WebModuleDeployer {
        AbstractArchive getDeploymentRootArchive();
    }
}
