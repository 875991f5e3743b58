package minelio.hundred_years_war.client.freecam.util;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.ServerLinks;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.mixins.ClientLevelAccessor;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Subclass of the player entity representing the freecam entity
 */
public class FreeCamera extends LocalPlayer {

    // Network handler for creating the player
    // Overrides the send method so the client won't send info about the fake player to the server
    private static final ClientPacketListener NETWORK_HANDLER = new ClientPacketListener(Freecam.MC, Objects.
            requireNonNull(Freecam.MC.getConnection()).getConnection(),
            createListenerCookie()) {
        @Override
        public void send(Packet<?> packet) {
        }
    };

    /**
     * Runs once, during static initialization of NETWORK_HANDLER. The class must first load while
     * the client is connected, or requireNonNull throws and the class fails to initialize. The
     * random UUID keeps this profile distinct from the real player's.
     */
    private static CommonListenerCookie createListenerCookie() {
        ClientPacketListener currentConnection = Objects.requireNonNull(Freecam.MC.getConnection());
        return new CommonListenerCookie(
                new GameProfile(UUID.randomUUID(), "FreeCamera"),
                Freecam.MC.getTelemetryManager().createWorldSessionManager(false, null, null),
                currentConnection.registryAccess(),
                currentConnection.enabledFeatures(),
                currentConnection.serverBrand(),
                Freecam.MC.getCurrentServer(),
                Freecam.MC.screen,
                Map.of(),
                null,
                false,
                Map.of(),
                ServerLinks.EMPTY
        );
    }


    /**
     * Constructs a FreeCamera object, responsible for primary client functions
     *
     * @param id Entity ID for entity to be passed into the super constructor
     */
    public FreeCamera(int id) {
        // Needs Freecam.MC.player and Freecam.MC.level to be set, because stats and the recipe
        // book are taken from the real player.
        super(Freecam.MC, Freecam.MC.level, NETWORK_HANDLER, Freecam.MC.player.getStats(),
                Freecam.MC.player.getRecipeBook(), false, false);

        setId(id);
        // setPose is overridden below to force SWIMMING whatever is passed, so every collision
        // check in this class uses the swimming box.
        setPose(Pose.SWIMMING);
        this.getAbilities().invulnerable = true;
        this.getAbilities().flying = true;
        // Movement comes only from physically held keys, through PhysicalKeyboardInput.
        this.input = new PhysicalKeyboardInput(Freecam.MC.options);
    }

    /**
     * @return Of course, it is not ourself, it is a freecam entity!
     */
    @Override
    public boolean isLocalPlayer() {
        return false;
    }

    /**
     * Copy another entity's coordinate data and apply it to our own
     *
     * @param entity The entity we're copying info from
     */
    public void copyPosition(Entity entity) {
        FreecamPosition camPos = new FreecamPosition(entity);
        applyPosition(camPos);
    }

    /**
     * Teleports the entity to a given set of coordinates and rotation angles
     *
     * @param position A FreecamPosition object representing the entity's desired info
     */
    public void applyPosition(FreecamPosition position) {
        this.moveTo(position.x, position.y, position.z, position.yaw, position.pitch);
        // Setting bob and previous bob to the new rotation leaves nothing for the renderer to
        // interpolate, so a teleport shows no view sway.
        this.xBob = this.getXRot();
        this.yBob = this.getYRot();
        this.xBobO = this.xBob;
        this.yBobO = this.yBob;
    }

    public void applyPerspective(HywFreecamConfig.Perspective perspective, boolean checkCollision) {
        FreecamPosition position = new FreecamPosition(this);

        switch (perspective) {
            case FIRST_PERSON:
                // First person places the camera 0.4 blocks ahead of its current spot.
                moveForwardUntilCollision(position, 0.4, checkCollision);
                break;
            case THIRD_PERSON_MIRROR:
                // Flip freecam direction 180 degrees, then continue as third person
                position.mirrorRotation();
            case THIRD_PERSON:
                // A distance of 0.0 leaves the position unchanged, since the stepping loop never
                // runs.
                moveUpwardUntilCollision(position, 0.0, checkCollision);
                // Negative distance moves backwards: 4 blocks behind, taken in 0.1-block steps
                // when collision is checked.
                moveForwardUntilCollision(position, -4.0, checkCollision);
                break;
        }
    }

