package almerix.utility;

/**
 * The file formats that JacksonConfig reads.
 */
public enum JacksonConfigFormat {
    /**
     * Used only to name the format in error messages.
     */
    JSON
}
