/*
 * A client-side mixin on the level renderer that draws a few extra things when freecam or the
 * command wheel's effect is active. It draws the local player's own body when the camera is far
 * enough away, and it hides combat entities that are too close to the camera. For selected combat
 * entities it draws command markers: target boxes, lines to targets, patrol paths and bombard
 * cubes. Every fifth renderLevel call it also prunes targets that have been reached from
 * SelectionHandler's combined target map. It does this through the timestamped pendingRemovals
 * map, and pruning always runs before that frame's target markers are drawn.
 */
package minelio.hundred_years_war.freecam.mixins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4599;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ClientModConfig;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.selection.TargetInfo;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    /**
     * Supplies the vertex consumer provider, through method_23000, that onRender passes when
     * drawing the local player.
     */
    @Shadow @Final private class_4599 field_20951;
    @Shadow private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {}

    @Shadow protected abstract class_4066 method_3268(boolean bl);

    /**
     * Injected just before the first checkPoseStack call inside renderLevel. It draws the local
     * player, who would not otherwise be drawn here, only when freecam is on, the game mode is not
     * class_1934.field_9215 and the showPlayer option is set.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;checkPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;)V", ordinal = 0))
    private void onRender(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline, class_4184 camera, class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix, CallbackInfo ci) {
        if (Freecam.isEnabled() && Freecam.MC.field_1761.method_2920() != class_1934.field_9215 && ClientModConfig.INSTANCE.visual.showPlayer) {
            class_243 cameraPos = camera.method_19326();
            class_243 playerPos = Freecam.MC.field_1724.method_33571();
            // Squared distances are compared, so no square root is taken; the threshold is squared
            // below to match.
            double distanceSquared = cameraPos.method_1025(playerPos);

            double thresholdDistance = ClientModConfig.INSTANCE.visual.playerRenderMinDistance; // 使用配置的最小距离
            double thresholdDistanceSquared = thresholdDistance * thresholdDistance;

            // Strictly greater, so the body is drawn only beyond the minimum distance. Example:
            // playerRenderMinDistance 2 gives 4; a camera 1.5 blocks away gives 2.25, so nothing
            // is drawn, while 3 blocks away gives 9 and the player is drawn.
            if (distanceSquared > thresholdDistanceSquared) {
                // The camera position is passed as the draw origin, so the player is drawn
                // relative to the camera like the other entities.
                method_22977(Freecam.MC.field_1724, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350, tickDelta, matrices, field_20951.method_23000());
            }
        }
    }

    /**
     * Runs at the start of every entity draw and cancels it for combat entities close to the
     * camera, so they do not block the freecam view. Nothing changes when freecam is off.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void onRenderEntity(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, CallbackInfo ci) {

        if (!Freecam.isEnabled()) {
            return;
        }

        if (entity instanceof BaseCombatEntity) {
            // Takes the camera from the game renderer rather than from the cameraX/Y/Z arguments.
            class_243 cameraPos = Freecam.MC.field_1773.method_19418().method_19326();
            class_243 entityPos = entity.method_33571();
            double distanceSquared = cameraPos.method_1025(entityPos);
            double thresholdDistance = ClientModConfig.INSTANCE.visual.playerRenderMinDistance;
            double thresholdDistanceSquared = thresholdDistance * thresholdDistance;

            // Uses <= where onRender uses >. At exactly the minimum distance, both the player and
            // combat entities are hidden.
            if (distanceSquared <= thresholdDistanceSquared) {
                ci.cancel();
            }
        }
    }


    // 添加帧计数器（每N帧执行一次）
    @Unique
    private int frameCounter = 0;

    /**
     * 在每帧渲染时检查实体目标点是否到达（每5帧执行一次）
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void onRenderLevel(class_4587 poseStack, float tickDelta, long limitTime, boolean renderBlockOutline, class_4184 camera, class_757 gameRenderer, class_765 lightTexture, Matrix4f positionMatrix, CallbackInfo ci) {
        // Counts renderLevel calls, not game ticks. The removal interval in real time therefore
        // depends on frame rate: at 60 frames per second, five frames are about 83 ms.
        frameCounter++;

        // 每5帧执行一次目标移除
        if (frameCounter >= TARGET_REMOVAL_CHECK_INTERVAL) {
            // Reset before processing, so the check runs on every fifth call: 5, 10, 15 and so on.
            frameCounter = 0;
            processTargetRemoval();
        }

        // 渲染实体目标
        renderEntityTargets(poseStack, camera);
    }

    /**
     * Number of renderLevel calls between target-removal passes; onRenderLevel compares
     * frameCounter against it.
     */
    @Unique
    private static final int TARGET_REMOVAL_CHECK_INTERVAL = 5;

    /**
     * 处理目标移除逻辑
     */
    @Unique
    private void processTargetRemoval() {
        class_310 mc = class_310.method_1551();
        // Without a loaded level there is nothing to prune.
        if (mc.field_1687 == null) return;

        // This map is changed in place below. Removals made here change what SelectionHandler
        // reports to every other caller.
        Map<class_1297, CopyOnWriteArraySet<TargetInfo>> targetMap = SelectionHandler.getInstance().getCombinedTargetMap();
        if (targetMap.isEmpty()) return;

        // 按目标位置和类型分组实体，判断是否为编队
        Map<String, List<class_1297>> formationMap = new HashMap<>();

        // 收集所有可能的编队信息
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : targetMap.entrySet()) {
            class_1297 entity = entry.getKey();
            // Only combat entities take part in formations or in pruning.
            if (!(entity instanceof BaseCombatEntity)) continue;

            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            if (targets == null) continue;

            // An entity is added once for every formTarget or formAttackTarget it has. Entities
            // sent to the same block with the same type end up in one shared list.
            for (TargetInfo target : targets) {
                String type = target.getType();
                if (!"formTarget".equals(type) && !"formAttackTarget".equals(type)) continue;

                class_2338 targetPos = target.getPosition();
                // 使用目标位置和类型创建唯一键，允许不同编队有各自的目标点
                String formationKey = type + "_" + targetPos.method_23854();
                // The key joins the type and the position's short string. A formTarget and a
                // formAttackTarget at the same block therefore form two separate groups.
                formationMap.computeIfAbsent(formationKey, k -> new ArrayList<>()).add(entity);
            }
        }

        // 处理每个实体的目标移除
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : targetMap.entrySet()) {
            class_1297 entity = entry.getKey();
            if (!(entity instanceof BaseCombatEntity)) continue;

            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            // Entities with no targets left are skipped, and any pendingRemovals entry they still
            // have stays untouched.
            if (targets == null || targets.isEmpty()) continue;

            // 查找实体所属的编队
            class_243 formationCenter = entity.method_19538();
            // Without a formation, the entity counts as a group of one, and its own position
            // serves as the center.
            List<class_1297> formationEntities = Collections.singletonList(entity); // 默认为单体实体列表

            for (Map.Entry<String, List<class_1297>> formationEntry : formationMap.entrySet()) {
                // Takes the first list that contains the entity, in the HashMap's iteration order.
                // The group center is then the mean position of that list's entries.
                if (formationEntry.getValue().contains(entity)) {
                    formationEntities = formationEntry.getValue();
                    formationCenter = calculateCenterPosition(formationEntities);
                    break;
                }
            }

            // 处理单个实体的目标移除逻辑
            processTargetRemovalForEntity(entity, targets, formationCenter, formationEntities);
        }
    }

    /**
     * 处理单个实体的目标移除逻辑
     */
    @Unique
    private void processTargetRemovalForEntity(class_1297 entity, CopyOnWriteArraySet<TargetInfo> targets, class_243 formationCenter, List<class_1297> formationEntities) {
        // 首先检查并移除已经等待足够时间的目标
        if (pendingRemovals.containsKey(entity)) {
            // First phase: any target that was stamped earlier and whose waiting time has passed
            // is removed.
            Map<TargetInfo, Long> removalMap = pendingRemovals.get(entity);
            long currentTime = System.currentTimeMillis();

            Iterator<Map.Entry<TargetInfo, Long>> entryIterator = removalMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<TargetInfo, Long> entry = entryIterator.next();
                String type = entry.getKey().getType();


                // Formation targets in a group of two or more wait 1500 ms and everything else
                // waits 500 ms. This gives a whole formation time to settle before its point
                // disappears.
                long removalDelay = (Objects.equals(type, "formTarget") || Objects.equals(type, "formAttackTarget")) && formationEntities.size() > 1 ? 1500 : 500;

                // Example: a target stamped at 10000 ms in a three-entity formation is removed
                // once the clock passes 11500 ms. In a group of one it is removed once the clock
                // passes 10500 ms.
                if (currentTime - entry.getValue() > removalDelay) {
                    // 等待时间已过，可以移除
                    targets.remove(entry.getKey());
                    // Removing through the iterator keeps the HashMap iteration valid.
                    entryIterator.remove();
                }
            }

            // 如果没有待移除项了，清理该实体的记录
            if (removalMap.isEmpty()) {
                // Empty inner maps are dropped, so containsKey(entity) means at least one target
                // is waiting.
                pendingRemovals.remove(entity);
            }
        }

        // 检查距离并标记待移除目标（只处理第一个目标）
        if (!targets.isEmpty()) {
            // Only the first target is checked. CopyOnWriteArraySet iterates in insertion order,
            // so this is the oldest target still queued, and later targets wait their turn.
            Iterator<TargetInfo> iterator = targets.iterator();
            if (iterator.hasNext()) {
                TargetInfo firstTarget = iterator.next();
                class_2338 pos = firstTarget.getPosition();
                String type = firstTarget.getType();

                // 只处理位置目标，跳过实体目标
                if (!Objects.equals(type, "entityTarget") && !Objects.equals(type, "followTarget")) {
                    // Aims at the horizontal center of the block. The +1.1 height does not matter
                    // here, because only horizontal distance is compared.
                    class_243 targetPos = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.1, pos.method_10260() + 0.5);

                    if (Objects.equals(type, "formTarget") || Objects.equals(type, "formAttackTarget")) {
                        // 编队目标使用整个编队的中心点
                        double distanceToTarget = calculateHorizontalDistance(formationCenter, targetPos);

                        // 根据编队规模调整到达阈值
                        double threshold = calculateFormationThreshold(formationEntities);

                        // 如果足够接近且尚未被标记为待移除，则开始计时
                        if (distanceToTarget < threshold) {
                            // Stamped only the first time it comes within range. Later passes
                            // leave the stamp alone, so staying near the target does not restart
                            // the 500 or 1500 ms timer.
                            if (!pendingRemovals.containsKey(entity) || !pendingRemovals.get(entity).containsKey(firstTarget)) {
                                pendingRemovals.computeIfAbsent(entity, k -> new HashMap<>()).put(firstTarget, System.currentTimeMillis());
                            }
                        }
                    } else {
                        // 普通目标使用当前实体的位置
                        double distanceToTarget = calculateHorizontalDistance(entity.method_19538(), targetPos);

                        // 调整到达阈值
                        double threshold = Math.max(((BaseCombatEntity) entity).getArrivalThreshold() * 1.2, 1.0);

                        if (distanceToTarget < threshold) {
                            if (!pendingRemovals.containsKey(entity) || !pendingRemovals.get(entity).containsKey(firstTarget)) {
                                // Same one-time stamping as for formations. The target is removed
                                // on a later pass once its delay has passed, even if the entity
                                // has moved away by then.
                                pendingRemovals.computeIfAbsent(entity, k -> new HashMap<>()).put(firstTarget, System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }

        // 检查并移除无效的实体目标
        targets.removeIf(target -> {
            // Entity and follow targets are dropped once their target entity fails method_5805.
            // This removal is immediate and does not wait in pendingRemovals.
            String targetType = target.getType();
            if (Objects.equals(targetType, "entityTarget") || Objects.equals(targetType, "followTarget")) {
                class_1297 targetEntity = target.getHywTarget();
                return !targetEntity.method_5805();
            }
            return false;
        });
    }



    // 用于存储待移除的目标信息
    // 格式: Map<Entity, Map<TargetInfo, 标记时间戳>>
    @Unique
    private final Map<class_1297, Map<TargetInfo, Long>> pendingRemovals = new HashMap<>();

    /**
     * 在渲染时绘制实体目标的辅助方法
     */
    @Unique
    private void renderEntityTargets(class_4587 poseStack, class_4184 camera) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return;
        // The same gate as in the other render helpers: markers are shown with freecam on or while
        // the command wheel asks for its effect.
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!shouldRender) return;
        // 按目标位置和类型分组的编队
        Map<String, List<class_1297>> formationMap = new HashMap<>();

        // 收集所有可能的编队信息
        for (class_1297 entity : level.method_18112()) {

            // Only combat entities can hold commands here.
            if (!(entity instanceof BaseCombatEntity)) {
                continue;
            }

            // 处理目标点
            CopyOnWriteArraySet<TargetInfo> targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
            // Entities without any entry in the combined target map are skipped.
            if (targets != null) {
                for (TargetInfo target : targets) {
                    String type = target.getType();
                    if (!"formTarget".equals(type) && !"formAttackTarget".equals(type)) {
                        continue;
                    }

                    // Builds the same type-and-position key as processTargetRemoval, but only for
                    // entities in the loaded level, so the groups can differ from those used for
                    // pruning.
                    class_2338 targetPos = target.getPosition();
                    // 使用目标位置和类型创建唯一键
                    String formationKey = type + "_" + targetPos.method_23854();

                    // 确保同一目标点属于同一编队
                    formationMap.computeIfAbsent(formationKey, k -> new ArrayList<>()).add(entity);
                }
            }
        }

        // 用于跟踪已渲染位置，避免重复
        Set<class_2338> renderedPositions = new HashSet<>();

        // 首先处理编队目标渲染
        for (Map.Entry<String, List<class_1297>> entry : formationMap.entrySet()) {
            List<class_1297> formationEntities = entry.getValue();
            // Every member's lines and boxes are drawn with one shared group center.
            class_243 formationCenter = calculateCenterPosition(formationEntities);

            for(class_1297 entity : formationEntities) {
                CopyOnWriteArraySet<TargetInfo> targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);

                if(targets != null) {
                    // An entity in several groups is drawn once per group, but repeated boxes are
                    // skipped through renderedPositions.
                    renderTargetPositions(poseStack, entity, targets, formationCenter, renderedPositions, formationEntities);
                }
            }
        }

        // 然后处理单个实体的目标和其他类型目标
        for (class_1297 entity : level.method_18112()) {
            if (!(entity instanceof BaseCombatEntity)) {
                continue;
            }
            // The cast is safe after the instanceof check; it is needed only for the
            // PositionAttackable test below.
            BaseCombatEntity livingEntity = (BaseCombatEntity) entity;

            // 处理未被编队处理的实体目标点
            boolean inFormation = formationMap.values().stream()
                    .anyMatch(list -> list.contains(entity));

            if (!inFormation) {
                CopyOnWriteArraySet<TargetInfo> targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
                if (targets != null) {
                    // 对于单个实体，使用实体自身位置作为中心
                    List<class_1297> singleEntityList = Collections.singletonList(entity);
                    // Entities outside any formation are drawn alone, with their own position
                    // passed as the center.
                    renderTargetPositions(poseStack, entity, targets, entity.method_19538(), renderedPositions, singleEntityList);
                }
            }

           // 巡逻点
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            // Patrol points are drawn for every combat entity that has them, whether or not it is
            // in a formation.
            if (selectionHandler.getPatrolPointsMap().containsKey(entity)) {
                renderPatrolPositions(poseStack, entity, selectionHandler.getPatrolPointsMap().get(entity));
            }

            // 远程炮击轰炸目标
            if (livingEntity instanceof PositionAttackable) {
                // Bombard cubes are shown only for selected entities that are PositionAttackable
                // and that have a bombard target set.
                if (selectionHandler.getSelectedEntities().contains(entity)) {
                    class_2338 target = selectionHandler.getBombardTarget(entity);
                    if (target != null) {
                        renderBombardTarget(poseStack, entity, target);
                    }
                }
            }
        }
    }


    /**
     *  计算两点之间的水平距离（忽略 Y 轴）
     */
    @Unique
    public double calculateHorizontalDistance(class_243 pos1, class_243 pos2) {
        // Uses x and z only. Example: points (0, 64, 0) and (3, 10, 4) are 5.0 apart, whatever
        // their heights.
        return Math.sqrt(Math.pow(pos1.method_10216() - pos2.method_10216(), 2) + Math.pow(pos1.method_10215() - pos2.method_10215(), 2));
    }

    /**
     *  计算选中实体的中心位置
     *
     */
    @Unique
    private class_243 calculateCenterPosition(List<class_1297> selectedEntities) {
        if (selectedEntities.isEmpty()) {
            // Returns a constant instead of dividing by zero when the list is empty.
            return class_243.field_1353;
        }

        double sumX = 0;
        double sumY = 0;
        double sumZ = 0;

        for (class_1297 entity : selectedEntities) {
            class_243 entityPos = entity.method_19538();
            sumX += entityPos.field_1352;
            sumY += entityPos.field_1351;
            sumZ += entityPos.field_1350;
        }

        // Plain mean of the entity positions. Example: entities at x 0 and x 10 give a center x of
        // 5. An entity listed twice counts twice.
        double centerX = sumX / selectedEntities.size();
        double centerY = sumY / selectedEntities.size();
        double centerZ = sumZ / selectedEntities.size();

        return new class_243(centerX, centerY, centerZ);
    }

    /**
     * 渲染实体的巡逻路径（连接所有点）
     * 单个实体的路径
     * 只在实体被选中且开启目标渲染时显示
     * 蓝色显示
     */
    @Unique
    private void renderPatrolPositions(class_4587 poseStack, class_1297 entity, CopyOnWriteArrayList<class_2338> patrolPoints) {
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<class_1297> selectedEntities = selectionHandler.getSelectedEntities();
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        // Only selected entities show their patrol path.
        if (!selectedEntities.contains(entity) || !shouldRender) return;

        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        class_243 cameraPos = camera.method_19326();
        // Every marker in this helper goes into the buffer for the render type from
        // class_1921.method_23594.
        class_4588 vertexConsumer = class_310.method_1551().method_22940().method_23000().getBuffer(class_1921.method_23594());

        class_243 previousPos = null;

        for (class_2338 patrolPoint : patrolPoints) {
            // Each patrol marker sits at the block's horizontal center, 1.1 above the block's
            // base.
            class_243 targetPos = new class_243(patrolPoint.method_10263() + 0.5, patrolPoint.method_10264() + 1.1, patrolPoint.method_10260() + 0.5);
            // Subtracting the camera position gives coordinates relative to the camera, which is
            // how the pose stack expects them here.
            class_243 centerPos = targetPos.method_1020(cameraPos);

            double outerMinX = centerPos.method_10216() - 0.5;
            double outerMinZ = centerPos.method_10215() - 0.5;
            double outerMaxX = centerPos.method_10216() + 0.5;
            double outerMaxZ = centerPos.method_10215() + 0.5;

            double innerMinX = centerPos.method_10216() - 0.3;
            double innerMinZ = centerPos.method_10215() - 0.3;
            double innerMaxX = centerPos.method_10216() + 0.3;
            double innerMaxZ = centerPos.method_10215() + 0.3;

            // The minimum and maximum Y are equal, so each box is a flat square: 1.0 wide on the
            // outside and 0.6 wide on the inside.
            class_238 blockBoxOuter = new class_238(outerMinX, centerPos.method_10214(), outerMinZ, outerMaxX, centerPos.method_10214(), outerMaxZ);

            class_238 blockBoxInner = new class_238(innerMinX, centerPos.method_10214(), innerMinZ, innerMaxX, centerPos.method_10214(), innerMaxZ);

            // 巡逻点使用蓝色
            float r = 0.0F;
            float g = 0.0F;
            float b = 1.0F;
            float alpha = 1.0F;

            // The outer square is drawn first and the inner square next, in the same blue.
            class_761.method_22980(poseStack, vertexConsumer, blockBoxOuter.field_1323, blockBoxOuter.field_1322, blockBoxOuter.field_1321,
                    blockBoxOuter.field_1320, blockBoxOuter.field_1325, blockBoxOuter.field_1324,
                    r, g, b, alpha);

            class_761.method_22980(poseStack, vertexConsumer, blockBoxInner.field_1323, blockBoxInner.field_1322, blockBoxInner.field_1321,
                    blockBoxInner.field_1320, blockBoxInner.field_1325, blockBoxInner.field_1324,
                    r, g, b, alpha);

            // 绘制连接线
            if (previousPos != null) {
                // Joins each patrol point to the one before it in list order. The first point has
                // no predecessor, and the last point is not joined back to the first.
                Matrix3f normalMatrix = poseStack.method_23760().method_23762();
                vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) previousPos.method_10216(), (float) previousPos.method_10214(), (float) previousPos.method_10215())
                        .method_22915(r, g, b, 1.0F)
                        .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                        .method_1344();

                vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) centerPos.method_10216(), (float) centerPos.method_10214(), (float) centerPos.method_10215())
                        .method_22915(r, g, b, 1.0F)
                        .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                        .method_1344();
            }

            // Stores the camera-relative position, so the next segment starts from this marker's
            // center.
            previousPos = centerPos;
        }
    }

    /**
     * 根据编队规模计算适当的到达阈值
     * 单个实体的话，实体的到达阈值（非战斗实体为 1.0）
     * 否则统一使用 8.0 的阈值
     */
    @Unique
    private double calculateFormationThreshold(List<class_1297> formationEntities) {
        // Example: a single combat entity with arrival threshold 3.0 gets 3.6; a single entity
        // that is not a combat entity gets 1.0.
        if (formationEntities.size() == 1) {
            if (formationEntities.get(0) instanceof BaseCombatEntity) {
                BaseCombatEntity entity = (BaseCombatEntity) formationEntities.get(0);
                return Math.max(entity.getArrivalThreshold() * 1.2, 1.0);
            }
            return 1.0;
        }
        // Any group of two or more entities uses a fixed 8.0 blocks. Callers always pass at least
        // one entity.
        return 8.0;
    }
    // 远程方块目标渲染方法
    @Unique
    private void renderBombardTarget(class_4587 poseStack, class_1297 entity, class_2338 bombardTarget) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        class_243 cameraPos = camera.method_19326();
        class_4588 vertexConsumer = class_310.method_1551().method_22940().method_23000().getBuffer(class_1921.method_23594());
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!SelectionHandler.getInstance().getSelectedEntities().contains(entity) || !shouldRender) return;

        // Unlike the target and patrol markers, this is centered at half-block height, so the
        // cubes surround the block itself.
        class_243 centerPos = new class_243(bombardTarget.method_10263() + 0.5, bombardTarget.method_10264() + 0.5, bombardTarget.method_10260() + 0.5)
                .method_1020(cameraPos);

        float smallSize = 0.5F;
        float mediumSize = 1.0F;
        float largeSize = 1.5F;

        // 使用红色来标记轰炸目标点
        float r = 1.0F;
        float g = 0.0F;
        float b = 0.0F;
        float a = 1.0F;

        // 绘制多层方块，形成鲜明的视觉效果
        class_761.method_22980(poseStack, vertexConsumer,
                centerPos.field_1352 - smallSize, centerPos.field_1351 - smallSize, centerPos.field_1350 - smallSize,
                centerPos.field_1352 + smallSize, centerPos.field_1351 + smallSize, centerPos.field_1350 + smallSize,
                r, g, b, a);

        // The second cube is 3.0 blocks wide around the 1.0-block inner cube, drawn in the same
        // red.
        class_761.method_22980(poseStack, vertexConsumer,
                centerPos.field_1352 - largeSize, centerPos.field_1351 - largeSize, centerPos.field_1350 - largeSize,
                centerPos.field_1352 + largeSize, centerPos.field_1351 + largeSize, centerPos.field_1350 + largeSize,
                r, g, b, a);
    }
    /**
     * Draws one entity's targets in set order as a chain of lines starting from the entity.
     * Position targets get flat boxes, and entity or follow targets get lines to the target
     * entity. Two chain points are kept, one per kind of target, and the next line starts from
     * them.
     */
    @Unique
    private void renderTargetPositions(class_4587 poseStack, class_1297 entity, CopyOnWriteArraySet<TargetInfo> targets,
                                       class_243 formationCenter, Set<class_2338> renderedPositions, List<class_1297> formationEntities) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        class_243 cameraPos = camera.method_19326();
        class_4588 vertexConsumer = class_310.method_1551().method_22940().method_23000().getBuffer(class_1921.method_23594());

        // 缓存前一个位置和实体位置的引用
        AtomicReference<class_243> entityPreviousPos = new AtomicReference<>(entity.method_19538().method_1020(cameraPos));
        // Both chains start at the entity, relative to the camera. The holders are just changed in
        // place as the loop moves on.
        AtomicReference<class_243> previousPos = new AtomicReference<>(new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()).method_1020(cameraPos));

        // 处理目标点
        for (TargetInfo target : targets) {
            class_2338 pos = target.getPosition();
            String type = target.getType();

            // 实体目标点单独处理：绘制到目标实体的连线
            if (Objects.equals(type, "entityTarget") || Objects.equals(type, "followTarget")) {
                SelectionHandler selectionHandler = SelectionHandler.getInstance();
                List<class_1297> selectedEntities = selectionHandler.getSelectedEntities();
                boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
                if (selectedEntities.contains(entity) && shouldRender) {
                    class_1297 targetEntity = target.getHywTarget();
                    // Dead target entities are skipped, and the chain stays at its last point.
                    if (!targetEntity.method_5805()) continue;

                    // 从实体当前位置渲染目标
                    class_243 entityPos = targetEntity.method_19538().method_1020(cameraPos);

                    // 确定颜色
                    float r, g, b, a = 1.0F;
                    // Attack lines are red and follow lines are green. The last branch, which only
                    // these two types could reach, also gives green.
                    if (Objects.equals(type, "entityTarget")) {
                        r = 1.0F; // 红色表示攻击
                        g = 0.0F;
                        b = 0.0F;
                    } else if (Objects.equals(type, "followTarget")) {
                        r = 0.0F; // 绿色表示跟随
                        g = 1.0F;
                        b = 0.0F;
                    } else {
                        r = 0.0F;
                        g = 1.0F;
                        b = 0.0F;
                    }

                    // 绘制从前一个位置到实体位置的线
                    if (entityPreviousPos.get() != null) {
                        Matrix3f normalMatrix = poseStack.method_23760().method_23762();
                        vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) entityPreviousPos.get().method_10216(), (float) entityPreviousPos.get().method_10214(), (float) entityPreviousPos.get().method_10215())
                                .method_22915(r, g, b, a)
                                .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                                .method_1344();

                        vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) entityPos.method_10216(), (float) entityPos.method_10214(), (float) entityPos.method_10215())
                                .method_22915(r, g, b, a)
                                .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                                .method_1344();
                    }

                    // After an entity target, both chains continue from the target entity.
                    entityPreviousPos.set(entityPos);
                    // 目标实体的位置
                    previousPos.set(new class_243(targetEntity.method_23317(), targetEntity.method_23318(), targetEntity.method_23321()).method_1020(cameraPos));
                }
                continue; // 跳过位置计算的其余部分
            }

            // 处理位置目标点
            class_243 targetPos = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.1, pos.method_10260() + 0.5);

            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            List<class_1297> selectedEntities = selectionHandler.getSelectedEntities();
            boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
            // Unselected entities get no boxes or lines, and their chain points do not move.
            if (selectedEntities.contains(entity) && shouldRender) {
                class_243 centerPos = targetPos.method_1020(cameraPos);

                double outerMinX = centerPos.method_10216() - 0.5;
                double outerMinZ = centerPos.method_10215() - 0.5;
                double outerMaxX = centerPos.method_10216() + 0.5;
                double outerMaxZ = centerPos.method_10215() + 0.5;

                double innerMinX = centerPos.method_10216() - 0.3;
                double innerMinZ = centerPos.method_10215() - 0.3;
                double innerMaxX = centerPos.method_10216() + 0.3;
                double innerMaxZ = centerPos.method_10215() + 0.3;

                class_238 blockBoxOuter = new class_238(outerMinX, centerPos.method_10214(), outerMinZ, outerMaxX, centerPos.method_10214(), outerMaxZ);
                class_238 blockBoxInner = new class_238(innerMinX, centerPos.method_10214(), innerMinZ, innerMaxX, centerPos.method_10214(), innerMaxZ);

                // 确定立方体颜色
                float r, g, b, a = 1.0F;
                // Move targets of type target and formTarget are green, and any other position
                // type, such as formAttackTarget, is red.
                if (Objects.equals(type, "target") || Objects.equals(type, "formTarget")) {
                    r = 0.0F;
                    g = 1.0F;
                    b = 0.0F;
                } else {
                    r = 1.0F;
                    g = 0.0F;
                    b = 0.0F;
                }

                // 检查当前位置是否已渲染
                if (!renderedPositions.contains(pos)) {
                    // Boxes are drawn once per block position per frame across all entities, but
                    // each entity still draws its own line to that position.
                    class_761.method_22980(poseStack, vertexConsumer, blockBoxOuter.field_1323, blockBoxOuter.field_1322, blockBoxOuter.field_1321,
                            blockBoxOuter.field_1320, blockBoxOuter.field_1325, blockBoxOuter.field_1324,
                            r, g, b, a);
                    class_761.method_22980(poseStack, vertexConsumer, blockBoxInner.field_1323, blockBoxInner.field_1322, blockBoxInner.field_1321,
                            blockBoxInner.field_1320, blockBoxInner.field_1325, blockBoxInner.field_1324,
                            r, g, b, a);
                    renderedPositions.add(pos);
                }

                // 绘制连接线
                if (previousPos != null && previousPos.get() != null) {
                    // Joins the previous chain point, which at first is the entity itself, to this
                    // target.
                    Matrix3f normalMatrix = poseStack.method_23760().method_23762();
                    vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) previousPos.get().method_10216(), (float) previousPos.get().method_10214(), (float) previousPos.get().method_10215())
                            .method_22915(r, g, b, a)
                            .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                            .method_1344();
                    vertexConsumer.method_22918(poseStack.method_23760().method_23761(), (float) centerPos.method_10216(), (float) centerPos.method_10214(), (float) centerPos.method_10215())
                            .method_22915(r, g, b, a)
                            .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                            .method_1344();
                }
                // Both chains move to this target, so the next line of either kind starts here.
                previousPos.set(centerPos);
                entityPreviousPos.set(centerPos);
            }


        }
    }
}
