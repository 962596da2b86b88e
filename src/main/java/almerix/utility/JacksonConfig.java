package almerix.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads configuration objects from files with Jackson.
 */
public class JacksonConfig {

    /**
     * Reads the file into a new instance of type through its setters.
     *
     * @param file the name of the file to read.
     * @param mapper the mapper to read with, or null for a plain one.
     * @param type the class of the configuration object.
     * @param format the format of the file.
     * @return the configuration object; a missing or unreadable file throws an
     *         UncheckedIOException that names it.
     */
    public static Object readConfig(String file, ObjectMapper mapper, Class<?> type, JacksonConfigFormat format) {
        // A fresh mapper on each call when none is given; by Jackson's defaults it fails on
        // unknown properties.
        ObjectMapper reader = (mapper == null) ? new ObjectMapper() : mapper;
        try {
            return reader.readValue(new File(file), type);
        } catch (IOException e) {
            // The format is used only in this message. Wrapping keeps the method free of checked
            // exceptions.
            throw new UncheckedIOException("Cannot read " + format + " config file " + file, e);
        }
    }
}
