/*
 * Decoding exception for an unrecognized field, built from a message or from a field index.
 */
package unnamed;

public final class UnknownFieldException extends DecodingException {

    public UnknownFieldException(String str) {
        super(str);
    }

    public UnknownFieldException(int i) {
        this("An unknown field for index " + i);
    }
}
