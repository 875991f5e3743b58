// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.HierarchicalModel: only what this mod calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
