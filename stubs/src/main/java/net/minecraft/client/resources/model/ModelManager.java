// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.model.ModelManager: only what this mod calls.
package net.minecraft.client.resources.model;

public class ModelManager {
}
