// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.SyncedDataHolder: only what this mod calls.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
