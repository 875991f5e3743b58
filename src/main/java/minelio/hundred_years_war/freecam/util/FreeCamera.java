/*
 * A client-only camera entity built on class_746 that can be placed, moved and ray-cast from
 * without using the real player entity. Every instance shares one static network handler whose
 * packet-send override is empty. Position changes go through applyPosition, which also copies the
 * new rotation into four fields; applyPerspective and the collision helpers build on it, stepping
 * 0.1 at a time and rolling back on a collision. The camPick family funnels into performRaycast,
 * which tests blocks first, then entities, then rendered structure-core block entities, and
 * returns the first of those to hit. Health, air, armour, hunger and effects are read from
 * Freecam.MC.field_1724.
 */
package minelio.hundred_years_war.freecam.util;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_3619;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4050;
import net.minecraft.class_4184;
import net.minecraft.class_634;
import net.minecraft.class_743;
import net.minecraft.class_746;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ClientModConfig;
import minelio.hundred_years_war.freecam.mixins.ClientLevelAccessor;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

@Environment(EnvType.CLIENT)
public class FreeCamera extends class_746 {


    /**
     * Chooses how performRaycast treats IPuppet entities; handlePuppetEntity and
     * selectEntityHitResult both switch on it.
     */
    public enum PuppetSelectionStrategy {
        /**
         * 正常模式，使用特殊逻辑找到最近的实体
         */
        NORMAL,
        /**
         * 优先操纵偶塑
         */
        PRIORITIZE,
        /**
         * 忽略偶塑
         */
        IGNORE
    }

    /**
     * Built once, when the class is loaded, from Freecam.MC state with a random UUID profile named
     * "FreeCamera"; method_1562() must already be non-null at that moment or requireNonNull
     * throws.
     */
    private static final class_634 networkHandler = new class_634(Freecam.MC, Freecam.MC.field_1755, Objects.requireNonNull(Freecam.MC.method_1562()).method_48296(), Freecam.MC.method_1558(), new GameProfile(UUID.randomUUID(), "FreeCamera"), Freecam.MC.method_47601().method_47706(false, null, null)) {
        // Empty body, so any packet handed to this handler is dropped instead of sent.
        @Override
        public void method_2883(class_2596<?> packet) { }
    };

    /**
     * Reads field_1687 and field_1724 from Freecam.MC, so both must be set before a camera is
     * created.
     */
    public FreeCamera(int id) {
        super(Freecam.MC, Freecam.MC.field_1687, networkHandler, Freecam.MC.field_1724.method_3143(), Freecam.MC.field_1724.method_3130(), false, false);

        // The id given here is the key that spawn and despawn use to add and remove this entity in
        // the level.
        this.method_5838(id);
        this.method_18380(class_4050.field_18079);
        this.method_31549().field_7479 = true;
        // A fresh class_743 built from the game options, read by Motion.doMotion each tick.
        this.field_3913 = new class_743(Freecam.MC.field_1690);
    }

    /**
     * Overridden to take the entity's coordinates and rotation through FreecamPosition, so the
     * rotation fields below are synced too.
     */
    public void method_5719(class_1297 entity) {
        applyPosition(new FreecamPosition(entity));
    }

    public void applyPosition(FreecamPosition position) {
        this.method_5808(position.x, position.y, position.z, position.yaw, position.pitch);

        // Copy the just-set pitch and yaw into field_3916/field_3932 and their
        // field_3914/field_3931 counterparts, so all four agree with the new rotation.
        field_3916 = method_36455();
        field_3932 = method_36454();
        field_3914 = field_3916;
        field_3931 = field_3932;
    }

    /**
     * Works from the camera's current position: FIRST_PERSON steps 0.4 forward, THIRD_PERSON steps
     * 0 up and then 4 backward, and the mirror case flips the rotation first, so its backward step
     * runs along the flipped direction; any other value leaves the camera where it is.
     */
    public void applyPerspective(ClientModConfig.Perspective perspective, boolean checkCollision) {
        FreecamPosition position = new FreecamPosition(this);

        switch (perspective) {
            case FIRST_PERSON:
                moveForwardUntilCollision(position, 0.4, checkCollision);
                break;
            case THIRD_PERSON_MIRROR:
                position.mirrorRotation();
                // intentional fallthrough, since the only difference between both third-person views is the rotation
            case THIRD_PERSON:
                // With a distance of 0.0 the collision loop never runs and returns true, and the
                // non-checking path applies the position unchanged.
                moveUpwardUntilCollision(position,0.0,checkCollision);
                moveForwardUntilCollision(position, -4.0, checkCollision);
                break;
            default:
                break;
        }
    }

