/*
 * Shared helpers cover a non-blocking delay run on the injected scheduled executor, a reflective
 * WS post, strict absolute-URL parsing, and conversion of bytes to and from unsigned decimal text.
 * Only waitFor uses instance state; the other helpers are static.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;

@Singleton
public class Utils
{
    final ScheduledExecutorService executor;

    @Inject
    public Utils(@Named("CommonSES") ScheduledExecutorService ses) {
        executor = ses;
    }

    public CompletionStage<Void> waitFor(Duration duration)
    {
        CompletableFuture<Void> promise = new CompletableFuture<>();
        // The stage completes with null on an executor thread after the delay, so callbacks
        // chained without their own executor run there. A zero or negative duration completes at
        // once.
        executor.schedule(() -> promise.complete(null),
                          duration.toMillis(),
                          TimeUnit.MILLISECONDS);
        return promise;
    }

    /**
     * Calls the request's post method by reflection, looked up by the runtime class of param.
     * Returns null instead of throwing when no such method exists or it returns something other
     * than a CompletionStage; an error thrown by the post method gives a failed stage.
     */
    public static <T> CompletionStage<WSResponse> post(WSRequest request, T param)
    {
        Object response;
        try {
            Class<?> type = param.getClass();
            // getMethod matches parameter types exactly, so an ObjectNode argument must be looked
            // up as JsonNode to find a post(JsonNode) method. param must not be null, since
            // getClass is called on it.
            if (param.getClass() == ObjectNode.class) {
                type = JsonNode.class;
            }
            Method post = request.getClass().getMethod("post", type);
            response = post.invoke(request, param);
        }
        catch (InvocationTargetException e) {
            // The post itself threw: its error becomes a failed stage.
            return CompletableFuture.failedFuture(e.getCause());
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
            log.error("Cannot reflectively invoke ws post: ", e);
            return null;
        }
        if (response instanceof CompletionStage) {
            return (CompletionStage<WSResponse>) response;
        }
        log.error("Unknown return from ws post: "+response);
        return null;
    }

    public static URI parseUri(String url)
    {
        if (url.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be empty");
        }
        URI location;
        try {
            location = new URI(url);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to parse URL", e);
        }
        // A string without a scheme, such as //host/live, fails here. One like localhost:8080
        // parses as scheme localhost with no host, so it fails at the next check.
        if (location.getScheme() == null) {
            throw new IllegalArgumentException("Missing or invalid protocol");
        }
        if (location.getHost() == null) {
            throw new IllegalArgumentException("Missing or invalid hostname");
        }
        return location;
    }

    public static String serializeByte(byte num)
    {
        // The byte is read as unsigned, so (byte) -1 becomes "255" rather than "-1".
        int asUByte = Byte.toUnsignedInt(num);
        return Integer.toString(asUByte);
    }

    public static byte deserializeByte(String text)
    {
        int asUByte = Integer.parseInt(text);
        // Only the low 8 bits are kept, so "255" and "-1" both give (byte) -1, and "256" wraps to
        // 0. Non-numeric text throws NumberFormatException.
        return (byte) (asUByte & 0xff);
    }

    static final Logger log = LoggerFactory.getLogger(Utils.class);
}
