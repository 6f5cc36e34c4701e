/* Stand-in for Paper API org.bukkit.configuration.InvalidConfigurationException (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
