// The stand-in server's console: an operator with every permission whose messages print as they are.
package standin.paper;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

final class ConsoleSender implements ConsoleCommandSender {
    @Override
    public void sendMessage(String message) {
        StandIn.print(message);
    }

    @Override
    public void sendMessage(Component message) {
        StandIn.print(Console.text(message));
    }

    @Override
    public boolean isOp() {
        return true;
    }


    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
