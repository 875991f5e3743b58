package minelio.hundred_years_war.client.renderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 指挥棒目标位置渲染器
 * 在世界空间渲染指挥棒选择的移动和攻击目标位置
 */
@Environment(EnvType.CLIENT)
public class CommandStaffTargetRenderer {
    
    public static void register() {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            // 只在非 freecam 模式下渲染
            if (Freecam.isEnabled()) {
                return;
            }
            
            // 检查玩家是否存在
            class_310 client = class_310.method_1551();
            class_1657 player = client.field_1724;
            if (player == null) {
                return;
            }
            
            // 检查主手是否持有指挥棒
            class_1799 mainHand = player.method_6047();
            // Rendering only runs while the main hand holds a command staff; an empty stack is
            // rejected first.
            if (mainHand.method_7960() || !(mainHand.method_7909() instanceof CommandStaffItem)) {
                return;
            }
            
            // 获取 CommandStaffHandler 中的目标位置
            CommandStaffHandler handler = CommandStaffHandler.getInstance();
            // The handler is refreshed with the held staff before it is read, so the target
            // positions match the item held in this frame.
            handler.updateCurrentCommandStaff(player);
            
            class_4587 poseStack = context.matrixStack();
            class_4184 camera = context.camera();
            
            // 渲染移动目标位置（绿色）和攻击目标位置（红色）
            renderTargetPositions(poseStack, camera, handler, client);
        });
    }
    
    /**
     * 渲染目标位置
     */
    private static void renderTargetPositions(class_4587 poseStack, class_4184 camera, 
                                               CommandStaffHandler handler, class_310 client) {
        class_243 cameraPos = camera.method_19326();
        
        // 获取 Immediate buffer source
        class_4597.class_4598 bufferSource = client.method_22940().method_23000();
        class_4588 vertexConsumer = bufferSource.getBuffer(class_1921.method_23594());
        
        // 渲染移动目标位置（绿色）
        class_2338 movePos = handler.getTargetBlockPos();
        if (movePos != null) {
            renderTargetBox(poseStack, vertexConsumer, movePos, cameraPos, 0.0f, 1.0f, 0.0f);
        }
        
        // 渲染攻击目标位置（红色）
        class_2338 attackMovePos = handler.getAttackMoveBlockPos();
        if (attackMovePos != null) {
            renderTargetBox(poseStack, vertexConsumer, attackMovePos, cameraPos, 1.0f, 0.0f, 0.0f);
        }
        
        // 提交渲染
        bufferSource.method_22994(class_1921.method_23594());
    }
    
    /**
     * 渲染单个目标框
     */
    private static void renderTargetBox(class_4587 poseStack, class_4588 vertexConsumer,
                                         class_2338 pos, class_243 cameraPos,
                                         float r, float g, float b) {
        class_310 client = class_310.method_1551();

        // 在世界空间计算位置 → 投影 → 转到相机相对
        class_243 worldPos = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.1, pos.method_10260() + 0.5);
        if (client.field_1687 != null) {
            worldPos = SableEntityRotationCompat.projectToWorld(
                client.field_1687, worldPos, SableEntityRotationCompat.getClientPartialTick());
        }
        // Boxes are built after subtracting the camera position, so the min and max values are
        // camera-relative and no pose translation is needed.
        class_243 boxCenter = worldPos.method_1020(cameraPos);

        // The outer square is 1.0 wide and the inner one is 0.6 times that, so 0.6 wide. Both are
        // flat, with min Y equal to max Y, so each draws as a square outline.
        double boxSize = 0.5;
        double outerMinX = boxCenter.field_1352 - boxSize;
        double outerMinZ = boxCenter.field_1350 - boxSize;
        double outerMaxX = boxCenter.field_1352 + boxSize;
        double outerMaxZ = boxCenter.field_1350 + boxSize;

        double innerMinX = boxCenter.field_1352 - boxSize * 0.6;
        double innerMinZ = boxCenter.field_1350 - boxSize * 0.6;
        double innerMaxX = boxCenter.field_1352 + boxSize * 0.6;
        double innerMaxZ = boxCenter.field_1350 + boxSize * 0.6;

        // 外框（正方形）
        class_238 outerBox = new class_238(
            outerMinX, boxCenter.field_1351, outerMinZ,
            outerMaxX, boxCenter.field_1351, outerMaxZ
        );

        // 内框（正方形）
        class_238 innerBox = new class_238(
            innerMinX, boxCenter.field_1351, innerMinZ,
            innerMaxX, boxCenter.field_1351, innerMaxZ
        );

        // 渲染外框和内框
        class_761.method_22980(poseStack, vertexConsumer, outerBox.field_1323, outerBox.field_1322, outerBox.field_1321,
                outerBox.field_1320, outerBox.field_1325, outerBox.field_1324, r, g, b, 1.0f);
        class_761.method_22980(poseStack, vertexConsumer, innerBox.field_1323, innerBox.field_1322, innerBox.field_1321,
                innerBox.field_1320, innerBox.field_1325, innerBox.field_1324, r, g, b, 1.0f);
    }
}
