// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.item.ItemEntity: only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // The game gives a new item a small random sideways push and 0.2 upward, and this stub
        // gives none.
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        this.setDeltaMovement(dx, dy, dz);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() { return this.getEntityData().get(DATA_ITEM); }

    public void setItem(ItemStack stack) { this.getEntityData().set(DATA_ITEM, stack); }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    public void setNoPickUpDelay() { this.pickupDelay = 0; }

    public boolean hasPickUpDelay() { return this.pickupDelay > 0; }

    public int getAge() { return this.age; }

    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    public void setTarget(@Nullable UUID target) { this.target = target; }

    @Nullable
    public UUID getTarget() { return this.target; }

    @Override
    public void tick() {
        super.tick();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) {
            this.pickupDelay--;
        }
        // Age always rises here, with no despawn at 6000 and no frozen -32768 value as in the
        // game.
        this.age++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        // Unlike the game, neither the stack nor Health is written, so a reloaded item holds
        // nothing.
        compound.putShort("Age", (short) this.age);
        compound.putShort("PickupDelay", (short) this.pickupDelay);
        if (this.thrower != null) {
            compound.putUUID("Thrower", this.thrower);
        }
        if (this.target != null) {
            compound.putUUID("Owner", this.target);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        this.age = compound.getShort("Age");
        if (compound.contains("PickupDelay")) {
            this.pickupDelay = compound.getShort("PickupDelay");
        }
        if (compound.hasUUID("Thrower")) {
            this.thrower = compound.getUUID("Thrower");
        }
        if (compound.hasUUID("Owner")) {
            this.target = compound.getUUID("Owner");
        }
    }
}
