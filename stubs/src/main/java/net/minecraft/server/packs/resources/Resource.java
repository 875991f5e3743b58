// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.Resource: only what this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