    private boolean moveForwardUntilCollision(FreecamPosition position, double distance, boolean checkCollision) {
        // Without collision checking the whole distance is applied in one move and always reports
        // success.
        if (!checkCollision) {
            position.moveForward(distance);
            applyPosition(position);
            return true;
        }

        return moveForwardUntilCollision(position, distance);
    }

    /**
     * Moves the freecam a given distance forward in the direction we're facing <br>
     * If the distance is negative, it moves backwards instead <br>
     * Will attempt to avoid moving so that the entity would suffocate, similar to how regular third-person works <br>
     * Used for changing freecam perspective
     *
     * @param distance How far to move the entity
     */
    private boolean moveForwardUntilCollision(FreecamPosition position, double distance) {
        // Returns false only when the very first step is blocked. A partial move that stops at a
        // wall still returns true.
        boolean flip = distance < 0;
        distance = flip ? -1 * distance : distance;

        // Travel is a whole number of 0.1 steps, so a distance that is not a multiple of 0.1 is
        // rounded up. For example, 0.45 runs five steps and moves 0.5.
        double tick = 0.1;

        for (double moved = 0; moved < distance; moved += tick) {
            // Taken before each step so that a blocked step can be undone exactly.
            FreecamPosition oldPos = new FreecamPosition(this);

            position.moveForward(flip ? -1 * tick : tick);
            applyPosition(position);

            if (wouldNotSuffocateAtTargetPose(this.getPose())) {
                continue;
            }

            this.applyPosition(oldPos);
            return moved > 0.0D;
        }

        return true;
    }

    protected boolean wouldNotSuffocateAtTargetPose(Pose pose) {
        // Tests the box for the given pose at the current position, excluding this entity itself.
        AABB boundingBox = this.getDimensions(pose).makeBoundingBox(position());
        return ((EntityAccessor) this).getLevel().noCollision(this, boundingBox);

    }

    /**
     * Moves the freecam a given distance upward
     * If the distance is negative, it moves downward instead
     * Will attempt to avoid moving so that the entity would suffocate, similar to how regular third-person works
     * Used for changing freecam perspective
     *
     * @param distance How far to move the entity
     */
    public boolean moveUpwardUntilCollision(FreecamPosition position, double distance, boolean checkCollision) {
        if (!checkCollision) {
            position.moveUpward(distance);
            applyPosition(position);
            return true;
        }
        return moveUpwardUntilCollision(position, distance);
    }

    /**
     * Moves the freecam a given distance upward
     * If the distance is negative, it moves downward instead
     * Will attempt to avoid moving so that the entity would suffocate, similar to how regular third-person works
     * Used for changing freecam perspective
     *
     * @param distance How far to move the entity
     */
    private boolean moveUpwardUntilCollision(FreecamPosition position, double distance) {
        // Same stepping rules as moveForwardUntilCollision, applied to the vertical axis.
        boolean flip = distance < 0;
        distance = flip ? -1 * distance : distance;

        double tick = 0.1;

        for (double moved = 0; moved < distance; moved += tick) {
            FreecamPosition oldPos = new FreecamPosition(this);

            position.moveUpward(flip ? -1 * tick : tick);
            applyPosition(position);

            // If no collision, just keep moving as normal
            if (wouldNotSuffocateAtTargetPose(this.getPose())) {
                continue;
            }

            // If collision, stop moving and return to previous position
            this.applyPosition(oldPos);
            return moved > 0.0D;
        }

        return true;
    }

    /**
     * Adds this player entity to the world so it will be updated and drawn
     */
    public void spawn() {
        // Does nothing when there is no client level.
        if (this.clientLevel != null) {
            ClientLevelAccessor accessor = (ClientLevelAccessor) this.clientLevel;
            accessor.callAddEntity(this);
        }
    }

    /**
     * Removes this player entity from the world so it will no longer be updated and drawn
     */
    public void despawn() {
        // Removes only if an entity is still registered under this id, so calling it twice is
        // harmless.
        if (this.clientLevel != null && this.clientLevel.getEntity(this.getId()) != null) {
            this.clientLevel.removeEntity(this.getId(), RemovalReason.DISCARDED);
        }
    }

