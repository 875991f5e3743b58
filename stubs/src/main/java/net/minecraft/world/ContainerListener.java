// Stand-in for Minecraft 1.21.1 net.minecraft.world.ContainerListener: only what this mod calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
