/*
 * Answers a GET at the application root with a plain-text greeting, using "world" when the request
 * gives no name parameter.
 */
package sample;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/** Greets by name; builds its answer with UriBuilder, Response and MediaType. */
@Path("/")
public class HelloResource {
    @GET
    public Response hello(@QueryParam("name") @DefaultValue("world") String name, @Context UriInfo uriInfo) {
        // Content-Location is the request URI with name set to the value used, so a request
        // without one gets name=world there.
        return Response.ok("Hello, " + name + "!", MediaType.valueOf("text/plain"))
                .contentLocation(UriBuilder.fromUri(uriInfo.getRequestUri()).replaceQueryParam("name", name).build())
                .build();
    }
}