    /**
     * Freecam never takes fall damage
     *
     * @param heightDifference How far have we fallen since we started falling?
     * @param onGround       Are we on the ground currently?
     * @param landedState    What block state did we land on?
     * @param landedPosition What position did we land on?
     */
    @Override
    protected void checkFallDamage(double heightDifference, boolean onGround, BlockState landedState,
            BlockPos landedPosition) {
    }

    /**
     * Returns the attack animation progress
     *
     * @param tickDelta The progress for the current tick
     * @return Player's attack animation progress
     */
    @Override
    public float getAttackAnim(float tickDelta) {
        // The hand animation and item-use state below are read from the real player, so whatever
        // is drawn for this entity follows the player's actions.
        return Freecam.MC.player.getAttackAnim(tickDelta);
    }

    /**
     * Get the remaining duration of the player's use item (e.g a bow draw)
     *
     * @return Player's use item duration
     */
    @Override
    public int getUseItemRemainingTicks() {
        return Freecam.MC.player.getUseItemRemainingTicks();
    }

    /**
     * Checks if the player is using an item
     *
     * @return Whether the player is using an item
     */
    @Override
    public boolean isUsingItem() {
        return Freecam.MC.player.isUsingItem();
    }

    /**
     * Checks if the entity is climbing an item (grass, a vine, a scaffolding...)
     *
     * @return Whenever the entity is climbing
     */
    @Override
    public boolean onClimbable() {
        return false;
    }

    /**
     * The freecam is never considered to be in water
     *
     * @return Always false
     */
    @Override
    public boolean isInWater() {
        return false;
    }

    @Override
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        // Effects are always read from the real player; none are tracked on this entity.
        return Freecam.MC.player.getEffect(effect);
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // With collision.ignoreAll set, pistons do not push the camera.
        return HywFreecamConfig.INSTANCE.collision.ignoreAll ? PushReaction.IGNORE : PushReaction.NORMAL;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public void setPose(Pose pose) {
        // Every requested pose is replaced with SWIMMING, which keeps the collision box constant.
        super.setPose(Pose.SWIMMING);
    }

    @Override
    public boolean isMovingSlowly() {
        return false;
    }

    @Override
    protected boolean updateIsUnderwater() {
        // Only records whether the eye is in water and returns that.
        this.wasUnderwater = this.isEyeInFluid(FluidTags.WATER);
        return this.wasUnderwater;
    }

    @Override
    protected void doWaterSplashEffect() {
    }

    /**
     * 实体 AI 步骤（每 tick 调用）
     * 处理移动、飞行和边界限制
     */
    @Override
    public void aiStep() {

        // In DEFAULT mode flying speed is zeroed, so the vanilla flight step adds no movement and
        // motion comes from Freecam.doEdgeMotion. Otherwise verticalSpeed is divided by 10; for
        // example, 5 gives 0.5.
        if (HywFreecamConfig.INSTANCE.movement.flightMode.equals(HywFreecamConfig.FlightMode.DEFAULT)) {
            this.getAbilities().setFlyingSpeed(0.f);
            Freecam.doEdgeMotion();
        } else {
            this.getAbilities().setFlyingSpeed(((float) HywFreecamConfig.INSTANCE.movement.verticalSpeed) / 10);
        }

        // Planned movement is limited before super.aiStep applies it. The position is then
        // constrained afterwards, so the camera ends every tick inside the allowed area.
        Freecam.limitPlannedFreeCameraMovement(this);
        super.aiStep();
        Freecam.constrainFreeCameraPosition(this);

        // Reasserted after super.aiStep so the camera stays flying and airborne whatever the tick
        // changed.
        getAbilities().flying = true;
        setOnGround(false);
    }

    /**
     * 射线检测中 IPuppet 实体的处理策略
     */
    public enum PuppetSelectionStrategy {
        NORMAL,
        PRIORITIZE,
        IGNORE
    }

