package unnamed;

/**
 * Could not parse a supplied content type string
 */
public final class ContentTypeException extends Exception {
    /**
     * The rejected string is appended, e.g. "x" gives "Bad Content-Type format: x".
     */
    public ContentTypeException(String contentType) {
        super("Bad Content-Type format: " + contentType);
    }
}
