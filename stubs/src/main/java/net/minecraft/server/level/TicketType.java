// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.TicketType: only what this mod calls.
package net.minecraft.server.level;

public class TicketType<T> {
}
