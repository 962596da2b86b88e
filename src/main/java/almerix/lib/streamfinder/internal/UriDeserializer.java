/*
 * Turns a JSON object with protocol, hostname and optional port and path fields back into a URI,
 * then checks it with validateURI, which allows a path only under the schemes in webSchemes.
 * Missing required fields and URI syntax errors surface as IOException, while a path under any
 * other scheme surfaces as IllegalArgumentException.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriDeserializer extends JsonDeserializer<URI>
{
    public static Logger log = LoggerFactory.getLogger(UriDeserializer.class);

    @Override
    public URI deserialize(JsonParser jp, DeserializationContext ctx)
            throws IOException,
                   JsonProcessingException
    {
        JsonNode root = jp.getCodec().readTree(jp);
        final String protocol = root.path("protocol").textValue();
        if (protocol == null) {
            throw new IOException("Required protocol field is missing");
        }

        final String host = root.path("hostname").textValue();
        if (host == null) {
            throw new IOException("Required hostname field is missing");
        }

        // A missing port gives -1, which the URI constructor treats as no port.
        final int port = root.path("port").asInt(-1);

        final String path = root.path("path").textValue();

        try {
            final URI uri = new URI(protocol, null, host, port, path, null, null);
            validateURI(uri);
            return uri;
        }
        catch (URISyntaxException e) {
            log.debug("deserialization exception {}", e);
            throw new IOException(e);
        }
    }

    public void validateURI(URI inputURI)
    {
        String path = inputURI.getPath();
        if (path!=null && !"".equals(path)) {
            String scheme = inputURI.getScheme();
            if (!webSchemes.contains(scheme)) {
                throw new IllegalArgumentException("Paths can only be defined if the scheme is one of: "+webSchemes);
            }
        }
    }

    protected List<String> webSchemes = Arrays.asList("ws", "wss", "http", "https");
}
