/*
 * Writes a URI as a JSON object whose field names are the ones UriDeserializer reads back:
 * protocol, hostname, and path and port only when present.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.net.URI;

public class UriSerializer extends JsonSerializer<URI>
{
    @Override
    public void serialize(URI value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException,
                   JsonProcessingException
    {
        jgen.writeStartObject();
        jgen.writeStringField("protocol", value.getScheme());
        jgen.writeStringField("hostname", value.getHost());
        String path = value.getPath();
        if (path!=null && !"".equals(path) && !"/".equals(path)) {
            jgen.writeStringField("path", path);
        }
        // -1 is the URI's value for no port.
        if (value.getPort() != -1) {
            jgen.writeNumberField("port", value.getPort());
        }
        jgen.writeEndObject();
    }
}
