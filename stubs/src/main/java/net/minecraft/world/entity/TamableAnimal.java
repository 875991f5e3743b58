// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.TamableAnimal: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    @Nullable private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return this.tame; }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        this.tame = tame;
        if (applyTamingSideEffects) {
            this.applyTamingSideEffects();
        }
    }

    protected void applyTamingSideEffects() {
    }

    public boolean isInSittingPose() { return this.inSittingPose; }

    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }

    public boolean isOrderedToSit() { return this.orderedToSit; }

    public void setOrderedToSit(boolean orderedToSit) { this.orderedToSit = orderedToSit; }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return this.ownerUUID; }

    public void setOwnerUUID(@Nullable UUID uuid) { this.ownerUUID = uuid; }

    public void tame(net.minecraft.world.entity.player.Player player) {
        this.setTame(true, true);
        // Unlike Minecraft, no tame-animal advancement trigger fires for the player in this stub.
        this.setOwnerUUID(player.getUUID());
    }

    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(this.ownerUUID); }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (this.ownerUUID != null) {
            compound.putUUID("Owner", this.ownerUUID);
        }
        compound.putBoolean("Sitting", this.orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Only a UUID owner tag counts in this stub; Minecraft also tries to convert an older
        // name-string Owner tag.
        if (compound.hasUUID("Owner")) {
            this.ownerUUID = compound.getUUID("Owner");
            this.tame = true;
        } else {
            this.ownerUUID = null;
            this.tame = false;
        }
        this.orderedToSit = compound.getBoolean("Sitting");
        this.inSittingPose = this.orderedToSit;
    }
}
