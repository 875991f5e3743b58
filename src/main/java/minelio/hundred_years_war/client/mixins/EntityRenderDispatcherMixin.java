/*
 * Hooks the entity render dispatcher's per-entity render call to hide some entities, bend how
 * mounted or carried entities are posed, and draw command-mode outlines around units. At the head
 * it may cancel the render, or else records the entity in RenderingEntityTracker. Around the inner
 * renderer call it applies visual rotations, horse offsets and a boss-slam carry transform, then
 * undoes them in reverse order. Just before the pose is popped it draws flat line rectangles for
 * selection, attack targets and follow targets, plus team indicators. A per-instance cache lets
 * every entity rendered in the same tick, seen from an unchanged camera ray, share one looked-at
 * raycast.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.render.PuppetPlayerRenderHelper;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.TeamIndicatorRenderer;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.MountedHorseVisualRotationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.RelationSystem;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    /**
     * Reach in blocks of the looked-at pick ray, measured from the camera position along the
     * camera's view direction.
     */
    @Unique
    private static final double LOOKED_AT_INDICATOR_PICK_DISTANCE = 50.0;

    /**
     * Cache of the looked-at raycast, kept per dispatcher instance. The result stays valid only
     * while the game time, the eye position and the look vector all match the stored values.
     */
    @Unique
    private boolean hyw$lookedAtIndicatorCacheValid = false;

    /**
     * Starts at Long.MIN_VALUE so it cannot match a real game time before the first fill. The
     * valid flag also blocks use until then.
     */
    @Unique
    private long hyw$lookedAtIndicatorGameTime = Long.MIN_VALUE;

    @Unique
    private Vec3 hyw$lookedAtIndicatorEyePosition = null;

    @Unique
    private Vec3 hyw$lookedAtIndicatorLookVector = null;

    /**
     * Cached pick result. It may be null when the ray hits a block first or hits no combat entity.
     */
    @Unique
    private Entity hyw$lookedAtIndicatorEntity = null;

    /**
     * Runs before vanilla does anything. Cancelling here also skips the TAIL hook, so the tracker
     * is cleared on this path as well, so it does not keep a stale entity.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true)
    private <E extends Entity> void onRenderHead(E entity, double x, double y, double z, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, CallbackInfo ci) {
        // 需要隐藏的傀儡玩家或隐身实体直接跳过渲染
        if (PuppetPlayerRenderHelper.shouldHide(entity)) {
            RenderingEntityTracker.clearCurrentRenderingEntity();
            ci.cancel();
            return;
        }

        // Stealth is checked only after the puppet test fails. Either hit cancels the whole
        // render, including shadows, fire and hitbox drawing done later in render.
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            RenderingEntityTracker.clearCurrentRenderingEntity();
            ci.cancel();
            return;
        }

        // 记录当前渲染实体
        RenderingEntityTracker.setCurrentRenderingEntity(entity);
    }

    /**
     * Fires right before the entity's own renderer draws. Every change made here is undone by the
     * matching AFTER hook, so the two condition chains must stay identical or the pose stack and
     * entity rotations are left changed.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                    shift = At.Shift.BEFORE))
    private <E extends Entity> void hyw$applyVisualRotationBeforeEntityRender(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci) {
        // Preview renders are left untouched. For a combat unit on a horse, the horse rotation is
        // set first, then the rider's pose offset, then the unit's own visual rotation. The
        // restore path reverses that order.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.applyMountedHorseVisualRotation(horse);
                MountedHorseVisualRotationHelper.applyPassengerHorseRenderOffset(combatEntity, poseStack, tickDelta);
            }

            combatEntity.applyVisualRotationForRender(tickDelta);
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.applyMountedHorseVisualRotation(horse);
        }

        // Applies to any living passenger of a slamming desert raider boss, not only combat units.
        // The restore hook re-evaluates isSlamming, so it must report the same value within one
        // render call.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof LivingEntity livingEntity
            && livingEntity.getVehicle() instanceof DesertRaiderBossEntity boss
            && boss.isSlamming()) {
            applyBossSlamPassengerTransform(livingEntity, boss, poseStack, tickDelta);
        }
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                    shift = At.Shift.AFTER))
    private <E extends Entity> void hyw$restoreVisualRotationAfterEntityRender(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci) {
        // Undoes the steps of the BEFORE hook in reverse order: the unit's own rotation first,
        // then the passenger offset, then the horse rotation.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.restoreVisualRotationAfterRender();
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.restorePassengerHorseRenderOffset(combatEntity, poseStack);
                MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
            }
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
        }

        // Undoes the slam transform only after the rotation restores, mirroring the apply hook,
        // where it was pushed last.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof LivingEntity livingEntity
            && livingEntity.getVehicle() instanceof DesertRaiderBossEntity boss
            && boss.isSlamming()) {
            restoreBossSlamPassengerTransform(livingEntity, boss, poseStack, tickDelta);
        }
    }

    /**
     * Injected before popPose, so the pose stack still carries the entity's camera-relative
     * translation. Boxes can therefore be drawn in entity-local coordinates.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE))
    private <E extends Entity> void onRender(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci) {

        // Dead or removed entities get no outlines, even if they are still selected or targeted.
        if (!entity.isAlive()) {
            return;
        }

        boolean teamColorMode = HotKeyManager.getTeamColorMode();
        boolean shouldRenderCommandEffect = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        // Runs the cached looked-at lookup for every rendered entity. After the first call in a
        // tick with a steady camera, this is only a cache comparison.
        boolean shouldRenderLookedAtIndicator = isLookedAtPickEntity(entity);

        // renderSelectedEntityBaseBox re-checks each condition itself. This gate only skips the
        // call when none of the three could produce output.
        if (shouldRenderCommandEffect || teamColorMode || shouldRenderLookedAtIndicator) {
            renderSelectedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
        }
        if (shouldRenderCommandEffect) {
            renderTargetedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
            renderFollowedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
        }
    }

    /**
     * Repeats the same rotation and horse restore calls as the post-render hook for combat units
     * and horses. The boss-slam restore is not repeated here.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("TAIL"))
    private <E extends Entity> void onRenderTail(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci) {
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.restoreVisualRotationAfterRender();
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.restorePassengerHorseRenderOffset(combatEntity, poseStack);
                MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
            }
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
        }

        // 清理当前正在渲染的实体记录
        RenderingEntityTracker.clearCurrentRenderingEntity();
    }

    /**
     * Draws up to two things. First, a team indicator, either for every combat unit in team-color
     * mode or for the looked-at unit otherwise. Second, a relation-colored rectangle when the
     * entity is selected and command effects are active. For example, with team-color mode off and
     * an unselected looked-at unit, only the indicator is drawn and the method returns at the
     * second check.
     */
    @Unique
    private void renderSelectedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        boolean selected = isSelectionBoxSelected(entity);

        boolean teamColorMode = HotKeyManager.getTeamColorMode();
        boolean shouldRenderCommandEffect = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        boolean renderTeamColorBox = teamColorMode && entity instanceof BaseCombatEntity;
        // The looked-at indicator is suppressed when the team-color box already applies, so one
        // entity never gets two indicator renders.
        boolean renderLookedAtIndicator = !renderTeamColorBox && isLookedAtPickEntity(entity);
        boolean renderSelectedBaseBox = selected && shouldRenderCommandEffect;

        if (!renderSelectedBaseBox && !renderTeamColorBox && !renderLookedAtIndicator) {
            return;
        }

        if (renderTeamColorBox || renderLookedAtIndicator) {
            TeamIndicatorRenderer.render(entity, poseStack, multiBufferSource, selected);
        }

        if (!renderSelectedBaseBox) {
            return;
        }

        // Shifts the world-space bounding box to the entity's origin, because the pose stack is
        // already translated to the entity. Box min and max become offsets from the entity's feet.
        AABB box = entity.getBoundingBox().move(-entity.getX(), -entity.getY(), -entity.getZ());
        VertexConsumer vertexConsumer = multiBufferSource.getBuffer(RenderType.lines());

        ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
        RelationSystem.RelationType relationType = relationHelper.getRelationWithPlayer(entity);

        float r, g, b;
        // Color priority: a crew-operated siege weapon without an operational crew is grey
        // whatever its relation; otherwise CONTROL is green, HOSTILE is red, and every other
        // relation is yellow.
        if (entity instanceof CrewOperatedSiegeWeapon crewOperatedSiegeWeapon
            && !crewOperatedSiegeWeapon.hasOperationalCrew()) {
            r = 0.6f;
            g = 0.6f;
            b = 0.6f;
        } else if (relationType == RelationSystem.RelationType.CONTROL) {
            r = 0.0f;
            g = 1.0f;
            b = 0.0f;
        } else if (relationType == RelationSystem.RelationType.HOSTILE) {
            r = 1.0f;
            g = 0.0f;
            b = 0.0f;
        } else {
            r = 1.0f;
            g = 1.0f;
            b = 0.0f;
        }

        // Horizontal margin around the box. A unit 0.6 wide spanning -0.3..0.3 gives a rectangle
        // from -0.5 to 0.5; siege units use 2.0, giving -2.3..2.3 for the same width.
        double xOffset = 0.2;
        double zOffset = 0.2;
        if (entity instanceof SiegeUnit) {
            xOffset = 2.0;
            zOffset = 2.0;
        }

        double minX = box.minX - xOffset;
        // Both Y values are equal, so renderLineBox draws a flat rectangle 0.2 above the bottom of
        // the bounding box rather than a cube.
        double topY = box.minY + 0.2;
        double minZ = box.minZ - zOffset;
        double maxX = box.maxX + xOffset;
        double maxZ = box.maxZ + zOffset;

        LevelRenderer.renderLineBox(poseStack, vertexConsumer, minX, topY, minZ, maxX, topY, maxZ, r, g, b, 1.0f);
    }

    /**
     * Red rectangle for entities that a selected unit is ordered to attack. Its margin of 0.25
     * (2.4 for siege units) sits just outside the selection rectangle's 0.2 (2.0), so both stay
     * visible when they coincide.
     */
    @Unique
    private void renderTargetedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        if (isTargeted(entity)) {
            AABB box = entity.getBoundingBox().move(-entity.getX(), -entity.getY(), -entity.getZ());

            double xOffset = 0.25;
            double zOffset = 0.25;
            if (entity instanceof SiegeUnit) {
                xOffset = 2.4;
                zOffset = 2.4;
            }

            double minX = box.minX - xOffset;
            double minY = box.minY + 0.2;
            double minZ = box.minZ - zOffset;
            double maxX = box.maxX + xOffset;
            double maxY = box.minY + 0.2;
            double maxZ = box.maxZ + zOffset;

            VertexConsumer vertexConsumer = multiBufferSource.getBuffer(RenderType.lines());

            // 使用红色表示目标
            float r = 1.0f;
            float g = 0.0f;
            float b = 0.0f;
            LevelRenderer.renderLineBox(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
        }
    }

    /**
     * Membership test against the committed selection only. It ignores any selection preview in
     * progress.
     */
    @Unique
    private boolean isSelected(Entity entity) {
        return SelectionHandler.getInstance().getSelectedEntities().contains(entity);
    }

    /**
     * While the command wheel shows a selection preview, the preview set replaces the real
     * selection for outline purposes. Otherwise the committed selection is used.
     */
    @Unique
    private boolean isSelectionBoxSelected(Entity entity) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        if (handler.isSelectionPreviewActive()) {
            return handler.isPreviewSelectionEntity(entity);
        }

        return isSelected(entity);
    }

    /**
     * Only combat units can be picked, and only when the config option is on. The match is by
     * identity against the cached pick result.
     */
    @Unique
    private boolean isLookedAtPickEntity(Entity entity) {
        if (!ClientModConfig.shouldRenderTeamIndicatorOnLookedAtEntity() || !(entity instanceof BaseCombatEntity)) {
            return false;
        }

        return getLookedAtIndicatorEntity() == entity;
    }

    /**
     * Returns the combat unit under the camera ray, computing it at most once per distinct tick
     * and ray. When the feature is off or there is no player or level, the cache is cleared so
     * stale results are not reused once it comes back.
     */
    @Unique
    private Entity getLookedAtIndicatorEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientModConfig.shouldRenderTeamIndicatorOnLookedAtEntity()
            || minecraft.player == null
            || minecraft.level == null) {
            hyw$lookedAtIndicatorCacheValid = false;
            hyw$lookedAtIndicatorEntity = null;
            return null;
        }

        Player player = minecraft.player;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eyePos = camera.getPosition();
        // Direction comes from the camera's pitch and yaw, not the player's, so the ray follows
        // the rendered viewpoint.
        Vec3 lookVec = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        long gameTime = minecraft.level.getGameTime();

        // Reuses the cached result when the tick matches and both the position and the direction
        // moved less than the tolerance. Otherwise it recomputes and overwrites all cached fields.
        if (hyw$lookedAtIndicatorCacheValid
            && hyw$lookedAtIndicatorGameTime == gameTime
            && isSameLookedAtIndicatorRay(hyw$lookedAtIndicatorEyePosition, eyePos)
            && isSameLookedAtIndicatorRay(hyw$lookedAtIndicatorLookVector, lookVec)) {
            return hyw$lookedAtIndicatorEntity;
        }

        hyw$lookedAtIndicatorCacheValid = true;
        hyw$lookedAtIndicatorGameTime = gameTime;
        hyw$lookedAtIndicatorEyePosition = eyePos;
        hyw$lookedAtIndicatorLookVector = lookVec;
        hyw$lookedAtIndicatorEntity = findLookedAtIndicatorEntity(minecraft, player, eyePos, lookVec);
        return hyw$lookedAtIndicatorEntity;
    }

    /**
     * Compares squared distance with 1.0e-7, which is a linear tolerance of about 0.00032. If
     * either vector is null the result is false, so a cleared cache never counts as a match.
     */
    @Unique
    private boolean isSameLookedAtIndicatorRay(Vec3 cached, Vec3 current) {
        return cached != null
            && current != null
            && cached.distanceToSqr(current) < 1.0e-7D;
    }

    /**
     * Casts a 50-block ray and returns the nearest live, pickable combat unit whose bounding box,
     * inflated by 0.3, the ray crosses before any block. It returns null if there is none, or if
     * the sanitizer discards the block result.
     */
    @Unique
    private Entity findLookedAtIndicatorEntity(Minecraft minecraft, Player player, Vec3 eyePos, Vec3 lookVec) {
        Vec3 targetPos = eyePos.add(
            lookVec.x * LOOKED_AT_INDICATOR_PICK_DISTANCE,
            lookVec.y * LOOKED_AT_INDICATOR_PICK_DISTANCE,
            lookVec.z * LOOKED_AT_INDICATOR_PICK_DISTANCE
        );
        // Block collision shapes stop the ray, while fluids are ignored. The player is passed as
        // the clip context's entity.
        BlockHitResult blockResult = minecraft.level.clip(new ClipContext(
            eyePos,
            targetPos,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        // The raw block hit is passed through CommandPickSanitizer, which may replace it. A null
        // result aborts the whole pick.
        blockResult = CommandPickSanitizer.sanitizeBlockHitResult(
            minecraft.level,
            player,
            eyePos,
            targetPos,
            blockResult
        );
        if (blockResult == null) {
            return null;
        }

        // Squared distance is kept to compare against the squared entity distances below. A MISS
        // leaves it at MAX_VALUE, so any entity hit along the ray can win.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.getType() != HitResult.Type.MISS) {
            blockDistance = eyePos.distanceToSqr(blockResult.getLocation());
        }

        Entity closestEntity = null;
        double closestDistance = Double.MAX_VALUE;
        // The box spans the whole ray segment, grown by one block, to gather candidates. The exact
        // ray test happens per candidate in the loop below.
        AABB searchBox = new AABB(eyePos, targetPos).inflate(1.0D);
        List<Entity> entities = minecraft.level.getEntities(
            player,
            searchBox,
            candidate -> candidate instanceof BaseCombatEntity
                && candidate.isAlive()
                && candidate.isPickable()
        );

        for (Entity candidate : entities) {
            Optional<Vec3> hitPos = candidate.getBoundingBox().inflate(0.3D).clip(eyePos, targetPos);
            if (hitPos.isEmpty()) {
                continue;
            }

            double distance = eyePos.distanceToSqr(hitPos.get());
            // An entity wins only if it is nearer than both the best so far and the block hit. For
            // example, with a block hit at 10 blocks (100 squared), an entity hit at 12 blocks
            // (144) is rejected, while one at 8 blocks (64) is kept.
            if (distance < closestDistance && distance < blockDistance) {
                closestEntity = candidate;
                closestDistance = distance;
            }
        }

        return closestEntity;
    }

    /**
     * True when any selected unit holds an "entityTarget" order aimed at this entity, or at the
     * player who owns this puppet. Orders from unselected units are ignored, so targets are marked
     * only for the current selection.
     */
    @Unique
    private boolean isTargeted(Entity entity) {
        // 获取要检查的实体（如果是傀儡实体，则取其主人玩家）
        Entity entityToCheck = getEntityToCheck(entity);

        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();

        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            Entity attacker = entry.getKey(); // 攻击者
            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            for (TargetInfo targetInfo : targets) {
                // Constant-first equals keeps a null type from throwing. Orders whose target is
                // null simply fail both comparisons.
                if ("entityTarget".equals(targetInfo.getType())) {
                    if (entity.equals(targetInfo.getHywTarget()) || entityToCheck.equals(targetInfo.getHywTarget())) {
                        if (isSelected(attacker)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Green rectangle for follow targets of selected units. Its margin of 0.3 (2.8 for siege
     * units) places it outside both the target and selection rectangles.
     */
    @Unique
    private void renderFollowedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        if (isFollowed(entity)) {
            AABB box = entity.getBoundingBox().move(-entity.getX(), -entity.getY(), -entity.getZ());

            double xOffset = 0.3;
            double zOffset = 0.3;
            if (entity instanceof SiegeUnit) {
                xOffset = 2.8;
                zOffset = 2.8;
            }

            double minX = box.minX - xOffset;
            double minY = box.minY + 0.2;
            double minZ = box.minZ - zOffset;
            double maxX = box.maxX + xOffset;
            double maxY = box.minY + 0.2;
            double maxZ = box.maxZ + zOffset;

            VertexConsumer vertexConsumer = multiBufferSource.getBuffer(RenderType.lines());

            // 使用绿色表示跟随
            float r = 0.0f;
            float g = 1.0f;
            float b = 0.0f;
            LevelRenderer.renderLineBox(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
        }
    }

    /**
     * Same scan as isTargeted, but it matches "followTarget" orders, with the map key treated as
     * the follower. Only selected followers count.
     */
    @Unique
    private boolean isFollowed(Entity entity) {
        // 获取要检查的实体（如果是傀儡实体，则取其主人玩家）
        Entity entityToCheck = getEntityToCheck(entity);

        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();

        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            Entity follower = entry.getKey();
            CopyOnWriteArraySet<TargetInfo> followedEntities = entry.getValue();
            for (TargetInfo targetInfo : followedEntities) {
                if ("followTarget".equals(targetInfo.getType())) {
                    if (entity.equals(targetInfo.getHywTarget()) || entityToCheck.equals(targetInfo.getHywTarget())) {
                        if (isSelected(follower)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps a puppet to its owning player when the owner UUID is set and that player is in the
     * client level. In every other case it returns the entity itself.
     */
    @Unique
    private Entity getEntityToCheck(Entity entity) {
        if (entity instanceof IPuppet puppet) {
            UUID ownerUUID = puppet.getOwnerUUID();
            if (ownerUUID != null) {
                Player ownerPlayer = findPlayerByUUID(ownerUUID);
                if (ownerPlayer != null) {
                    return ownerPlayer;
                }
            }
        }
        return entity;
    }

    /**
     * Moves the passenger to a point in front of the boss, then turns it about a pivot at half its
     * height: a yaw correction, then a 180° roll about Z that flips it upside down. For a
     * passenger 1.8 tall, the pivot is 0.9 above its origin.
     */
    @Unique
    private void applyBossSlamPassengerTransform(LivingEntity passenger, DesertRaiderBossEntity boss, PoseStack poseStack, float partialTick) {
        Vec3 offset = getBossSlamPassengerRenderOffset(passenger, boss, partialTick);
        float facingCorrection = getBossSlamPassengerFacingCorrection(passenger, boss, partialTick);

        poseStack.translate(offset.x, offset.y, offset.z);
        double pivotY = passenger.getBbHeight() * 0.5D;
        poseStack.translate(0.0D, pivotY, 0.0D);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingCorrection));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.translate(0.0D, -pivotY, 0.0D);
    }

    /**
     * Exact inverse of the apply transform, in reverse order: pivot, un-roll, un-yaw, un-pivot,
     * then the negated offset. The offset and correction are recomputed from the same entity state
     * and partial tick, so they cancel only if that state did not change during the inner render.
     */
    private void restoreBossSlamPassengerTransform(LivingEntity passenger, DesertRaiderBossEntity boss, PoseStack poseStack, float partialTick) {
        float facingCorrection = getBossSlamPassengerFacingCorrection(passenger, boss, partialTick);
        double pivotY = passenger.getBbHeight() * 0.5D;
        poseStack.translate(0.0D, pivotY, 0.0D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-180.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(-facingCorrection));
        poseStack.translate(0.0D, -pivotY, 0.0D);

        Vec3 offset = getBossSlamPassengerRenderOffset(passenger, boss, partialTick);
        poseStack.translate(-offset.x, -offset.y, -offset.z);
    }

    /**
     * Target point: 0.82 blocks along the boss's horizontal facing, with the passenger's center at
     * 1.55 above the boss's feet. The result is the difference from the passenger's interpolated
     * position. At yaw 0 the facing is +Z, so the point is 0.82 blocks toward +Z from the boss.
     */
    private Vec3 getBossSlamPassengerRenderOffset(LivingEntity passenger, DesertRaiderBossEntity boss, float partialTick) {
        Vec3 passengerPosition = getInterpolatedEntityPosition(passenger, partialTick);
        Vec3 bossPosition = getInterpolatedEntityPosition(boss, partialTick);
        float yaw = getBossSlamVisualYaw(boss, partialTick);
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 desiredPosition = new Vec3(
            bossPosition.x + forward.x * 0.82D,
            bossPosition.y + 1.55D - passenger.getBbHeight() * 0.5D,
            bossPosition.z + forward.z * 0.82D
        );
        return desiredPosition.subtract(passengerPosition);
    }

    /**
     * Uses the previous-tick and current positions blended by partialTick, so the offset matches
     * where each entity is actually drawn this frame.
     */
    private Vec3 getInterpolatedEntityPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()),
            Mth.lerp(partialTick, entity.zo, entity.getZ())
        );
    }

    /**
     * Desired yaw is the boss's facing turned 180°. The correction is wrap(360 - desired -
     * current); with the boss at 0° and the passenger body at 30°, desired is 180 and the
     * correction is 150.
     */
    private float getBossSlamPassengerFacingCorrection(LivingEntity passenger, DesertRaiderBossEntity boss, float partialTick) {
        float currentYaw = getPassengerVisualBodyYaw(passenger, partialTick);
        float desiredYaw = Mth.wrapDegrees(getBossSlamVisualYaw(boss, partialTick) + 180.0F);
        return Mth.wrapDegrees(360.0F - desiredYaw - currentYaw);
    }

    /**
     * rotLerp blends across the ±180° seam along the short way, so a turn from 170 to -170 passes
     * through 180 and not 0.
     */
    private float getBossSlamVisualYaw(DesertRaiderBossEntity boss, float partialTick) {
        return Mth.rotLerp(partialTick, boss.getVisualBodyRotPrevious(), boss.getVisualBodyRotCurrent());
    }

    /**
     * Combat units report their own visual body rotation. Other living entities fall back to the
     * vanilla body yaw fields.
     */
    private float getPassengerVisualBodyYaw(LivingEntity passenger, float partialTick) {
        if (passenger instanceof BaseCombatEntity combatPassenger) {
            return Mth.rotLerp(partialTick, combatPassenger.getVisualBodyRotPrevious(), combatPassenger.getVisualBodyRotCurrent());
        }
        return Mth.rotLerp(partialTick, passenger.yBodyRotO, passenger.yBodyRot);
    }

    /**
     * Linear scan of the players in the client level, so an owner who is not loaded yields null.
     */
    @Unique
    private Player findPlayerByUUID(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (Player player : mc.level.players()) {
                if (uuid.equals(player.getUUID())) {
                    return player;
                }
            }
        }
        return null;
    }
}
