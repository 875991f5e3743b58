// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.decoration.ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean isMarker() { return this.marker; }

    public void setMarker(boolean marker) { this.marker = marker; }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Only the marker flag is saved, while the game also saves pose, size, arms and base
        // plate.
        compound.putBoolean("Marker", this.marker);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.marker = compound.getBoolean("Marker");
    }
}
