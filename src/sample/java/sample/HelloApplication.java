package sample;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** The sample web application: its resources are found by the JAX-RS start-up. */
@ApplicationPath("hello")
public class HelloApplication extends Application {
}
