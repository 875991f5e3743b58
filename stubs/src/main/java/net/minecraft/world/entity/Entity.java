// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.Entity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity implements net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = this.uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private EntityDimensions dimensions;
    private AABB bb;
    private float eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean blocksBuilding;
    public float fallDistance;
    public float walkDist;
    public float walkDistO;
    public float moveDist;
    public int tickCount;
    public int invulnerableTime;
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    private int remainingFireTicks;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowing;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean customNameVisible;
    @Nullable private Component customName;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    private int portalCooldown;
    private final CompoundTag persistentData = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // A null type falls back to a 0.6 by 1.8 box here, whereas the game reads the type's
        // dimensions directly.
        this.dimensions = type != null ? type.getDimensions() : EntityDimensions.scalable(0.6F, 1.8F);
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag compound);

    protected abstract void addAdditionalSaveData(CompoundTag compound);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() { return this.entityData; }

    public EntityType<?> getType() { return this.type; }

    public int getId() { return this.id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return this.uuid; }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() { return this.stringUUID; }

    public String getScoreboardName() { return this.stringUUID; }

    public Level level() { return this.level; }

    public void setLevel(Level level) { this.level = level; }

    public Level getCommandSenderWorld() { return this.level; }

    @Nullable
    public MinecraftServer getServer() { return this.level == null ? null : this.level.getServer(); }

    public RegistryAccess registryAccess() { return this.level.registryAccess(); }

    public DamageSources damageSources() { return this.level.damageSources(); }

    public RandomSource getRandom() { return this.random; }

    // Position
    public double getX() { return this.x; }

    public double getY() { return this.y; }

    public double getZ() { return this.z; }

    public double getX(double scale) { return this.x + (double) this.getBbWidth() * scale; }

    public double getY(double scale) { return this.y + (double) this.getBbHeight() * scale; }

    public double getZ(double scale) { return this.z + (double) this.getBbWidth() * scale; }

    public double getRandomX(double scale) { return this.getX((2.0D * this.random.nextDouble() - 1.0D) * scale); }

    public double getRandomY() { return this.getY(this.random.nextDouble()); }

    public double getRandomZ(double scale) { return this.getZ((2.0D * this.random.nextDouble() - 1.0D) * scale); }

    public int getBlockX() { return (int) Math.floor(this.x); }

    public int getBlockY() { return (int) Math.floor(this.y); }

    public int getBlockZ() { return (int) Math.floor(this.z); }

    public Vec3 position() { return new Vec3(this.x, this.y, this.z); }

    public BlockPos blockPosition() { return BlockPos.containing(this.x, this.y, this.z); }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(this.blockPosition()); }

    /**
     * Always the block 0.2 below the feet here; the game uses the block recorded as supporting the
     * entity when it has one.
     */
    public BlockPos getOnPos() { return BlockPos.containing(this.x, this.y - 0.2D, this.z); }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(this.x, this.y - 0.5D, this.z); }

    public BlockState getBlockStateOn() { return this.level.getBlockState(this.getOnPos()); }

    public BlockState getInBlockState() { return this.level.getBlockState(this.blockPosition()); }

    public void setPos(double x, double y, double z) {
        this.setPosRaw(x, y, z);
        this.setBoundingBox(this.makeBoundingBox());
    }

    public void setPos(Vec3 pos) { this.setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    protected AABB makeBoundingBox() { return this.dimensions.makeBoundingBox(this.x, this.y, this.z); }

    public AABB getBoundingBox() { return this.bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }

    public AABB getBoundingBoxForCulling() { return this.bb; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPosRaw(x, y, z);
        this.xo = this.xOld = x;
        this.yo = this.yOld = y;
        this.zo = this.zOld = z;
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.setOldPosAndRot();
        this.setBoundingBox(this.makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) { this.moveTo(x, y, z, this.yRot, this.xRot); }

    public void moveTo(Vec3 pos) { this.moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        this.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        // Angles are stored as given here; the game takes the yaw modulo 360 and clamps the pitch
        // to -90..90 first.
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.setOldPosAndRot();
    }

    /**
     * The game clamps each coordinate to the world's limit and resets the old position too; here
     * it is only setPos.
     */
    public void absMoveTo(double x, double y, double z) { this.setPos(x, y, z); }

    /**
     * Passengers stay where they are here; the game moves them along after the teleport on a
     * server level.
     */
    public void teleportTo(double x, double y, double z) { this.moveTo(x, y, z, this.yRot, this.xRot); }

    public void setOldPosAndRot() {
        this.xo = this.xOld = this.x;
        this.yo = this.yOld = this.y;
        this.zo = this.zOld = this.z;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
    }

    /**
     * Moves by the movement as far as the blocks' collision boxes let it (up or down first, then
     * across); stopped across while on the ground, it steps up to one block (the game's step and
     * jump in one).
     */
    public void move(MoverType type, Vec3 movement) {
        AABB box = this.getBoundingBox();
        // The game's step height is maxUpStep alone, so an entity with 0.6 never climbs a full
        // block; here any grounded entity climbs at least one.
        double step = this.onGround ? Math.max(this.maxUpStep(), 1.0F) : 0.0D;
        List<AABB> blocks = new ArrayList<>();
        if (!this.noPhysics) {
            this.level.getBlockCollisions(this, box.expandTowards(movement).expandTowards(0.0D, step, 0.0D)).forEach(s -> blocks.addAll(s.toAabbs()));
        }
        Vec3 done = collide(box, movement, blocks);
        if (step > 0.0D && (done.x != movement.x || done.z != movement.z)) {
            Vec3 up = collide(box, new Vec3(0.0D, step, 0.0D), blocks);
            Vec3 across = collide(box.move(up), new Vec3(movement.x, 0.0D, movement.z), blocks);
            Vec3 down = collide(box.move(up).move(across), new Vec3(0.0D, -up.y, 0.0D), blocks);
            if (across.horizontalDistanceSqr() > done.horizontalDistanceSqr()) {
                done = new Vec3(across.x, up.y + down.y, across.z);
            }
        }
        // After moving, the game also checks fall damage, block effects and walk distance; here
        // only position and the collision flags change.
        this.setPos(this.x + done.x, this.y + done.y, this.z + done.z);
        this.horizontalCollision = done.x != movement.x || done.z != movement.z;
        this.verticalCollision = done.y != movement.y;
        this.onGround = this.verticalCollision && movement.y < 0.0D;
    }

    private static Vec3 collide(AABB box, Vec3 movement, List<AABB> blocks) {
        double dy = collide(Direction.Axis.Y, box, movement.y, blocks);
        double dx = collide(Direction.Axis.X, box.move(0.0D, dy, 0.0D), movement.x, blocks);
        return new Vec3(dx, dy, collide(Direction.Axis.Z, box.move(dx, dy, 0.0D), movement.z, blocks));
    }

    /** How far the box goes along the axis before a block that overlaps it on the other two axes. */
    private static double collide(Direction.Axis axis, AABB box, double distance, List<AABB> blocks) {
        for (AABB block : blocks) {
            boolean inTheWay = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                inTheWay &= other == axis || box.min(other) < block.max(other) - 1.0E-7D && box.max(other) > block.min(other) + 1.0E-7D;
            }
            if (inTheWay && distance > 0.0D && block.min(axis) >= box.max(axis) - 1.0E-7D) {
                distance = Math.min(distance, block.min(axis) - box.max(axis));
            } else if (inTheWay && distance < 0.0D && block.max(axis) <= box.min(axis) + 1.0E-7D) {
                distance = Math.max(distance, block.max(axis) - box.min(axis));
            }
        }
        return distance;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(this.xo + (this.x - this.xo) * partialTick, this.yo + (this.y - this.yo) * partialTick,
                this.zo + (this.z - this.zo) * partialTick);
    }

    // Rotation
    public float getYRot() { return this.yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return this.xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float rotate(net.minecraft.world.level.block.Rotation rotation) {
        // Yaw is normalised to 0..360 here, where the game wraps it to -180..180: the same
        // direction but a different number, e.g. a yaw of 270 with CLOCKWISE_90 returns 360 here
        // and 0 in the game.
        float yaw = ((this.getYRot() % 360.0F) + 360.0F) % 360.0F;
        return switch (rotation) {
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            case CLOCKWISE_90 -> yaw + 90.0F;
            default -> yaw;
        };
    }

    public float mirror(net.minecraft.world.level.block.Mirror mirror) {
        float yaw = ((this.getYRot() % 360.0F) + 360.0F) % 360.0F;
        return switch (mirror) {
            case FRONT_BACK -> -yaw;
            case LEFT_RIGHT -> 180.0F - yaw;
            default -> yaw;
        };
    }

    public float getVisualRotationYInDegrees() { return this.yRot; }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? this.yRot : this.yRotO + (this.yRot - this.yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? this.xRot : this.xRotO + (this.xRot - this.xRotO) * partialTick; }

    public Direction getDirection() { return Direction.fromYRot(this.yRot); }

    public Direction getMotionDirection() { return this.getDirection(); }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = (float) Math.cos(f1);
        float f3 = (float) Math.sin(f1);
        float f4 = (float) Math.cos(f);
        float f5 = (float) Math.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }

    public Vec3 getLookAngle() { return this.calculateViewVector(this.xRot, this.yRot); }

    public Vec3 getViewVector(float partialTick) { return this.calculateViewVector(this.getViewXRot(partialTick), this.getViewYRot(partialTick)); }

    public Vec3 getForward() { return this.calculateViewVector(this.xRot, this.yRot); }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        // The anchor is ignored and the eye height always used; the game measures from the anchor
        // (feet or eyes) and wraps both angles to -180..180.
        double dx = target.x - this.x;
        double dy = target.y - this.getEyeY();
        double dz = target.z - this.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        this.setXRot((float) (-(Math.atan2(dy, horizontal) * (180F / Math.PI))));
        this.setYRot((float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F);
        this.setYHeadRot(this.getYRot());
        this.xRotO = this.getXRot();
        this.yRotO = this.getYRot();
    }

    // Motion
    public Vec3 getDeltaMovement() { return this.deltaMovement; }

    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }

    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    public void addDeltaMovement(Vec3 add) { this.deltaMovement = this.deltaMovement.add(add); }

    public void push(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.add(x, y, z);
        this.hasImpulse = true;
    }

    /** Moves this entity and the other a little apart along the horizontal line between them, each that is pushable. */
    public void push(Entity entity) {
        double dx = entity.getX() - this.getX();
        double dz = entity.getZ() - this.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.01D || this.isPassengerOfSameVehicle(entity)) {
            return;
        }
        // Each side here gets a fixed 0.05 along the unit direction; the game scales the push down
        // with distance and skips entities that are vehicles or have noPhysics.
        dx = dx / distance * 0.05D;
        dz = dz / distance * 0.05D;
        if (this.isPushable()) {
            this.push(-dx, 0.0D, -dz);
        }
        if (entity.isPushable()) {
            entity.push(dx, 0.0D, dz);
        }
    }

    public boolean isPushable() { return false; }

    public boolean onGround() { return this.onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { this.fallDistance = 0.0F; }

    public boolean isNoGravity() { return this.noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public double getGravity() { return this.noGravity ? 0.0D : this.getDefaultGravity(); }

    protected double getDefaultGravity() { return 0.0D; }

    public float maxUpStep() { return 0.0F; }

    // Size
    public EntityDimensions getDimensions(Pose pose) { return this.dimensions; }

    public float getBbWidth() { return this.dimensions.width(); }

    public float getBbHeight() { return this.dimensions.height(); }

    public void refreshDimensions() {
        this.dimensions = this.getDimensions(this.pose);
        this.eyeHeight = this.dimensions.eyeHeight();
        this.setBoundingBox(this.makeBoundingBox());
    }

    public float getEyeHeight() { return this.eyeHeight; }

    public float getEyeHeight(Pose pose) { return this.getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return this.y + this.eyeHeight; }

    public Vec3 getEyePosition() { return new Vec3(this.x, this.getEyeY(), this.z); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = this.getPosition(partialTick);
        return new Vec3(p.x, p.y + this.eyeHeight, p.z);
    }

    public Vec3 getBoundingBoxCenter() { return new Vec3(this.x, this.y + this.getBbHeight() / 2.0D, this.z); }

    public Pose getPose() { return this.pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public float getPickRadius() { return 0.0F; }

    public boolean isPickable() { return false; }

    public boolean canBeHitByProjectile() { return this.isAlive() && this.isPickable(); }

    public boolean isAttackable() { return true; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !this.isPassengerOfSameVehicle(other); }

    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }

    // Distance
    public float distanceTo(Entity entity) { return (float) Math.sqrt(this.distanceToSqr(entity)); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity entity) { return this.distanceToSqr(entity.getX(), entity.getY(), entity.getZ()); }

    public double distanceToSqr(Vec3 pos) { return this.distanceToSqr(pos.x, pos.y, pos.z); }

    public boolean closerThan(Entity entity, double distance) { return this.distanceToSqr(entity) < distance * distance; }

    public boolean closerThan(Entity entity, double horizontal, double vertical) {
        double dx = entity.getX() - this.x;
        double dy = entity.getY() - this.y;
        double dz = entity.getZ() - this.z;
        return dx * dx + dz * dz < horizontal * horizontal && dy * dy < vertical * vertical;
    }

    // State
    public boolean isAlive() { return !this.isRemoved(); }

    public boolean isRemoved() { return this.removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return this.removalReason; }

    public void remove(RemovalReason reason) { this.setRemoved(reason); }

    public void discard() { this.remove(RemovalReason.DISCARDED); }

    public void kill() { this.remove(RemovalReason.KILLED); }

    protected void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        // The game tests the stored reason, not the new one, and then tells the level and the
        // entity's removal hooks; neither happens here.
        if (reason.shouldDestroy()) {
            this.stopRiding();
        }
        this.getPassengers().forEach(Entity::stopRiding);
    }

    public void unsetRemoved() { this.removalReason = null; }

    public void onClientRemoval() {
    }

    public void checkDespawn() {
    }

    public void tick() { this.baseTick(); }

    public void baseTick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        // Only the fire and portal timers count down here; the game also burns the entity, updates
        // water and lava contact and handles portals each tick.
        if (this.remainingFireTicks > 0) {
            this.remainingFireTicks--;
        }
        if (this.portalCooldown > 0) {
            this.portalCooldown--;
        }
        this.tickCount++;
        this.firstTick = false;
    }

    public void rideTick() {
        this.setDeltaMovement(Vec3.ZERO);
        this.tick();
        if (this.isPassenger()) {
            this.getVehicle().positionRider(this);
        }
    }

    public boolean isOnFire() { return this.remainingFireTicks > 0; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public int getRemainingFireTicks() { return this.remainingFireTicks; }

    public void igniteForSeconds(float seconds) { this.remainingFireTicks = Math.max(this.remainingFireTicks, (int) (seconds * 20.0F)); }

    public void clearFire() { this.remainingFireTicks = 0; }

    public boolean fireImmune() { return this.type != null && this.type.fireImmune(); }

    public boolean isInWater() { return this.wasTouchingWater; }

    /**
     * Lava, underwater, eye-in-fluid, powder snow and fluid height always read false or zero here;
     * the game checks the blocks the entity touches.
     */
    public boolean isInLava() { return false; }

    /**
     * Rain and bubble columns do not count here; only the flag set through setInWater does, and
     * nothing in this class updates it.
     */
    public boolean isInWaterOrRain() { return this.isInWater(); }

    public boolean isInWaterRainOrBubble() { return this.isInWater(); }

    public boolean isInWaterOrBubble() { return this.isInWater(); }

    public boolean isInLiquid() { return this.isInWater() || this.isInLava(); }

    public boolean isInFluidType() { return this.isInLiquid(); }

    public void setInWater(boolean inWater) { this.wasTouchingWater = inWater; }

    public boolean isUnderWater() { return false; }

    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }

    public boolean isInPowderSnow() { return false; }

    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return 0.0D; }

    public int getMaxFallDistance() { return 3; }

    protected void checkFallDamage(double heightDifference, boolean onGround, BlockState landedState, BlockPos landedPosition) {
        // Landing only clears the distance here; the game first lets the block landed on apply
        // fall damage through fallOn.
        if (onGround) {
            this.resetFallDistance();
        } else if (heightDifference < 0.0D) {
            this.fallDistance -= (float) heightDifference;
        }
    }

    protected void doWaterSplashEffect() {
    }

    protected boolean updateIsUnderwater() { return this.isUnderWater(); }

    /** What the entity looks at within the distance; the world is not traced here, so it is always a miss at that distance. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = this.getEyePosition(partialTick);
        Vec3 end = eye.add(this.getViewVector(partialTick).scale(distance));
        return net.minecraft.world.phys.BlockHitResult.miss(end, Direction.getNearest(end.x - eye.x, end.y - eye.y, end.z - eye.z), BlockPos.containing(end.x, end.y, end.z));
    }

    public boolean isSwimming() { return this.swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isShiftKeyDown() { return this.shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isSteppingCarefully() { return this.shiftKeyDown; }

    public boolean isCrouching() { return this.pose == Pose.CROUCHING; }

    public boolean isSprinting() { return this.sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isInvisible() { return this.invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /**
     * Ignores spectators and teams; the game lets spectators and teammates who may see invisible
     * friends see it.
     */
    public boolean isInvisibleTo(Player player) { return this.invisible; }

    public boolean isSilent() { return this.silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isCurrentlyGlowing() { return this.glowing; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isInvulnerable() { return this.invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * The game also lets sources that bypass invulnerability through, and makes fire-immune
     * entities immune to fire damage and fall-immune types immune to falls.
     */
    public boolean isInvulnerableTo(DamageSource source) { return this.isRemoved() || this.invulnerable && !source.isCreativePlayer(); }

    public boolean hurt(DamageSource source, float amount) {
        // True here whenever the source gets through; the game's base entity marks itself hurt and
        // returns false in both cases.
        return !this.isInvulnerableTo(source);
    }

    public boolean isSpectator() { return false; }

    public boolean isControlledByLocalInstance() { return false; }

    public boolean isEffectiveAi() { return !this.level.isClientSide(); }

    public boolean shouldBeSaved() { return this.removalReason == null || this.removalReason.shouldSave(); }

    public int getPortalCooldown() { return this.portalCooldown; }

    public void setPortalCooldown(int ticks) { this.portalCooldown = ticks; }

    public void setPortalCooldown() { this.portalCooldown = 300; }

    public boolean isOnPortalCooldown() { return this.portalCooldown > 0; }

    // Names and tags
    public Component getName() {
        Component name = this.getCustomName();
        return name != null ? name : this.getTypeName();
    }

    protected Component getTypeName() { return this.type != null ? this.type.getDescription() : Component.literal("entity"); }

    public Component getDisplayName() { return this.getName(); }

    @Nullable
    public Component getCustomName() { return this.customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public boolean hasCustomName() { return this.customName != null; }

    public boolean isCustomNameVisible() { return this.customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public Set<String> getTags() { return this.tags; }

    public boolean addTag(String tag) { return this.tags.size() < 1024 && this.tags.add(tag); }

    public boolean removeTag(String tag) { return this.tags.remove(tag); }

    /** NeoForge IEntityExtension: the entity's own data, saved with it. */
    public CompoundTag getPersistentData() { return this.persistentData; }

    @Nullable
    public PlayerTeam getTeam() { return this.level == null ? null : this.level.getScoreboard().getPlayersTeam(this.getScoreboardName()); }

    public boolean isAlliedTo(Entity other) { return this.isAlliedTo(other.getTeam()); }

    public boolean isAlliedTo(@Nullable PlayerTeam team) { return this.getTeam() != null && this.getTeam().isAlliedTo(team); }

    /**
     * Always this value here; the game returns the team's colour when the entity's team has one.
     */
    public int getTeamColor() { return 16777215; }

    // Passengers and vehicles
    public List<Entity> getPassengers() { return this.passengers; }

    @Nullable
    public Entity getFirstPassenger() { return this.passengers.isEmpty() ? null : this.passengers.get(0); }

    @Nullable
    public LivingEntity getControllingPassenger() { return null; }

    public boolean hasControllingPassenger() { return this.getControllingPassenger() != null; }

    public boolean isVehicle() { return !this.passengers.isEmpty(); }

    public boolean isPassenger() { return this.vehicle != null; }

    @Nullable
    public Entity getVehicle() { return this.vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) {
            e = e.getVehicle();
        }
        return e;
    }

    @Nullable
    public Entity getControlledVehicle() { return this.vehicle != null && this.vehicle.getControllingPassenger() == this ? this.vehicle : null; }

    public boolean hasPassenger(Entity entity) { return this.passengers.contains(entity); }

    public boolean hasPassenger(java.util.function.Predicate<Entity> predicate) {
        for (Entity e : this.passengers) {
            if (predicate.test(e)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity e : this.passengers) {
            if (e.equals(entity) || e.hasIndirectPassenger(entity)) {
                return true;
            }
        }
        return false;
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : this.passengers) {
            out.add(e);
            e.getIndirectPassengers().forEach(out::add);
        }
        return out;
    }

    public Stream<Entity> getPassengersAndSelf() {
        // This entity comes first here, as in getSelfAndPassengers; the game's
        // getPassengersAndSelf lists passengers first and this entity last.
        return Stream.concat(Stream.of(this), this.passengers.stream().flatMap(Entity::getPassengersAndSelf));
    }

    public Stream<Entity> getSelfAndPassengers() { return this.getPassengersAndSelf(); }

    public boolean isPassengerOfSameVehicle(Entity entity) { return this.getRootVehicle() == entity.getRootVehicle(); }

    public boolean startRiding(Entity vehicle) { return this.startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Unlike the game, it does not ask couldAcceptPassenger and does not refuse a vehicle that
        // is already riding this entity.
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        if (!force && (!this.canRide(vehicle) || !vehicle.canAddPassenger(this))) {
            return false;
        }
        if (this.isPassenger()) {
            this.stopRiding();
        }
        this.setPose(Pose.STANDING);
        this.vehicle = vehicle;
        this.vehicle.addPassenger(this);
        return true;
    }

    /**
     * The game also refuses while the boarding cooldown set on dismounting is running.
     */
    protected boolean canRide(Entity vehicle) { return !this.isShiftKeyDown(); }

    protected boolean canAddPassenger(Entity passenger) { return this.passengers.isEmpty(); }

    protected boolean couldAcceptPassenger() { return true; }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        this.passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        this.passengers.remove(passenger);
    }

    public void stopRiding() { this.removeVehicle(); }

    public void removeVehicle() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity e : new ArrayList<>(this.passengers)) {
            e.stopRiding();
        }
    }

    public void positionRider(Entity passenger) { this.positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 pos = this.getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, pos.x - offset.x, pos.y - offset.y, pos.z - offset.z);
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        Vec3 point = this.getPassengerAttachmentPoint(passenger, this.getDimensions(this.pose), 1.0F);
        return this.position().add(point);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0D, dimensions.height(), 0.0D);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(this.x, this.getBoundingBox() != null ? this.getBoundingBox().maxY : this.y, this.z);
    }

    public boolean dismountsUnderwater() { return true; }

    public boolean showVehicleHealth() { return this instanceof LivingEntity; }

    // Interaction
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public void playerTouch(Player player) {
    }

    /**
     * Always true here; the game renders only within a distance that grows with the bounding box
     * size.
     */
    public boolean shouldRender(double x, double y, double z) { return true; }

    public boolean shouldShowName() { return this.isCustomNameVisible(); }

    public void sendSystemMessage(Component message) {
    }

    // Sound
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    /**
     * Plays nothing here; the game plays the sound at the entity's position unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(SoundEvent sound) {
        this.playSound(sound, 1.0F, 1.0F);
    }

    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) {
    }

    // Drops
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return this.spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || this.level.isClientSide()) {
            return null;
        }
        // No pickup delay is set here; the game gives the dropped item its default delay before it
        // can be picked up.
        ItemEntity item = new ItemEntity(this.level, this.x, this.y + yOffset, this.z, stack);
        this.level.addFreshEntity(item);
        return item;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) { return this.spawnAtLocation(new ItemStack(item), 0.0F); }

    // Save and load
    public boolean save(CompoundTag compound) {
        if (this.isPassenger()) {
            return false;
        }
        return this.saveAsPassenger(compound);
    }

    public boolean saveAsPassenger(CompoundTag compound) {
        if (this.removalReason != null && !this.removalReason.shouldSave()) {
            return false;
        }
        String id = this.getEncodeId();
        if (id == null) {
            return false;
        }
        compound.putString("id", id);
        this.saveWithoutId(compound);
        return true;
    }

    @Nullable
    public final String getEncodeId() {
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(this.type);
        return this.type != null && this.type.canSerialize() && key != null ? key.toString() : null;
    }

    public CompoundTag saveWithoutId(CompoundTag compound) {
        // Position, motion and rotation use separate keys here; the game writes the lists Pos,
        // Motion and Rotation, so data written by one is not read the same by the other.
        compound.putDouble("PosX", this.x);
        compound.putDouble("PosY", this.y);
        compound.putDouble("PosZ", this.z);
        compound.putDouble("MotionX", this.deltaMovement.x);
        compound.putDouble("MotionY", this.deltaMovement.y);
        compound.putDouble("MotionZ", this.deltaMovement.z);
        compound.putFloat("Yaw", this.yRot);
        compound.putFloat("Pitch", this.xRot);
        compound.putFloat("FallDistance", this.fallDistance);
        compound.putShort("Fire", (short) this.remainingFireTicks);
        compound.putBoolean("OnGround", this.onGround);
        compound.putBoolean("Invulnerable", this.invulnerable);
        compound.putInt("PortalCooldown", this.portalCooldown);
        compound.putUUID("UUID", this.uuid);
        if (this.customName != null) {
            // Plain text here and read back as a literal in load; the game stores the component as
            // JSON, keeping its styling.
            compound.putString("CustomName", this.customName.getString());
        }
        if (this.customNameVisible) {
            compound.putBoolean("CustomNameVisible", true);
        }
        if (this.silent) {
            compound.putBoolean("Silent", true);
        }
        if (this.noGravity) {
            compound.putBoolean("NoGravity", true);
        }
        if (this.glowing) {
            compound.putBoolean("Glowing", true);
        }
        if (!this.tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String tag : this.tags) {
                list.add(net.minecraft.nbt.StringTag.valueOf(tag));
            }
            compound.put("Tags", list);
        }
        if (!this.persistentData.isEmpty()) {
            compound.put("NeoForgeData", this.persistentData.copy());
        }
        this.addAdditionalSaveData(compound);
        if (this.isVehicle()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (Entity passenger : this.passengers) {
                CompoundTag tag = new CompoundTag();
                if (passenger.saveAsPassenger(tag)) {
                    list.add(tag);
                }
            }
            if (!list.isEmpty()) {
                compound.put("Passengers", list);
            }
        }
        return compound;
    }

    public void load(CompoundTag compound) {
        this.setPos(compound.getDouble("PosX"), compound.getDouble("PosY"), compound.getDouble("PosZ"));
        this.deltaMovement = new Vec3(compound.getDouble("MotionX"), compound.getDouble("MotionY"), compound.getDouble("MotionZ"));
        this.setYRot(compound.getFloat("Yaw"));
        this.setXRot(compound.getFloat("Pitch"));
        this.setOldPosAndRot();
        this.fallDistance = compound.getFloat("FallDistance");
        this.remainingFireTicks = compound.getShort("Fire");
        this.onGround = compound.getBoolean("OnGround");
        this.invulnerable = compound.getBoolean("Invulnerable");
        this.portalCooldown = compound.getInt("PortalCooldown");
        if (compound.hasUUID("UUID")) {
            this.setUUID(compound.getUUID("UUID"));
        }
        if (compound.contains("CustomName", 8)) {
            this.customName = Component.literal(compound.getString("CustomName"));
        }
        this.customNameVisible = compound.getBoolean("CustomNameVisible");
        this.silent = compound.getBoolean("Silent");
        this.noGravity = compound.getBoolean("NoGravity");
        this.glowing = compound.getBoolean("Glowing");
        this.tags.clear();
        if (compound.contains("Tags", 9)) {
            net.minecraft.nbt.ListTag list = compound.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) {
                this.tags.add(list.getString(i));
            }
        }
        if (compound.contains("NeoForgeData", 10)) {
            this.persistentData.merge(compound.getCompound("NeoForgeData"));
        }
        this.readAdditionalSaveData(compound);
    }

    public void copyPosition(Entity entity) { this.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()); }

    public void restoreFrom(Entity entity) {
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        this.load(tag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity other && other.id == this.id;
    }

    @Override
    public int hashCode() { return this.id; }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "['" + this.getName().getString() + "'/" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return this.destroy; }

        public boolean shouldSave() { return this.save; }
    }
}
