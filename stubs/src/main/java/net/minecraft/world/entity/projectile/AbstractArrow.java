// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private byte pierceLevel;
    private boolean noPhysics;
    @Nullable private SoundEvent soundEvent;
    private ItemStack pickupItemStack;
    @Nullable private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = this.getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon != null ? firedFromWeapon.copy() : null;
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level, pickupItemStack, firedFromWeapon);
        this.setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        this.setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) {
            this.pickup = Pickup.ALLOWED;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected SoundEvent getDefaultHitGroundSoundEvent() { return null; }

    protected final SoundEvent getHitGroundSoundEvent() { return this.soundEvent != null ? this.soundEvent : this.getDefaultHitGroundSoundEvent(); }

    public void setSoundEvent(SoundEvent soundEvent) { this.soundEvent = soundEvent; }

    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }

    public double getBaseDamage() { return this.baseDamage; }

    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }

    public boolean isCritArrow() { return this.critArrow; }

    public void setPierceLevel(byte pierceLevel) { this.pierceLevel = pierceLevel; }

    public byte getPierceLevel() { return this.pierceLevel; }

    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }

    public boolean isNoPhysics() { return this.noPhysics; }

    public ItemStack getPickupItem() { return this.pickupItemStack.copy(); }

    protected ItemStack getPickupItemStackOrigin() { return this.pickupItemStack; }

    @Nullable
    public ItemStack getWeaponItem() { return this.firedFromWeapon; }

    protected float getWaterInertia() { return 0.6F; }

    @Override
    public void tick() {
        super.tick();
        if (this.shakeTime > 0) {
            this.shakeTime--;
        }
        if (this.inGround) {
            this.inGroundTime++;
        } else {
            this.inGroundTime = 0;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putShort("life", (short) 0);
        compound.putByte("shake", (byte) this.shakeTime);
        compound.putBoolean("inGround", this.inGround);
        compound.putByte("pickup", (byte) this.pickup.ordinal());
        compound.putDouble("damage", this.baseDamage);
        compound.putBoolean("crit", this.critArrow);
        compound.putByte("PierceLevel", this.pierceLevel);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.shakeTime = compound.getByte("shake") & 255;
        this.inGround = compound.getBoolean("inGround");
        if (compound.contains("damage", 99)) {
            this.baseDamage = compound.getDouble("damage");
        }
        this.pickup = Pickup.byOrdinal(compound.getByte("pickup"));
        this.critArrow = compound.getBoolean("crit");
        this.pierceLevel = compound.getByte("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) {
                ordinal = 0;
            }
            return values()[ordinal];
        }
    }
}
