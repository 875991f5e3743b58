// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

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

    /**
     * Null here; Minecraft's arrows default to the arrow hit sound.
     */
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
    protected double getDefaultGravity() { return 0.05D; }

    /**
     * Flies by its motion and falls by gravity; the first block or entity on the way this tick is
     * hit ({@link #onHit}). An arrow in the ground stays.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.shakeTime > 0) {
            this.shakeTime--;
        }
        if (this.inGround) {
            this.inGroundTime++;
            // Stays forever here; Minecraft removes a grounded arrow after 1200 ticks and lets it
            // fall once its block is gone.
            return;
        }
        this.inGroundTime = 0;
        Vec3 motion = this.getDeltaMovement();
        Vec3 from = this.position();
        HitResult hit = this.level().clip(new ClipContext(from, from.add(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 to = hit.getLocation();
        for (Entity entity : this.level().getEntities(this, this.getBoundingBox().expandTowards(motion).inflate(1.0D), this::canHitEntity)) {
            Optional<Vec3> at = entity.getBoundingBox().inflate(0.3D).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < from.distanceToSqr(hit.getLocation())) {
                hit = new EntityHitResult(entity, at.get());
            }
        }
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }
        if (!this.isRemoved() && !this.inGround) {
            this.setPos(from.add(motion));
            // No air drag is applied and getWaterInertia is never read here; Minecraft slows the
            // arrow every tick.
            this.setDeltaMovement(motion.x, motion.y - this.getGravity(), motion.z);
        }
    }

    /** Hurts the entity by the arrow's speed times its base damage, rounded up; a hit that lands uses the arrow up unless it pierces. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity owner = this.getOwner();
        // A crit arrow gets no extra damage here, and a failed hurt discards the arrow, where
        // Minecraft adds a random crit bonus and bounces the arrow back.
        float damage = (float) Math.ceil(this.getDeltaMovement().length() * this.baseDamage);
        if (!result.getEntity().hurt(this.damageSources().arrow(this, owner != null ? owner : this), damage) || this.pierceLevel == 0) {
            this.discard();
        }
    }

    /** Sticks in the block where it struck. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        // No sound is played here, and the crit flag and pierce level stay set; Minecraft plays
        // the hit sound and clears both.
        this.setPos(result.getLocation());
        this.setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
        this.shakeTime = 7;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // life is always saved as 0 here, and the pickup item and weapon are not saved, so a
        // reloaded arrow gets its default pickup item; Minecraft saves all three.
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
