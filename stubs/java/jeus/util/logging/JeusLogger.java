// Stand-in for the host server's code, not the real one: see README.md.
package jeus.util.logging;

import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Stand-in for the host server's logger: a java.util.logging Logger of its own type.
 */
public class JeusLogger extends Logger {
    protected JeusLogger(String name) {
        super(name, null);
    }

    public static synchronized JeusLogger getLogger(String name) {
        JeusLogger logger = new JeusLogger(name);
        LogManager manager = LogManager.getLogManager();
        return manager.addLogger(logger) ? logger : (JeusLogger) manager.getLogger(name);
    }
}