    // 射线检测过程中记录的最近实体命中结果
    private static class EntityHitResults {
        /**
         * Distances start at Double.MAX_VALUE so that the first hit always replaces the empty
         * result.
         */
        HitResult nearestPuppetHitResult = null;
        HitResult nearestOtherEntityHitResult = null;
        double nearestPuppetDistance = Double.MAX_VALUE;
        double nearestOtherEntityDistance = Double.MAX_VALUE;
    }

    // 布尔参数版本：按常规方式处理 puppet
    public @NotNull HitResult camPick(double maxDistance, float tickDelta, boolean includeFluids, boolean includeEntities) {
        return performRaycast(maxDistance, tickDelta, includeFluids, includeEntities, PuppetSelectionStrategy.NORMAL, false);
    }

    public @NotNull HitResult camPick(double maxDistance, float tickDelta, boolean includeFluids, boolean includeEntities, boolean skipControlledEntities) {
        return performRaycast(maxDistance, tickDelta, includeFluids, includeEntities, PuppetSelectionStrategy.NORMAL, skipControlledEntities);
    }

    // PuppetSelectionStrategy 版本：细粒度控制 puppet 处理策略
    public @NotNull HitResult camPickPrioritizePuppet(double maxDistance, float tickDelta) {
        return performRaycast(maxDistance, tickDelta, false, true, PuppetSelectionStrategy.PRIORITIZE, false);
    }

    public @NotNull HitResult camPickPrioritizePuppet(double maxDistance, float tickDelta, boolean skipControlledEntities) {
        return performRaycast(maxDistance, tickDelta, false, true, PuppetSelectionStrategy.PRIORITIZE, skipControlledEntities);
    }

    public @NotNull HitResult camPickIgnorePuppet(double maxDistance, float tickDelta) {
        return performRaycast(maxDistance, tickDelta, false, true, PuppetSelectionStrategy.IGNORE, false);
    }

    public @NotNull HitResult camPickIgnorePuppet(double maxDistance, float tickDelta, boolean skipControlledEntities) {
        return performRaycast(maxDistance, tickDelta, false, true, PuppetSelectionStrategy.IGNORE, skipControlledEntities);
    }

    /**
     * Command edit 选取用：排除 puppet，但允许可骑乘的非 LivingEntity 实体。
     */
    public @NotNull HitResult camPickIgnorePuppetIncludingNonLiving(double maxDistance, float tickDelta) {
        return performRaycast(maxDistance, tickDelta, false, true, PuppetSelectionStrategy.IGNORE, false, true);
    }

    private @NotNull HitResult performRaycast(double maxDistance, float tickDelta, boolean includeFluids, boolean includeEntities,
                                              PuppetSelectionStrategy puppetStrategy, boolean skipControlledEntities) {
        return performRaycast(maxDistance, tickDelta, includeFluids, includeEntities, puppetStrategy,
                skipControlledEntities, false);
    }

    private @NotNull HitResult performRaycast(double maxDistance, float tickDelta, boolean includeFluids, boolean includeEntities,
                                              PuppetSelectionStrategy puppetStrategy, boolean skipControlledEntities,
                                              boolean includeNonLivingEntities) {
        // Blocks are cast first and the entity ray stops at the block hit, so an entity behind a
        // wall is not picked over the nearer block. A hit inside a Sable sub-level is projected to
        // world space before it ends the entity ray.
        Vec3 eyePosition = this.getEyePosition(tickDelta);

        // 鼠标在屏幕上的位置对应的世界方向
        Vec3 rotationVector = SelectionHandler.getInstance().screenToWorld(Freecam.MC.mouseHandler.xpos(), Freecam.MC.mouseHandler.ypos(), Freecam.MC);

        // For example, a direction of (0, 0, 1) with maxDistance 64 ends the ray 64 blocks along
        // +z from the eye.
        Vec3 endPosition = eyePosition.add(rotationVector.x * maxDistance, rotationVector.y * maxDistance, rotationVector.z * maxDistance);

        HitResult entityHitResult = null;

        // 尝试方块射线检测
        HitResult blockHitResult = performBlockRaycast(eyePosition, endPosition, includeFluids);
        Vec3 clipEnd = blockHitResult.getType() != HitResult.Type.MISS
                ? SableEntityRotationCompat.projectToWorld(this.level(), blockHitResult.getLocation(), tickDelta) : endPosition;

        if (includeEntities) {
            entityHitResult = performEntityRaycast(eyePosition, clipEnd, puppetStrategy, skipControlledEntities, includeNonLivingEntities);
            if (entityHitResult != null) return entityHitResult;

            HitResult blockEntityHitResult = performBlockEntityRaycast(eyePosition, clipEnd, rotationVector);
            if (blockEntityHitResult != null) return blockEntityHitResult;
        }

        if (blockHitResult.getType() != HitResult.Type.MISS) {
            return blockHitResult;
        }

        // 未击中任何内容时，返回射线终点处的 MISS 结果
        return BlockHitResult.miss(endPosition, Direction.getNearest(rotationVector.x, rotationVector.y, rotationVector.z), BlockPos.containing(endPosition));
    }

