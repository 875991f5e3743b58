// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.AgeableMob: only what this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent);

    public int getAge() { return this.age; }

    public void setAge(int age) { this.age = age; }

    /**
     * Unlike the game, age is not capped at zero here, so an adult keeps ageing upward.
     */
    public void ageUp(int seconds) { this.setAge(this.age + seconds * 20); }

    @Override
    public boolean isBaby() { return this.age < 0; }

    public void setBaby(boolean baby) { this.setAge(baby ? -24000 : 0); }

    public boolean canBreed() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("Age", this.age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.setAge(compound.getInt("Age"));
    }
}
