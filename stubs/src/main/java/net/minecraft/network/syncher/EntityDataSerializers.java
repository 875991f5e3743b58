// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.EntityDataSerializers: only what this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