    private HitResult performEntityRaycast(Vec3 eyePosition, Vec3 endPosition, PuppetSelectionStrategy puppetStrategy, boolean skipControlledEntities, boolean includeNonLivingEntities) {
        EntityHitResults results = new EntityHitResults();

        // The search box covers the ray segment and is grown by 1. Only entities whose own box is
        // crossed by the segment count as hits.
        List<Entity> entities = this.level().getEntities(this, new AABB(eyePosition, endPosition).inflate(1));

        for (Entity entity : entities) {
            // 跳过不参与选取的实体，以及（按需）玩家控制的实体
            if (!this.shouldConsiderEntity(entity, includeNonLivingEntities) || (skipControlledEntities && this.shouldIgnoreControlledEntity(entity))) {
                continue;
            }

            AABB boundingBox = entity.getBoundingBox();
            Optional<Vec3> hitPosition = boundingBox.clip(eyePosition, endPosition);

            if (hitPosition.isPresent()) {
                double distance = eyePosition.distanceTo(hitPosition.get());

                // 处理IPuppet实体
                if (entity instanceof IPuppet puppet) {
                    handlePuppetEntity(puppet, hitPosition.get(), distance, puppetStrategy, results, eyePosition, endPosition);
                } else {
                    // 非IPuppet实体：取最近的一个
                    if (distance < results.nearestOtherEntityDistance) {
                        results.nearestOtherEntityDistance = distance;
                        results.nearestOtherEntityHitResult = new EntityHitResult(entity, hitPosition.get());
                    }
                }
            }
        }

        // 根据策略选择最终结果
        return selectEntityHitResult(puppetStrategy, results.nearestPuppetHitResult, results.nearestOtherEntityHitResult);
    }

    private boolean shouldConsiderEntity(Entity entity, boolean includeNonLivingEntities) {
        // 默认只考虑 LivingEntity；includeNonLivingEntities 时也允许可骑乘的非 Living 实体
        if (!(entity instanceof LivingEntity) && !isCommandVehiclePickCandidate(entity, includeNonLivingEntities)) {
            return false;
        }

        if (entity == this) {
            return false;
        }

        // 玩家本体只有在距离相机足够远（会被渲染）时才可被选中
        if (entity == Freecam.MC.player && HywFreecamConfig.INSTANCE.visual.showPlayer) {
            Vec3 cameraPosition = Freecam.MC.gameRenderer.getMainCamera().getPosition();
            Vec3 playerPosition = Freecam.MC.player.getEyePosition();
            double distanceSquared = cameraPosition.distanceToSqr(playerPosition);
            double minDistance = HywFreecamConfig.INSTANCE.visual.playerRenderMinDistance;
            double thresholdSquared = minDistance * minDistance;
            return distanceSquared > thresholdSquared;
        }

        return true;
    }

    private boolean isCommandVehiclePickCandidate(Entity entity, boolean includeNonLivingEntities) {
        // Must be pickable, not a projectile, and able to take a passenger.
        return includeNonLivingEntities && entity.isPickable() && !(entity instanceof Projectile) && ((EntityAccessor) entity).invokeCouldAcceptPassenger();
    }

