// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.SynchedEntityData: only what this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
