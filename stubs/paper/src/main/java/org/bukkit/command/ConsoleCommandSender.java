// Stand-in for the Paper API: org.bukkit.command.ConsoleCommandSender, implemented by the stand-in server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