    /**
     * Without collision checks the whole distance is applied in one move and the result is always
     * true.
     */
    private boolean moveForwardUntilCollision(FreecamPosition position, double distance, boolean checkCollision) {
        if(!checkCollision) {
            position.moveForward(distance);
            applyPosition(position);
            return true;
        } else {
            return moveForwardUntilCollision(position, distance);
        }
    }

    /**
     * A negative distance is turned into backward steps: -4.0 becomes maxDistance 4.0 walked in
     * steps of -0.1, roughly forty of them.
     */
    private boolean moveForwardUntilCollision(FreecamPosition position, double maxDistance) {
        boolean negative = maxDistance < 0;
        maxDistance = negative ? -1 * maxDistance : maxDistance;

        double increment = 0.1;

        double distance = 0;

        while (distance < maxDistance) {
            // Snapshot taken from the entity itself before each step, so a rollback returns to the
            // last position that passed the check.
            FreecamPosition oldPosition = new FreecamPosition(this);
            position.moveForward(negative ? -1 * increment : increment);

            this.applyPosition(position);
            // On a failed check the last good position is restored; the result is false only when
            // the very first step failed, since distance is still 0 then.
            if(!wouldNotSuffocateAtTargetPose(method_18376())) {
                this.applyPosition(oldPosition);
                return distance > 0;
            }

            distance += increment;
        }

        // Reached only when every step passed, so the full distance was covered.
        return true;
    }

    /**
     * Places the box for the given pose at the current position (method_19538) and returns what
     * method_8587 reports for it; the stepping loops treat a false result as blocked.
     */
    protected boolean wouldNotSuffocateAtTargetPose(class_4050 pose) {
        class_238 box = method_18377(pose).method_30757(method_19538());

        return ((EntityAccessor)this).getLevel().method_8587(this, box);
    }

    public boolean moveUpwardUntilCollision(FreecamPosition position, double distance, boolean checkCollision) {
        if(!checkCollision) {
            position.moveUpward(distance);
            applyPosition(position);
            return true;
        } else {
            return moveUpwardUntilCollision(position, distance);
        }
    }

    /**
     * Same stepping and rollback rules as the forward version, applied along moveUpward instead.
     */
    private boolean moveUpwardUntilCollision(FreecamPosition position, double maxDistance) {
        boolean negative = maxDistance < 0;
        maxDistance = negative ? -1 * maxDistance : maxDistance;

        double increment = 0.1;

        double distance = 0;

        while (distance < maxDistance) {
            FreecamPosition oldPosition = new FreecamPosition(this);
            position.moveUpward(negative ? -1 * increment : increment);

            this.applyPosition(position);
            if(!wouldNotSuffocateAtTargetPose(method_18376())) {
                this.applyPosition(oldPosition);
                return distance > 0;
            }

            distance += increment;
        }

        return true;
    }

    /**
     * Does nothing without a level; otherwise registers this camera through the accessor under the
     * id set in the constructor.
     */
    public void spawn() {
        if (field_17892 != null) {
            final ClientLevelAccessor accessor = ((ClientLevelAccessor) field_17892);
            accessor.callAddEntity(method_5628(), this);
        }
    }

    /**
     * Removal runs only when the level still finds an entity under this id, so calling it on a
     * camera that is not present does nothing.
     */
    public void despawn() {
        if (field_17892 != null && field_17892.method_8469(method_5628()) != null) {
            field_17892.method_2945(method_5628(), class_1297.class_5529.field_26999);
        }
    }

    /**
     * Empty override, so the superclass handling for this height and ground update never runs for
     * the camera.
     */
    protected void method_5623(double heightDifference, boolean onGround, class_2680 landedState, class_2338 landedPosition) {
    }

