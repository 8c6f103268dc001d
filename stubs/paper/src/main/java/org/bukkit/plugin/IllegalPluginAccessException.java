// Stand-in for the Paper API: org.bukkit.plugin.IllegalPluginAccessException, a disabled plugin used the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