    private void handlePuppetEntity(IPuppet puppet, Vec3 hitPosition, double distance, PuppetSelectionStrategy strategy, EntityHitResults results, Vec3 eyePosition, Vec3 endPosition) {
        switch (strategy) {
            case PRIORITIZE:
                // 优先模式：单独记录最近的IPuppet
                if (distance < results.nearestPuppetDistance) {
                    results.nearestPuppetDistance = distance;
                    results.nearestPuppetHitResult = new EntityHitResult((Entity) puppet, hitPosition);
                }
                break;
            case IGNORE:
                // 忽略IPuppet实体本身，但仍可选中骑乘它的玩家
                Entity firstPassenger = puppet.getFirstPassenger();
                if (firstPassenger instanceof Player) {
                    AABB playerBoundingBox = firstPassenger.getBoundingBox();
                    Optional<Vec3> playerHitPosition = playerBoundingBox.clip(eyePosition, endPosition);
                    if (playerHitPosition.isPresent()) {
                        double playerDistance = eyePosition.distanceTo(playerHitPosition.get());
                        if (playerDistance < results.nearestOtherEntityDistance) {
                            results.nearestOtherEntityDistance = playerDistance;
                            results.nearestOtherEntityHitResult = new EntityHitResult(firstPassenger, playerHitPosition.get());
                        }
                    }
                }
                break;
            default:
                // 正常模式：常规距离判定
                if (distance < results.nearestOtherEntityDistance) {
                    results.nearestOtherEntityDistance = distance;
                    results.nearestOtherEntityHitResult = new EntityHitResult((Entity) puppet, hitPosition);
                }
                break;
        }
    }

    private boolean shouldIgnoreControlledEntity(Entity entity) {
        // 仅检查BaseCombatEntity与玩家的关系
        if (entity instanceof BaseCombatEntity) {
            RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            // Only a CONTROL relation is skipped. Entities that are not BaseCombatEntity are never
            // skipped.
            return relation == RelationSystem.RelationType.CONTROL;
        }
        return false;
    }

    private HitResult selectEntityHitResult(PuppetSelectionStrategy strategy, HitResult puppetResult, HitResult otherResult) {
        switch (strategy) {
            case PRIORITIZE:
                // 优先模式：有IPuppet结果时优先返回
                return puppetResult != null ? puppetResult : otherResult;
            case IGNORE, NORMAL:
            default:
                return otherResult;
        }
    }

    // BlockEntity 拾取未启用，始终返回 null
    private HitResult performBlockEntityRaycast(Vec3 eyePosition, Vec3 endPosition, Vec3 rotationVector) {
        HitResult nearestBlockEntityHitResult = null;
        double nearestBlockEntityDistance = Double.MAX_VALUE;

        return nearestBlockEntityHitResult;
    }

    private HitResult performBlockRaycast(Vec3 eyePosition, Vec3 endPosition, boolean includeFluids) {
        ClipContext clipContext = new ClipContext(eyePosition, endPosition, ClipContext.Block.COLLIDER, includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this);
        BlockHitResult blockHitResult = this.level().clip(clipContext);
        BlockHitResult sanitizedHitResult = CommandPickSanitizer.sanitizeBlockHitResult(this.level(), this, eyePosition, endPosition, blockHitResult);
        // The raw hit is used whenever the sanitizer returns null.
        return sanitizedHitResult != null ? sanitizedHitResult : blockHitResult;
    }

    public void syncToCamera(Camera cam) {
        Vec3 pos = cam.getPosition();
        // Feet go 0.4 below the camera point, the swimming pose's eye height, so this entity's eye
        // sits at the camera position.
        this.moveTo(pos.x, pos.y - 0.4, pos.z, cam.getYRot(), cam.getXRot());
        this.xBob = this.getXRot();
        this.yBob = this.getYRot();
        this.xBobO = this.xBob;
        this.yBobO = this.yBob;
    }

    public void clampPosition(Vec3 pos) {
        this.moveTo(pos.x, pos.y, pos.z, this.getYRot(), this.getXRot());
        // Previous coordinates are set as well, so render interpolation does not draw a slide from
        // the old position to the clamped one.
        this.xo = pos.x;
        this.yo = pos.y;
        this.zo = pos.z;
    }
}