    @Override
    public float method_6055(float tickDelta) {
        // Delegated to the real player, like the other stat reads below; these calls assume
        // field_1724 is set.
        return Freecam.MC.field_1724.method_6055(tickDelta);
    }

    @Override
    public int method_6014() {
        return Freecam.MC.field_1724.method_6014();
    }

    @Override
    public boolean method_6115() {
        return Freecam.MC.field_1724.method_6115();
    }

    /**
     * Always false, whatever the camera's state.
     */
    public boolean method_6101() {
        return false;
    }

    public boolean method_5799() {
        return false;
    }

    @Override
    public class_1293 method_6112(class_1291 effect) {
        return Freecam.MC.field_1724.method_6112(effect);
    }

    /**
     * Read from the config on every call, so toggling collision.ignoreAll takes effect
     * immediately: field_15975 when it is set, field_15974 otherwise.
     */
    public class_3619 method_5657() {
        return ClientModConfig.INSTANCE.collision.ignoreAll ? class_3619.field_15975 : class_3619.field_15974;
    }

    /**
     * Returns false for every other entity.
     */
    public boolean method_30949(class_1297 other) {
        return false;
    }

    @Override
    public void method_18380(class_4050 pose) {
        // Whatever pose is requested, field_18079 is passed on, so the constructor's call and any
        // later ones end in the same pose.
        super.method_18380(class_4050.field_18079);
    }

    public boolean method_20303() {
        return false;
    }

    protected boolean method_7295() {
        // Recomputes field_7490 from method_5777 with the field_15517 tag and returns that fresh
        // value.
        field_7490 = this.method_5777(class_3486.field_15517);
        return field_7490;
    }

    protected void method_5746() {
    }

    /**
     * Sets the method_7248 speed before the superclass tick: 0 in DEFAULT mode, where
     * Freecam.doEdgeMotion is also called, otherwise verticalSpeed / 10, e.g. 5 gives 0.5.
     */
    @Override
    public void method_6007() {
        if (ClientModConfig.INSTANCE.movement.flightMode.equals(ClientModConfig.FlightMode.DEFAULT)) {
            method_31549().method_7248(0.0f);
            Freecam.doEdgeMotion();
        } else {
            method_31549().method_7248((float) ClientModConfig.INSTANCE.movement.verticalSpeed / 10.0f);
        }

        super.method_6007();

        // Reapplied after the superclass tick so that any change it made to field_7479 or the
        // method_24830 flag is overwritten.
        method_31549().field_7479 = true;
        method_24830(false);
    }

    /**
     * Per-ray accumulator; both distances start at Double.MAX_VALUE, so the first hit in each
     * category is always recorded.
     */
    private static class EntityHitResults {
        class_239 nearestPuppetHitResult = null;
        class_239 nearestOtherEntityHitResult = null;
        double nearestPuppetDistance = Double.MAX_VALUE;
        double nearestOtherEntityDistance = Double.MAX_VALUE;
    }

    /**
     * 从相机沿鼠标指向的方向进行射线检测，依次检测实体、方块实体和方块
     * @return 命中的实体为 {@link class_3966}，方块为 {@link class_3965}
     */
    @NotNull
    public class_239 camPick(double distance, float partialTicks, boolean hitFluids, boolean hitEntities) {
        // The plain camPick overloads use the NORMAL strategy, where puppets compete by distance
        // like any other entity.
        return performRaycast(distance, partialTicks, hitFluids, hitEntities, PuppetSelectionStrategy.NORMAL, false);
    }

    @NotNull
    public class_239 camPick(double distance, float partialTicks, boolean hitFluids, boolean hitEntities, boolean ignoreControlledEntities) {
        return performRaycast(distance, partialTicks, hitFluids, hitEntities, PuppetSelectionStrategy.NORMAL, ignoreControlledEntities);
    }

