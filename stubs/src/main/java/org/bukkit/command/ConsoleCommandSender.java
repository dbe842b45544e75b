// Stand-in (not the real Paper API): the console, which may do everything; what it is told is printed.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(Component message) { Bukkit.getServer().print("[console] " + Server.plain(message)); }
}
