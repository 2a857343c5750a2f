/*
 * Checked exception that carries only a caller-supplied message, with no cause.
 */
package unnamed;

public final class ConfigurationException extends Exception {

    public ConfigurationException(final String message) {
        super(message);
    }
}