    @NotNull
    public class_239 camPickPrioritizePuppet(double distance, float partialTicks) {
        // The puppet-specific overloads never hit fluids and always test entities.
        return performRaycast(distance, partialTicks, false, true, PuppetSelectionStrategy.PRIORITIZE, false);
    }
    @NotNull
    public class_239 camPickPrioritizePuppet(double distance, float partialTicks, boolean ignoreControlledEntities) {
        return performRaycast(distance, partialTicks, false, true, PuppetSelectionStrategy.PRIORITIZE, ignoreControlledEntities);
    }

    @NotNull
    public class_239 camPickIgnorePuppet(double distance, float partialTicks) {
        // IGNORE overloads behave like the PRIORITIZE ones except for how puppets are handled.
        return performRaycast(distance, partialTicks, false, true, PuppetSelectionStrategy.IGNORE, false);
    }

    @NotNull
    public class_239 camPickIgnorePuppet(double distance, float partialTicks, boolean ignoreControlledEntities) {
        return performRaycast(distance, partialTicks, false, true, PuppetSelectionStrategy.IGNORE, ignoreControlledEntities);
    }


    /**
     * 射线投射
     * @param distance 最大射线距离
     * @param partialTicks 帧间隔
     * @param hitFluids 是否命中流体
     * @param hitEntities 是否命中实体
     * @param puppetStrategy 偶塑处理策略
     * @param ignoreControlledEntities 是否忽略被控制的实体
     * @return 命中的方块或实体结果
     */
    @NotNull
    private class_239 performRaycast(double distance, float partialTicks, boolean hitFluids, boolean hitEntities,
                                     PuppetSelectionStrategy puppetStrategy, boolean ignoreControlledEntities) {
        class_243 eyePos = this.method_5836(partialTicks);
        // The ray follows the mouse cursor through SelectionHandler rather than the camera's
        // facing, so it changes when the cursor moves.
        class_243 direction = SelectionHandler.getInstance().screenToWorld(
                Freecam.MC.field_1729.method_1603(),
                Freecam.MC.field_1729.method_1604(),
                Freecam.MC
        );

        // The end point lies distance times the length of direction away from the eye.
        class_243 endPos = eyePos.method_1031(
                direction.field_1352 * distance,
                direction.field_1351 * distance,
                direction.field_1350 * distance
        );

        // 方块
        class_239 blockHitResult = performBlockRaycast(eyePos, endPos, hitFluids);
        // When a block is hit, the entity and block-entity tests stop at that hit point, so
        // anything behind the block is never returned.
        class_243 clipEnd = blockHitResult.method_17783() != class_239.class_240.field_1333 ? blockHitResult.method_17784() : endPos;

        // 实体查询
        if (hitEntities) {
            // Entities win over block entities, and both win over the block, because each is only
            // tested up to clipEnd.
            class_239 entityHitResult = performEntityRaycast(eyePos, clipEnd, puppetStrategy, ignoreControlledEntities);
            if (entityHitResult != null) {
                return entityHitResult;
            }

            // 方块实体
            class_239 blockEntityHitResult = performBlockEntityRaycast(eyePos, clipEnd, direction);
            if (blockEntityHitResult != null) {
                return blockEntityHitResult;
            }
        }

        if (blockHitResult.method_17783() != class_239.class_240.field_1333) {
            return blockHitResult;
        }

        // 未命中
        return class_3965.method_17778(endPos,
                class_2350.method_10142(direction.field_1352, direction.field_1351, direction.field_1350),
                new class_2338((int) endPos.field_1352, (int) endPos.field_1351, (int) endPos.field_1350));
    }

