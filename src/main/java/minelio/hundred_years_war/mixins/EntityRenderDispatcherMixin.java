/*
 * Draws flat outline rings around the base of living entities while free camera is on or the
 * command wheel effect is active. The hook runs inside the render method of class_898, and each
 * entity can get up to three rings: one when it is selected, one when a selected unit targets it,
 * and one when a selected unit follows it. Selection and the attacker-to-targets map come from
 * SelectionHandler, and the colour of the selection ring comes from ClientRelationHelper. A puppet
 * is also matched through its owning player, who is looked up by UUID among the client world's
 * players.
 */
package minelio.hundred_years_war.mixins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.selection.TargetInfo;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {

    /**
     * Injecting just before popPose means the transform pushed for this entity is still on the
     * pose stack, so a box made relative to the entity's own coordinates lines up with it on
     * screen.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE))
    private <E extends class_1297> void onRender(E entity, double x, double y, double z, float yaw, float tickDelta, class_4587 poseStack, class_4597 multiBufferSource, int light, CallbackInfo ci) {
        // 仅对存活的实体渲染
        if (entity.method_5805()) {
            // The three checks are independent, so an entity that is selected, targeted and
            // followed at once gets three rings, each drawn a little further out.
            if (Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect()) {
                renderSelectedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
                renderTargetedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
                renderFollowedEntityBaseBox(entity, poseStack, multiBufferSource, x, y, z);
            }
        }
    }

    @Unique
    private void renderSelectedEntityBaseBox(class_1297 entity, class_4587 poseStack, class_4597 multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        // The box is moved back by the entity's own three coordinates so that its bounds are
        // relative to the entity, matching the pose stack set up for it.
        if (isSelected(entity)) {
            // 获取实体的基本碰撞箱，不包括任何移动动画的影响
            class_238 box = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());

            // 扩展碰撞箱
            double xOffset = 0.2; // 可以根据需要调整 X 偏移量
            double zOffset = 0.2; // 可以根据需要调整 Z 偏移量

            // Siege units get much wider rings. A box 0.6 wide becomes 1.0 wide with the default
            // 0.2 on each side, but 4.6 wide for a siege unit.
            if (entity instanceof SiegeUnit) {
                xOffset = 2.0; // 设置 X 偏移量
                zOffset = 2.0; // 设置 Z 偏移量
            }

            // 调整最小和最大点的位置
            double minX = box.field_1323 - xOffset;
            // minY and maxY are equal, so the outline is a flat rectangle 0.2 above the bottom of
            // the box rather than a full cuboid.
            double minY = box.field_1322 + 0.2; // 提高Y轴以贴近基座
            double minZ = box.field_1321 - zOffset;
            double maxX = box.field_1320 + xOffset;
            double maxY = box.field_1322 + 0.2; // 保持高度
            double maxZ = box.field_1324 + zOffset;

            class_4588 vertexConsumer = multiBufferSource.getBuffer(class_1921.method_23594());

            // 获取关系系统并确定颜色
            ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
            // CONTROL gives green and HOSTILE gives red; any other relation, null included, falls
            // through to yellow.
            RelationSystem.RelationType relationType = relationHelper.getRelationWithPlayer(entity);

            float r, g, b;
            if (relationType == RelationSystem.RelationType.CONTROL) {
                r = 0.0F; g = 1.0F; b = 0.0F; // Green for allies
            } else if (relationType == RelationSystem.RelationType.HOSTILE) {
                r = 1.0F; g = 0.0F; b = 0.0F; // Red for enemies
            } else {
                r = 1.0F; g = 1.0F; b = 0.0F; // Yellow for neutral
            }

            // Draws the outline into the lines buffer in the chosen colour, with alpha fixed at 1.
            class_761.method_22980(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0F);
        }
    }

    @Unique
    private void renderTargetedEntityBaseBox(class_1297 entity, class_4587 poseStack, class_4597 multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        // Offsets of 0.25 and 2.4 place this ring between the selection ring (0.2 and 2.0) and the
        // follow ring (0.3 and 2.8), so rings on the same entity stay apart.
        if (isTargeted(entity)) {
            // 获取实体的基本碰撞箱，不包括任何移动动画的影响
            class_238 box = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());

            // 扩展碰撞箱
            double xOffset = 0.25; // 可以根据需要调整 X 偏移量
            double zOffset = 0.25; // 可以根据需要调整 Z 偏移量

            if (entity instanceof SiegeUnit) {
                xOffset = 2.4; // 设置 X 偏移量
                zOffset = 2.4; // 设置 Z 偏移量
            }

            // 调整最小和最大点的位置
            double minX = box.field_1323 - xOffset;
            double minY = box.field_1322 + 0.2; // 提高Y轴以贴近基座
            double minZ = box.field_1321 - zOffset;
            double maxX = box.field_1320 + xOffset;
            double maxY = box.field_1322 + 0.2; // 保持高度
            double maxZ = box.field_1324 + zOffset;

            class_4588 vertexConsumer = multiBufferSource.getBuffer(class_1921.method_23594());
            // The target ring is always red, whatever the relation, unlike the selection ring.
            float r = 1.0F, g = 0.0F, b = 0.0F; // Red color for targeted entities

            class_761.method_22980(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0F);
        }
    }

    @Unique
    private boolean isSelected(class_1297 entity) {
        return SelectionHandler.getInstance().getSelectedEntities().contains(entity);
    }

    /**
     * True when any selected unit in the combined target map holds an "entityTarget" entry
     * pointing at this entity, or at its owning player if it is a puppet. Each call walks every
     * entry of every attacker, so the cost grows with the total number of targets, per rendered
     * entity per frame.
     */
    @Unique
    private boolean isTargeted(class_1297 entity) {
        // 使用 getEntityToCheck 方法确定要检查的实体
        class_1297 entityToCheck = getEntityToCheck(entity);

        Map<class_1297, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            class_1297 attacker = entry.getKey();
            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();
            for (TargetInfo targetInfo : targets) {
                if ("entityTarget".equals(targetInfo.getType()) && (entity.equals(targetInfo.getHywTarget()) || entityToCheck.equals(targetInfo.getHywTarget()))) {
                    // The map key is the unit giving the order; targets of units that are not
                    // selected get no ring.
                    if (isSelected(attacker)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Unique
    private void renderFollowedEntityBaseBox(class_1297 entity, class_4587 poseStack, class_4597 multiBufferSource, double cameraX, double cameraY, double cameraZ) {
        // Offsets of 0.3 and 2.8 make this the outermost of the three rings.
        if (isFollowed(entity)) {
            // 获取实体的基本碰撞箱，不包括任何移动动画的影响
            class_238 box = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
            // 扩展碰撞箱
            double xOffset = 0.3; // 可以根据需要调整 X 偏移量
            double zOffset = 0.3; // 可以根据需要调整 Z 偏移量

            if (entity instanceof SiegeUnit) {
                xOffset = 2.8; // 设置 X 偏移量
                zOffset = 2.8; // 设置 Z 偏移量
            }

            // 调整最小和最大点的位置
            double minX = box.field_1323 - xOffset;
            double minY = box.field_1322 + 0.2; // 提高Y轴以贴近基座
            double minZ = box.field_1321 - zOffset;
            double maxX = box.field_1320 + xOffset;
            double maxY = box.field_1322 + 0.2; // 保持高度
            double maxZ = box.field_1324 + zOffset;
            class_4588 vertexConsumer = multiBufferSource.getBuffer(class_1921.method_23594());
            // The follow ring is always green, so for an entity under CONTROL it has the same
            // colour as the selection ring and differs from it only in size.
            float r = 0.0F, g = 1.0F, b = 0.0F; // Green color for followed entities
            class_761.method_22980(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0F);
        }
    }

    /**
     * Same scan as isTargeted, but it matches "followTarget" entries, again only for selected map
     * keys.
     */
    @Unique
    private boolean isFollowed(class_1297 entity) {
        // 使用 getEntityToCheck 方法确定要检查的实体
        class_1297 entityToCheck = getEntityToCheck(entity);

        Map<class_1297, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            class_1297 follower = entry.getKey();
            CopyOnWriteArraySet<TargetInfo> followedEntities = entry.getValue();
            for (TargetInfo targetInfo : followedEntities) {
                if ("followTarget".equals(targetInfo.getType()) && (entity.equals(targetInfo.getHywTarget()) || entityToCheck.equals(targetInfo.getHywTarget()))) {
                    // Check if the follower is selected
                    if (isSelected(follower)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the owning player for an IPuppet whose owner UUID resolves to a player in the client
     * world. In every other case it returns the entity itself, so an order naming the player also
     * marks the puppet.
     */
    @Unique
    private class_1297 getEntityToCheck(class_1297 entity) {
        if (entity instanceof IPuppet puppet) {
            UUID ownerUUID = puppet.method_6139();
            if (ownerUUID != null) {
                // 通过 UUID 查找玩家对象
                class_1657 ownerPlayer = findPlayerByUUID(ownerUUID);
                if (ownerPlayer != null) {
                    return ownerPlayer;
                }
            }
        }
        return entity; // 默认返回自身
    }

    /**
     * Linear scan of the client world's players. It returns null when there is no world loaded or
     * no player has that UUID.
     */
    @Unique
    private class_1657 findPlayerByUUID(UUID uuid) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            for (class_1657 player : mc.field_1687.method_18456()) {
                if (uuid.equals(player.method_5667())) {
                    return player;
                }
            }
        }
        return null;
    }
}
