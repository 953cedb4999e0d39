package net.talveren.vendor.com.google.gson;

/**
 * Stand-in for the bundled Gson's exception for malformed JSON.
 */
public class JsonSyntaxException extends RuntimeException {
    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