    /**
     * 执行实体射线检测
     */
    private class_239 performEntityRaycast(class_243 eyePos, class_243 endPos,
                                           PuppetSelectionStrategy puppetStrategy, boolean ignoreControlledEntities) {
        // 初始化变量
        class_239 hitResult;
        EntityHitResults results = new EntityHitResults();

        // 获取实体列表
        List<class_1297> entities = method_37908().method_8335(
                this,
                new class_238(eyePos, endPos).method_1014(1.0)
        );

        for (class_1297 entity : entities) {
            if (!shouldConsiderEntity(entity)) {
                continue;
            }

            // 检查是否需要忽略受控制的实体
            if (ignoreControlledEntities && shouldIgnoreControlledEntity(entity)) {
                continue;
            }

            class_238 entityBoundingBox = entity.method_5829();
            // method_992 gives the point where the eye-to-end segment meets the box; the distance
            // is measured from the eye to that point.
            Optional<class_243> hitPoint = entityBoundingBox.method_992(eyePos, endPos);

            if (hitPoint.isPresent()) {
                double distance = eyePos.method_1022(hitPoint.get());

                // 处理偶塑实体
                if (entity instanceof IPuppet puppet) {
                    // Puppets are routed through the strategy switch, while other entities only
                    // replace the current best when strictly nearer.
                    handlePuppetEntity(puppet, hitPoint.get(), distance, puppetStrategy, results, eyePos, endPos);
                } else if (distance < results.nearestOtherEntityDistance) {
                    // 处理普通实体
                    results.nearestOtherEntityDistance = distance;
                    results.nearestOtherEntityHitResult = new class_3966(entity, hitPoint.get());
                }
            }
        }

        // 根据优先策略选择最终结果
        hitResult = selectEntityHitResult(puppetStrategy, results.nearestPuppetHitResult, results.nearestOtherEntityHitResult);

        return hitResult;
    }

    /**
     * 判断是否应该考虑这个实体
     */
    private boolean shouldConsiderEntity(class_1297 entity) {
        // The camera itself is never a candidate.
        if (entity == this) {
            return false;
        }

        // The local player is skipped only when showPlayer is on and the camera is within
        // playerRenderMinDistance; squared values are compared, e.g. a minimum of 2 gives a
        // threshold of 4, so a squared distance of 3 excludes the player, while with showPlayer
        // off the player counts like any other entity.
        if (entity == Freecam.MC.field_1724 && ClientModConfig.INSTANCE.visual.showPlayer) {
            class_243 cameraPos = Freecam.MC.field_1773.method_19418().method_19326();
            class_243 playerPos = Freecam.MC.field_1724.method_33571();
            double distanceSquared = cameraPos.method_1025(playerPos);
            double minDistance = ClientModConfig.INSTANCE.visual.playerRenderMinDistance;
            double thresholdSquared = minDistance * minDistance;
            return distanceSquared > thresholdSquared;
        }

        return true;
    }

    /**
     * 判断是否应该忽略受控制的实体
     */
    private boolean shouldIgnoreControlledEntity(class_1297 entity) {
        // Only a BaseCombatEntity whose relation to the player is CONTROL is skipped; every other
        // entity is kept.
        if (entity instanceof BaseCombatEntity) {
            RelationSystem.RelationType relation =
                    ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            // 如果是控制关系（玩家属于）则忽略
            return relation == RelationSystem.RelationType.CONTROL;
        }
        return false;
    }

    /**
     * 处理偶塑实体
     */
    private void handlePuppetEntity(IPuppet puppet, class_243 hitPoint, double distance,
                                    PuppetSelectionStrategy strategy, EntityHitResults results,
                                    class_243 eyePos, class_243 endPos) {
        // PRIORITIZE keeps the nearest puppet in its own slot; IGNORE never records the puppet,
        // only a class_1657 first passenger that the ray itself crosses, at that passenger's own
        // distance; NORMAL ranks the puppet with ordinary entities.
        switch (strategy) {
            case PRIORITIZE -> {
                if (distance < results.nearestPuppetDistance) {
                    results.nearestPuppetDistance = distance;
                    results.nearestPuppetHitResult = new class_3966((class_1297) puppet, hitPoint);
                }
            }
            case IGNORE -> {
                // 偶塑上的乘客玩家
                class_1297 firstPassenger = puppet.method_31483();
                if (firstPassenger instanceof class_1657) {
                    class_238 playerBoundingBox = firstPassenger.method_5829();
                    Optional<class_243> playerHitPoint = playerBoundingBox.method_992(eyePos, endPos);
                    if (playerHitPoint.isPresent()) {
                        double playerDistance = eyePos.method_1022(playerHitPoint.get());
                        if (playerDistance < results.nearestOtherEntityDistance) {
                            results.nearestOtherEntityDistance = playerDistance;
                            results.nearestOtherEntityHitResult = new class_3966(firstPassenger, playerHitPoint.get());
                        }
                    }
                }
            }
            default -> {
                // 默认策略
                if (distance < results.nearestOtherEntityDistance) {
                    results.nearestOtherEntityDistance = distance;
                    results.nearestOtherEntityHitResult = new class_3966((class_1297) puppet, hitPoint);
                }
            }
        }
    }

