/*
 * Draws flat outline rectangles around entities on the client while the local player holds a
 * CommandStaffItem in the main hand and Freecam is off. The injection runs inside class_898's
 * render just before popPose, and the box corners are taken relative to the entity's position. The
 * CommandStaffHandler is refreshed first, then asked whether the entity is in the team and whether
 * it is the attack target. A team entity gets a box colored by ClientRelationHelper's relation,
 * the target gets a slightly larger red box, and an entity that is both gets both boxes.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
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

import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.item.CommandStaffHandler;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

@Mixin(class_898.class)
@Environment(EnvType.CLIENT)
public class CommandStaffEntityRenderMixin {
    
    // 在实体渲染时添加高亮效果
   @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE))
    private <E extends class_1297> void onRender(E pEntity, double pX, double pY, double pZ, float pRotationYaw, 
                                          float pPartialTicks, class_4587 pMatrixStack, class_4597 pBuffer,
                                          int pPackedLight, CallbackInfo ci) {
        if (Freecam.isEnabled()) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        class_1657 player = minecraft.field_1724;
        
        if (player == null || pEntity == null || !pEntity.method_5805()) {
            return;
        }
        
        // 检查玩家是否拿着指挥棒
        class_1799 mainHandItem = player.method_6047();
        // Only the main hand counts; a staff held only in the off hand draws nothing.
        if (mainHandItem.method_7960() || !(mainHandItem.method_7909() instanceof CommandStaffItem)) {
            return;
        }
        
        // 获取指挥棒处理器
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        
        // 更新指挥棒状态
        handler.updateCurrentCommandStaff(player);
        
        // 检查实体是否在编队中
        if (handler.isEntityInTeam(pEntity)) {
            // 绘制队伍实体的边界框，颜色取决于关系
            renderTeamEntityBox(pEntity, pMatrixStack, pBuffer, pX, pY, pZ);
        }
        
        // 检查实体是否是攻击目标
        class_1297 attackTarget = handler.getAttackTargetEntity();
        // The handler was updated above, before the team and target queries, so both read the
        // current staff's state; this runs once per rendered entity every frame, and a null target
        // skips the red box.
        if (attackTarget != null && pEntity.equals(attackTarget)) {
            // 绘制攻击目标的红色边界框
            renderAttackTargetBox(pEntity, pMatrixStack, pBuffer, pX, pY, pZ);
        }
    }

    @Unique
    private void renderTeamEntityBox(class_1297 entity, class_4587 matrixStack, class_4597 buffer, 
                                   double cameraX, double cameraY, double cameraZ) {
        // Moving the world box by minus the entity position makes it relative to the entity, e.g.
        // a box from x 10.7 to 11.3 for an entity at x 11 becomes -0.3 to 0.3.
        class_238 boundingBox = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
        
        // 稍微扩大边界框以便更容易看到
        double xOffset = 0.2;
        double zOffset = 0.2;

        // 针对攻城单位(SiegeUnit)调整边框大小
        boolean isSiegeUnit = entity instanceof SiegeUnit;
        if (isSiegeUnit) {
            // A SiegeUnit gets 2.0 of margin per side instead of 0.2, e.g. a box 1 wide becomes 1
            // + 2 * 2.0 = 5 wide.
            xOffset = 2.0;
            zOffset = 2.0;
        }
        
        double x1 = boundingBox.field_1323 - xOffset;
        // 修改Y坐标，稍微向上提升一点
        double y1 = boundingBox.field_1322 + 0.2;
        double z1 = boundingBox.field_1321 - zOffset;
        double x2 = boundingBox.field_1320 + xOffset;
        // 最大Y坐标与最小Y坐标相同，绘制为平面框
        double y2 = boundingBox.field_1322 + 0.2;
        double z2 = boundingBox.field_1324 + zOffset;

        
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23594());
        
        // 根据与玩家的关系选择颜色
        float red, green, blue;
        ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
        RelationSystem.RelationType relationType = relationHelper.getRelationWithPlayer(entity);

        // CONTROL draws green and HOSTILE red; every other relation, including null, draws yellow.
        if (relationType == RelationSystem.RelationType.CONTROL) {
            red = 0;
            green = 1;
            blue = 0;
        }
        else if (relationType == RelationSystem.RelationType.HOSTILE) {
            red = 1;
            green = 0;
            blue = 0;
        }
        else {
            red = 1;
            green = 1;
            blue = 0;
        }
        
        class_761.method_22980(
            matrixStack, vertexConsumer,
            x1, y1, z1, x2, y2, z2,
            red, green, blue, 1.0f
        );
    }
    
    @Unique
    private void renderAttackTargetBox(class_1297 entity, class_4587 matrixStack, class_4597 buffer, 
                                     double cameraX, double cameraY, double cameraZ) {
        // 获取实体的边界框并转换为相对实体位置的坐标
        class_238 boundingBox = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
        
        // 稍微扩大边界框以便更容易看到
        double xOffset = 0.25;
        // These margins, 0.25 and 2.4 for a SiegeUnit, exceed the team box's 0.2 and 2.0, so on an
        // entity that is both a team member and the target, the red outline sits just outside the
        // team outline at the same height.
        double zOffset = 0.25;

        // 针对攻城单位(SiegeUnit)调整边框大小
        boolean isSiegeUnit = entity instanceof SiegeUnit;
        if (isSiegeUnit) {
            xOffset = 2.4;
            zOffset = 2.4;
        }
        
        double x1 = boundingBox.field_1323 - xOffset;
        // 修改Y坐标，稍微向上提升一点
        double y1 = boundingBox.field_1322 + 0.2;
        double z1 = boundingBox.field_1321 - zOffset;
        double x2 = boundingBox.field_1320 + xOffset;
        // 最大Y坐标与最小Y坐标相同，绘制为平面框
        double y2 = boundingBox.field_1322 + 0.2;
        double z2 = boundingBox.field_1324 + zOffset;
        
        // 使用线条缓冲区绘制边界框
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23594());
        
        // 使用红色绘制攻击目标
        float red = 1.0F;
        float green = 0.0F;
        float blue = 0.0F;
        
        // 绘制边界框线条
        class_761.method_22980(
            matrixStack, vertexConsumer,
            x1, y1, z1, x2, y2, z2,
            red, green, blue, 1.0f
        );
    }
}
