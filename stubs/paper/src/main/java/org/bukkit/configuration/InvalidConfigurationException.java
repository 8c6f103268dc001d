// Stand-in for the Paper API: org.bukkit.configuration.InvalidConfigurationException; for YAML the message
// carries the parser's "line N, column M".
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