    /**
     * 根据优先策略选择实体结果
     */
    private class_239 selectEntityHitResult(PuppetSelectionStrategy strategy,
                                            class_239 puppetResult, class_239 otherResult) {
        // Under PRIORITIZE a puppet hit at 8 beats another entity hit at 3; every other strategy
        // returns the nearest ordinary hit, which may be null.
        return switch (strategy) {
            case PRIORITIZE -> puppetResult != null ? puppetResult : otherResult;
            default -> otherResult;
        };
    }

    /**
     * 执行方块实体射线检测
     */
    private class_239 performBlockEntityRaycast(class_243 eyePos, class_243 endPos, class_243 direction) {
        class_239 nearestBlockEntityHitResult = null;
        double nearestBlockEntityDistance = Double.MAX_VALUE;

        // 迭代渲染的BaseStructureCoreBlockEntity，进行碰撞箱检测
        for (BaseStructureCoreBlockEntity blockEntity : BaseStructureCoreRenderer.getRenderedEntities()) {
            class_238 boundingBox = blockEntity.getAbsoluteBoundingBox();
            if (boundingBox != null) {  // 检查边界框是否有效
                Optional<class_243> optional = boundingBox.method_992(eyePos, endPos);
                if (optional.isPresent()) {
                    double distance = eyePos.method_1022(optional.get());
                    if (distance < nearestBlockEntityDistance) {
                        nearestBlockEntityDistance = distance;
                        // 使用方块实体的位置作为方块的位置
                        nearestBlockEntityHitResult = new class_3965(
                                optional.get(),
                                class_2350.method_10142(direction.field_1352, direction.field_1351, direction.field_1350),
                                blockEntity.method_11016(),
                                false
                        );
                    }
                }
            }
        }

        return nearestBlockEntityHitResult;
    }

    /**
     * 执行方块射线检测
     */
    private class_239 performBlockRaycast(class_243 eyePos, class_243 endPos, boolean hitFluids) {
        // Uses the field_17558 shape type; hitFluids picks field_1347 over field_1348 for fluids,
        // with this camera as the context entity.
        class_3959 clipContext = new class_3959(
                eyePos,
                endPos,
                class_3959.class_3960.field_17558,
                hitFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348,
                this
        );

        return this.method_37908().method_17742(clipContext);
    }

    @Override
    public float method_6032() {
        // Falls back to the superclass value when there is no player, as the other reads below do.
        return Freecam.MC.field_1724 != null ? Freecam.MC.field_1724.method_6032() : super.method_6032();
    }

    @Override
    public int method_5669() {
        return Freecam.MC.field_1724 != null ? Freecam.MC.field_1724.method_5669() : super.method_5669();
    }

    @Override
    public int method_6096() {
        return Freecam.MC.field_1724 != null ? Freecam.MC.field_1724.method_6096() : super.method_6096();
    }

    @Override
    public class_1702 method_7344() {
        return Freecam.MC.field_1724 != null ? Freecam.MC.field_1724.method_7344() : super.method_7344();
    }

    @Override
    public float method_6067() {
        return Freecam.MC.field_1724 != null ? Freecam.MC.field_1724.method_6067() : super.method_6067();
    }

    public void syncToCamera(class_4184 cam) {
        class_243 pos = cam.method_19326();
        // Places the camera 0.4 below the camera position with the camera's yaw and pitch, e.g. a
        // camera at y 70.0 puts it at 69.6, then copies the rotation the same way applyPosition
        // does.
        this.method_5808(pos.field_1352, pos.field_1351 - 0.4, pos.field_1350, cam.method_19330(), cam.method_19329());
        this.field_3916 = this.method_36455();
        this.field_3932 = this.method_36454();
        this.field_3914 = this.field_3916;
        this.field_3931 = this.field_3932;
    }
}
