// Stand-in for Minecraft 1.21.1 net.minecraft.server.ServerLinks: only what this mod calls.
package net.minecraft.server;

import java.util.List;

/** The links a server shows in its pause menu. */
public record ServerLinks(List<String> entries) {
    public static final ServerLinks EMPTY = new ServerLinks(List.of());

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
