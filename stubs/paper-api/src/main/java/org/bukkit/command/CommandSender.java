// Stand-in for the Paper API (stubs/paper-api): who runs a command: a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);

    default void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacySection().serialize(message)); }
}
