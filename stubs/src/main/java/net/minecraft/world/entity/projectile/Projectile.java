// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.getUUID();
            this.cachedOwner = owner;
        }
    }

    @Nullable
    public Entity getOwner() {
        // Only the cached entity is returned here; on a server, Minecraft falls back to looking
        // the owner up by ownerUUID. After readAdditionalSaveData clears the cache, this stub
        // gives null where Minecraft can still find the owner.
        if (this.cachedOwner != null && !this.cachedOwner.isRemoved()) {
            return this.cachedOwner;
        }
        return null;
    }

    public boolean ownedBy(Entity entity) { return entity.getUUID().equals(this.ownerUUID); }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        if (this.ownerUUID != null) {
            compound.putUUID("Owner", this.ownerUUID);
        }
        if (this.leftOwner) {
            compound.putBoolean("LeftOwner", true);
        }
        compound.putBoolean("HasBeenShot", this.hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        if (compound.hasUUID("Owner")) {
            this.ownerUUID = compound.getUUID("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = compound.getBoolean("LeftOwner");
        this.hasBeenShot = compound.getBoolean("HasBeenShot");
    }

    @Override
    public void tick() {
        // Only hasBeenShot is set here; Minecraft also updates leftOwner once the projectile is
        // clear of its owner, so in this stub leftOwner stays false unless loaded from save data.
        this.hasBeenShot = true;
        super.tick();
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        return new Vec3(
                dir.x + this.random.nextGaussian() * 0.0075D * inaccuracy,
                dir.y + this.random.nextGaussian() * 0.0075D * inaccuracy,
                dir.z + this.random.nextGaussian() * 0.0075D * inaccuracy).scale(velocity);
    }

    /** Sets the motion toward the direction and turns the projectile to face it. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = this.getMovementToShoot(x, y, z, velocity, inaccuracy);
        this.setDeltaMovement(motion);
        this.hasImpulse = true;
        double horizontal = motion.horizontalDistance();
        this.setYRot((float) (Math.atan2(motion.x, motion.z) * (180.0D / Math.PI)));
        this.setXRot((float) (Math.atan2(motion.y, horizontal) * (180.0D / Math.PI)));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float x = (float) (-Math.sin(yRot * (Math.PI / 180.0D)) * Math.cos(xRot * (Math.PI / 180.0D)));
        float y = (float) -Math.sin((xRot + roll) * (Math.PI / 180.0D));
        float z = (float) (Math.cos(yRot * (Math.PI / 180.0D)) * Math.cos(xRot * (Math.PI / 180.0D)));
        this.shoot(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.getDeltaMovement();
        this.setDeltaMovement(this.getDeltaMovement().add(shooterMotion.x, shooter.onGround() ? 0.0D : shooterMotion.y, shooterMotion.z));
    }

    protected void onHit(HitResult result) {
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) {
            this.onHitEntity((EntityHitResult) result);
        } else if (type == HitResult.Type.BLOCK) {
            this.onHitBlock((BlockHitResult) result);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity owner = this.getOwner();
        return owner == null || this.leftOwner || !owner.isPassengerOfSameVehicle(target);
    }

    @Override
    public boolean isPickable() { return false; }
}
