// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    @Nullable private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public abstract boolean isFood(ItemStack stack);

    public boolean canFallInLove() { return this.inLove <= 0; }

    public void setInLove(@Nullable Player player) {
        this.inLove = 600;
        if (player != null) {
            this.loveCause = player.getUUID();
        }
    }

    public void setInLoveTime(int ticks) { this.inLove = ticks; }

    public int getInLoveTime() { return this.inLove; }

    public boolean isInLove() { return this.inLove > 0; }

    public void resetLove() { this.inLove = 0; }

    @Override
    public boolean canBreed() { return this.getAge() == 0 && this.canFallInLove(); }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == this.getClass() && this.isInLove() && other.isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.getAge() != 0) {
            this.inLove = 0;
        }
        // The game also spawns heart particles every tenth tick while counting down, and this stub
        // only counts.
        if (this.inLove > 0) {
            this.inLove--;
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("InLove", this.inLove);
        if (this.loveCause != null) {
            compound.putUUID("LoveCause", this.loveCause);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.inLove = compound.getInt("InLove");
        this.loveCause = compound.hasUUID("LoveCause") ? compound.getUUID("LoveCause") : null;
    }
}
