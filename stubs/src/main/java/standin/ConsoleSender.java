// Stand-in for Paper (not the real Paper API): the server console as a command sender.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {
    private final Server server;

    public ConsoleSender(Server server) { this.server = server; }

    @Override
    public void sendMessage(String message) { server.log("[console] " + ChatColor.stripColor(message)); }

    @Override
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override
    public String getName() { return "CONSOLE"; }
}
