/*
 * Hooks into LevelRenderer to control which entities are drawn, to draw freecam extras and to
 * prune selection targets. When freecam is on outside survival, onRender draws the local player
 * itself, and onRenderEntity applies the matching distance rule. onRenderEntity also cancels
 * drawing of hidden puppets, of the player's own puppet outside freecam, of combat entities
 * flagged not to render, and of riders in internal seats. The freecam boundary is drawn after both
 * world border passes. Every fifth renderLevel call, processTargetRemoval walks SelectionHandler's
 * combined target map: it queues each unit's first target once that target is reached, removes
 * queued targets after a delay, and drops entity targets whose entity is dead.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.render.FreecamBoundaryRenderer;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.render.PuppetPlayerRenderHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Shadow of the vanilla method. Calling it from onRender runs the real renderEntity, including
     * the onRenderEntity hook below.
     */
    @Shadow
    private void renderEntity(Entity entity, double cameraX, double cameraY, double cameraZ, float tickDelta, PoseStack poseStack, MultiBufferSource vertexConsumers) {
    }

    @Shadow
    protected abstract ParticleStatus calculateParticleLevel(boolean reducedDebugInfo);

    /**
     * Supplies the buffer source that onRender draws the player into.
     */
    @Shadow
    @Final
    private RenderBuffers renderBuffers;

    /**
     * Runs just before the first checkPoseStack call in renderLevel, so the extra player draw
     * happens during the level pass.
     */
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;checkPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;)V", ordinal = 0))
    private void onRender(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera pCamera, GameRenderer pGameRenderer, LightTexture pLightTexture, Matrix4f pFrustumMatrix, Matrix4f pProjectionMatrix, CallbackInfo ci) {
        // The player is drawn here only with freecam on, outside survival, and with showPlayer
        // set. In survival, onRenderEntity also cancels the player.
        if (Freecam.isEnabled() && Freecam.MC.gameMode.getPlayerMode() != GameType.SURVIVAL && HywFreecamConfig.INSTANCE.visual.showPlayer) {
            Vec3 cameraPos = pCamera.getPosition();
            Vec3 playerPos = Freecam.MC.player.getEyePosition();
            double distanceSquared = cameraPos.distanceToSqr(playerPos);

            // 检查距离是否大于阈值
            double minDistance = HywFreecamConfig.INSTANCE.visual.playerRenderMinDistance;
            // Squared distances avoid a square root. With playerRenderMinDistance 3 the threshold
            // is 9, so eyes 4 blocks from the camera (16) are drawn and eyes 3 blocks away (9) are
            // not.
            double thresholdSquared = minDistance * minDistance;

            if (distanceSquared > thresholdSquared) {
                // A new, untransformed PoseStack is passed, and the camera coordinates let
                // renderEntity offset the player from the camera.
                PoseStack safeStack = new PoseStack();
                float tickDelta = deltaTracker.getGameTimeDeltaPartialTick(false);
                // This call goes through onRenderEntity, which lets the player through because it
                // applies the same squared-distance test using the main camera.
                this.renderEntity(Freecam.MC.player, cameraPos.x, cameraPos.y, cameraPos.z, tickDelta, safeStack, this.renderBuffers.bufferSource());
            }
        }
    }

    /**
     * The checks run in order, and the first match cancels the draw. The checks before the freecam
     * test apply whether or not freecam is on.
     */
    @Inject(method = "renderEntity(Lnet/minecraft/world/entity/Entity;DDDFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V", at = @At("HEAD"), cancellable = true)
    private void onRenderEntity(Entity entity, double x, double y, double z, float tickDelta, PoseStack matrices, MultiBufferSource vertexConsumers, CallbackInfo ci) {
        // 检查是否需要隐藏代理玩家实体
        if (PuppetPlayerRenderHelper.shouldHide(entity)) {
            ci.cancel();
            return;
        }

        // 检查是否为玩家的代理实体，如果是则不渲染
        if (!Freecam.isEnabled() && entity instanceof IPuppet puppet) {
            // Outside freecam, a puppet whose owner UUID equals the local player's is hidden. The
            // null check covers frames with no player.
            if (Freecam.MC.player != null && Freecam.MC.player.getUUID().equals(puppet.getOwnerUUID())) {
                ci.cancel();
                return;
            }
        }

        // 检查 shouldRender 状态
        if (entity instanceof BaseCombatEntity combatEntity) {
            if (!combatEntity.getShouldRender()) {
                ci.cancel();
                return;
            }
        }

        // 检查是否在内部载具座位中
        if (isEntityInInternalSeat(entity)) {
            ci.cancel();
            return;
        }


        // Everything below concerns only the local player while freecam is active.
        if (!Freecam.isEnabled()) {
            return;
        }


        // 处理自由视角模式下的玩家渲染
        if (entity == Freecam.MC.player) {
            // In survival the player is never drawn during freecam, whatever showPlayer says.
            if (Freecam.MC.gameMode.getPlayerMode() == GameType.SURVIVAL) {
                ci.cancel();
                return;
            }

            if (HywFreecamConfig.INSTANCE.visual.showPlayer) {
                Vec3 cameraPos = Freecam.MC.gameRenderer.getMainCamera().getPosition();
                Vec3 playerPos = Freecam.MC.player.getEyePosition();
                double distanceSquared = cameraPos.distanceToSqr(playerPos);

                // 检查距离是否小于或等于阈值，如果是则隐藏玩家
                double minDistance = HywFreecamConfig.INSTANCE.visual.playerRenderMinDistance;
                double thresholdSquared = minDistance * minDistance;

                // This is the inverse of the test in onRender: the player is hidden when the
                // camera is within playerRenderMinDistance of the player's eyes. For example, at 2
                // blocks with a minimum of 3, 4 is at most 9, so the player is hidden.
                if (distanceSquared <= thresholdSquared) {
                    ci.cancel();
                }
            } else {
                // With showPlayer off, the player is always hidden in freecam.
                ci.cancel();
            }
        }
    }

    /**
     * 检查实体是否处于内部载具座位中
     * 用于隐藏处于内部座位的实体
     */
    @Unique
    private boolean isEntityInInternalSeat(Entity entity) {
        // Not riding, riding a vehicle that is not a MultiSeatVehicle, or having no seat in it all
        // count as not internal.
        Entity vehicle = entity.getVehicle();
        if (vehicle instanceof MultiSeatVehicle multiSeatVehicle) {
            return multiSeatVehicle.getSeatForEntity(entity)
                    .map(seat -> seat.getType() == MultiSeatVehicle.SeatType.INTERNAL)
                    .orElse(false);
        }
        return false;
    }

    // 帧计数器，用于减少目标残留检测的执行频率
    @Unique
    private int frameCounter = 0;
    // 每5帧执行一次目标残留检测
    @Unique
    private static final int TARGET_REMOVAL_CHECK_INTERVAL = 5;

    /**
     * 在渲染世界时处理目标移除逻辑
     * 每5帧执行一次，减少性能开销
     */
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At("HEAD"))
    private void onRenderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f matrix4f, Matrix4f projectionMatrix, CallbackInfo ci) {
        // 增加帧计数器
        frameCounter++;

        // 每 TARGET_REMOVAL_CHECK_INTERVAL 帧执行一次目标残留检测
        if (frameCounter >= TARGET_REMOVAL_CHECK_INTERVAL) {
            // The counter belongs to this renderer instance and resets to 0 when it reaches 5, so
            // the check runs on the 5th, 10th, 15th frame and so on, at the very start of
            // renderLevel.
            frameCounter = 0;
            processTargetRemoval();
        }
    }

    /**
     * 在第一次世界边框渲染之后渲染自由视角边界（带透明度）
     */
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderWorldBorder(Lnet/minecraft/client/Camera;)V", ordinal = 0, shift = At.Shift.AFTER))
    private void hyw$renderFreecamBoundaryWithTransparency(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f matrix4f, Matrix4f projectionMatrix, CallbackInfo ci) {
        // This runs after the first renderWorldBorder call, and the next hook repeats the same
        // draw after the second call, so the boundary is drawn twice per frame while freecam is
        // on.
        hyw$renderFreecamBoundary(camera);
    }

    /**
     * 在第二次世界边框渲染之后渲染自由视角边界（不带透明度）
     */
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderWorldBorder(Lnet/minecraft/client/Camera;)V", ordinal = 1, shift = At.Shift.AFTER))
    private void hyw$renderFreecamBoundaryWithoutTransparency(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f matrix4f, Matrix4f projectionMatrix, CallbackInfo ci) {
        hyw$renderFreecamBoundary(camera);
    }

    @Unique
    private void hyw$renderFreecamBoundary(Camera camera) {
        if (Freecam.isEnabled()) {
            FreecamBoundaryRenderer.render(camera);
        }
    }

    /**
     * 处理目标移除逻辑：当单位到达目标位置或目标实体死亡时，移除该目标
     */
    @Unique
    private void processTargetRemoval() {
        // Returns early with no level or no targets, so frames with nothing selected do almost no
        // work.
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return;

        Map<Entity, CopyOnWriteArraySet<TargetInfo>> targetMap = SelectionHandler.getInstance().getCombinedTargetMap();
        if (targetMap.isEmpty()) return;

        // 收集所有使用相同阵型目标的实体
        Map<String, List<Entity>> formationMap = new HashMap<>();
        
        // 第一遍：收集所有使用相同阵型目标的实体
        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : targetMap.entrySet()) {
            // The first pass groups units by formation target. The key joins the target type and
            // block position; for example, formTarget at (10, 64, -3) gives formTarget_10, 64, -3,
            // so units ordered to the same spot share one list.
            Entity entity = entry.getKey();
            // Only BaseCombatEntity keys are handled in both passes, because the per-entity step
            // casts to that type.
            if (!(entity instanceof BaseCombatEntity)) continue;
            
            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            if (targets == null) continue;
            
            // 检查每个目标是否是阵型目标
            for (TargetInfo target : targets) {
                String type = target.getType();
                if ("formTarget".equals(type) || "formAttackTarget".equals(type)) {
                    // 对于阵型目标，使用类型和位置作为键
                    BlockPos targetPos = target.getPosition();
                    String formationKey = type + "_" + targetPos.toShortString();
                    // A unit with several formation targets is added to several lists, once per
                    // target.
                    formationMap.computeIfAbsent(formationKey, k -> new ArrayList<>()).add(entity);
                }
            }
        }

        // 第二遍：处理每个实体的目标移除逻辑
        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : targetMap.entrySet()) {
            Entity entity = entry.getKey();
            if (!(entity instanceof BaseCombatEntity)) continue;

            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            if (targets == null || targets.isEmpty()) continue;

            // 计算该实体所属队形的中心位置（世界坐标）
            Vec3 formationCenter = entity.position(); // 默认为该实体位置
            // These defaults make a unit with no formation target its own group of one, centered
            // on itself.
            List<Entity> formationEntities = Collections.singletonList(entity);
            
            // 检查该实体是否属于某个阵型目标组
            for (Map.Entry<String, List<Entity>> formationEntry : formationMap.entrySet()) {
                // The first group that contains the unit is used. Because formationMap is a
                // HashMap, which group comes first is not defined when a unit belongs to several.
                if (formationEntry.getValue().contains(entity)) {
                    // 找到该实体所属的阵型组，计算该阵型组的中心位置和成员
                    formationEntities = formationEntry.getValue();
                    formationCenter = calculateCenterPosition(formationEntities);
                    break;
                }
            }

            processTargetRemovalForEntity(entity, targets, formationCenter, formationEntities);
        }
    }

    /**
     * 处理单个实体的目标移除逻辑
     *
     * @param entity 要处理的实体
     * @param targets 该实体的目标集合
     * @param formationCenter 阵型中心位置（世界坐标）；对非阵型目标等于实体位置
     * @param formationEntities 参与该阵型目标的实体列表
     */
    @Unique
    private void processTargetRemovalForEntity(Entity entity, CopyOnWriteArraySet<TargetInfo> targets, Vec3 formationCenter, List<Entity> formationEntities) {
        // 处理待移除的目标（延迟后移除）
        if (pendingRemovals.containsKey(entity)) {
            // Step one expires queued removals. Queuing happens later in this same method, so a
            // target reached during one check is removed at the first check after its delay has
            // passed, never in the same call.
            Map<TargetInfo, Long> removalMap = pendingRemovals.get(entity);
            long currentTime = System.currentTimeMillis();

            Iterator<Map.Entry<TargetInfo, Long>> entryIterator = removalMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<TargetInfo, Long> entry = entryIterator.next();
                String type = entry.getKey().getType();
                // Multi-unit formations wait 1500 ms and everything else waits 500 ms. For
                // example, a target queued at 1000 ms in a four-unit formation is removed once the
                // clock passes 2500.
                long timeout = ((Objects.equals(type, "formTarget") || Objects.equals(type, "formAttackTarget")) && formationEntities.size() > 1) ? 1500L : 500L;
                if (currentTime - entry.getValue() > timeout) {
                    // 延迟时间已到，移除目标
                    targets.remove(entry.getKey());
                    // Removing through the entry iterator avoids a ConcurrentModificationException
                    // on removalMap.
                    entryIterator.remove();
                }
            }

            // 如果该实体的pendingRemovals为空，移除该实体的条目
            if (removalMap.isEmpty()) {
                // Dropping emptied maps keeps pendingRemovals from holding empty per-unit entries.
                pendingRemovals.remove(entity);
            }
        }

        // 检查第一个目标是否已到达，到达后加入待移除列表
        if (!targets.isEmpty()) {
            // Step two tests only the head of the set. A CopyOnWriteArraySet iterates in insertion
            // order, so targets are reached one at a time, oldest first, and later ones wait until
            // the head is removed.
            Iterator<TargetInfo> iterator = targets.iterator();
            if (iterator.hasNext()) {
                // 只检查第一个目标
                TargetInfo firstTarget = iterator.next();
                BlockPos pos = firstTarget.getPosition();
                String type = firstTarget.getType();

                // 如果目标类型是实体追踪或跟随目标，跳过这里的到达检测
                // 实际的移除逻辑在 targets.removeIf() 中统一处理
                if (Objects.equals(type, "entityTarget") || Objects.equals(type, "followTarget")) {
                    // 跳过到达检测，清理逻辑在后面的 targets.removeIf 中处理
                } else {
                    // 检查是否是阵型目标（formTarget 或 formAttackTarget）
                    if (Objects.equals(type, "formTarget") || Objects.equals(type, "formAttackTarget")) {
                        // 阵型目标：检查阵型中心是否到达，而不是单个实体
                        Vec3 targetPos = new Vec3(pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5);

                        // 在目标空间中比较阵型中心与目标位置
                        Vec3 comparableCenter = calculateCenterPositionInTargetSpace(formationEntities, pos);
                        // Formation targets compare only the horizontal gap, measured to the block
                        // center raised 1.1 above the block's lower corner. For example, block
                        // (10, 64, 10) gives (10.5, 65.1, 10.5).
                        double distance = calculateHorizontalDistance(comparableCenter, targetPos);
                        // A lone unit uses its own arrival distance, and any larger group uses
                        // 8.0, so a four-unit formation counts as arrived once its center is
                        // within 8 blocks.
                        double threshold = calculateFormationThreshold(formationEntities);

                        // 只有当阵型中心接近目标位置时，才表示阵型目标完成
                        if (distance < threshold) {
                            // The timestamp is set only when the target is not queued yet, so
                            // repeated checks never restart its delay.
                            if (!pendingRemovals.containsKey(entity) || !pendingRemovals.get(entity).containsKey(firstTarget)) {
                                pendingRemovals.computeIfAbsent(entity, k -> new HashMap<>()).put(firstTarget, System.currentTimeMillis());
                            }
                        }
                    } else {
                        // 非阵型目标：检查该实体是否到达
                        double threshold = Math.max(((BaseCombatEntity) entity).getArrivalDistance() * 1.5, 1.0);
                        // The threshold is 1.5 times the arrival distance, with a floor of 1.0.
                        // Arrival 2.0 gives 3.0; arrival 0.4 gives 0.6, which is raised to 1.0.
                        if (hasArrivedAtTarget(entity, pos, threshold)) {
                            if (!pendingRemovals.containsKey(entity) || !pendingRemovals.get(entity).containsKey(firstTarget)) {
                                pendingRemovals.computeIfAbsent(entity, k -> new HashMap<>()).put(firstTarget, System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }

        // 检查追踪和跟随目标（实体目标）的生命周期状态
        targets.removeIf(target -> {
            // Step three drops tracking and following targets whose entity is no longer alive.
            // This happens at every check, wherever the target sits in the set; other target types
            // are kept.
            String type = target.getType();
            if (Objects.equals(type, "entityTarget") || Objects.equals(type, "followTarget")) {
                Entity targetEntity = target.getHywTarget();
                // 检查目标实体是否存活
                return !targetEntity.isAlive();
            }
            return false;
        });
    }

    // 存储待移除的目标信息（实体 -> (目标 -> 添加时间)）
    @Unique
    private final Map<Entity, Map<TargetInfo, Long>> pendingRemovals = new HashMap<>();

    /**
     * 计算两个位置之间在 xz 平面的距离
     */
    @Unique
    public double calculateHorizontalDistance(Vec3 pos1, Vec3 pos2) {
        // Y is ignored; for example, (0, 0, 0) to (3, 9, 4) gives 5.
        return Math.sqrt(Math.pow(pos1.x() - pos2.x(), 2) + Math.pow(pos1.z() - pos2.z(), 2));
    }

    /**
     * 检查实体是否已到达目标位置
     *
     * @param entity 要检查的实体
     * @param targetPos 目标位置的 BlockPos
     * @param threshold 距离阈值
     * @return 如果实体已到达目标位置则返回 true，否则返回 false
     */
    @Unique
    private boolean hasArrivedAtTarget(Entity entity, BlockPos targetPos, double threshold) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // With no loaded level, nothing counts as arrived.
        if (level == null) return false;

        // 在目标方块的坐标系里比较实体位置
        Vec3 entityPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(entity, targetPos);
        // 使用目标方块中心上方的位置
        Vec3 targetPosVec = new Vec3(targetPos.getX() + 0.5, targetPos.getY() + 1.1, targetPos.getZ() + 0.5);

        // 获取目标方块状态
        BlockState state = level.getBlockState(targetPos);

        // The entity position comes from SableEntityRotationCompat.getEntityPositionInTargetSpace,
        // so both points are compared in the target block's frame.
        double horizontalDistance = calculateHorizontalDistance(entityPos, targetPosVec);

        // 如果目标是 air 方块，仅检查 xz 平面距离
        if (state.isAir()) {
            // Over an air block only the horizontal distance counts, so height differences are
            // ignored there.
            return  horizontalDistance < threshold;
        }

        double verticalDistance = Math.abs(entityPos.y() - targetPosVec.y());

        // Otherwise both gaps must be under the threshold. For example, with target (10, 64, 10),
        // entity at (11, 65, 10.5) and threshold 1.0, the horizontal gap is 0.5 and the vertical
        // gap is 0.1, so the entity has arrived.
        return horizontalDistance < threshold && verticalDistance < threshold;
    }

    @Unique
    private Vec3 calculateCenterPosition(List<Entity> selectedEntities) {
        // This is the plain mean of world positions, and an empty list gives Vec3.ZERO. For
        // example, units at x 2 and x 6 give x 4.
        if (selectedEntities.isEmpty()) return Vec3.ZERO;

        double sumX = 0, sumY = 0, sumZ = 0;
        for (Entity entity : selectedEntities) {
            Vec3 entityPos = entity.position();
            sumX += entityPos.x;
            sumY += entityPos.y;
            sumZ += entityPos.z;
        }

        double centerX = sumX / selectedEntities.size();
        double centerY = sumY / selectedEntities.size();
        double centerZ = sumZ / selectedEntities.size();

        return new Vec3(centerX, centerY, centerZ);
    }

    /**
     * 计算阵型中心在指定方块的目标空间坐标系里的位置。
     */
    @Unique
    private Vec3 calculateCenterPositionInTargetSpace(List<Entity> selectedEntities, BlockPos targetPos) {
        // This is the same mean as calculateCenterPosition, but over positions in the target
        // block's frame, which is what the formation arrival test compares against.
        if (selectedEntities.isEmpty()) return Vec3.ZERO;

        Vec3 sumPos = Vec3.ZERO;
        int counted = 0;
        for (Entity entity : selectedEntities) {
            Vec3 p = SableEntityRotationCompat.getEntityPositionInTargetSpace(entity, targetPos);
            sumPos = sumPos.add(p);
            counted++;
        }
        if (counted == 0) {
            return Vec3.ZERO;
        }
        return sumPos.scale(1.0 / counted);
    }

    /**
     * 计算阵型的到达阈值
     */
    @Unique
    private double calculateFormationThreshold(List<Entity> formationEntities) {
        // 只有一个实体时，使用标准到达距离
        if (formationEntities.size() == 1) {
            // A single BaseCombatEntity uses the same rule as a lone unit: 1.5 times its arrival
            // distance, at least 1.0. A lone entity of any other type gets 1.0.
            Entity entity = formationEntities.get(0);
            if (entity instanceof BaseCombatEntity combatEntity) {
                return Math.max(combatEntity.getArrivalDistance() * 1.5, 1.0);
            }
            return 1.0;
        }

        // 多个实体时，使用更宽松的阈值来检查阵型到达
        // 阵型中心接近目标位置即可认为已到达，不需要每个实体都精确到达
        return 8.0;
    }
}
