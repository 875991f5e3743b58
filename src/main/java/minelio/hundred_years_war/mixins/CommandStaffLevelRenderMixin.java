/*
 * Client-side mixin that draws markers for the command staff's current orders at the head of every
 * renderLevel call. It returns early when Freecam is enabled, when the player reference is null,
 * or when the main-hand stack is empty or not a CommandStaffItem. Otherwise it refreshes the
 * CommandStaffHandler singleton from the player and reads the handler's move and attack-move block
 * positions. Each non-null position becomes two nested flat squares written into one shared vertex
 * consumer: green for move, red for attack move.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.item.CommandStaffHandler;
import minelio.hundred_years_war.item.CommandStaffItem;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class CommandStaffLevelRenderMixin {

    /**
     * Injected at HEAD without cancelling, so the normal renderLevel body still runs after this
     * code.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void onRenderLevel(class_4587 poseStack, float partialTick, long finishNanoTime,
                               boolean renderBlockOutline, class_4184 camera,
                               class_757 gameRenderer, class_765 lightTexture,
                               Matrix4f projectionMatrix, CallbackInfo ci) {

        // 如果处于自由视角模式，不渲染命令法杖数据
        if (Freecam.isEnabled()) return;

        class_1657 player = class_310.method_1551().field_1724;
        if (player == null) return;

        class_1799 mainHandItem = player.method_6047();
        if (mainHandItem.method_7960() || !(mainHandItem.method_7909() instanceof CommandStaffItem)) {
            return;
        }

        // 获取命令法杖处理器并更新当前使用的法杖
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // Runs before renderTargetPositions reads the handler, so the positions drawn reflect
        // whatever this update sets for the current player.
        handler.updateCurrentCommandStaff(player);

        // 渲染目标位置标记
        renderTargetPositions(poseStack, camera, handler);
    }

    /**
     * 渲染目标位置
     */
    @Unique
    private void renderTargetPositions(class_4587 poseStack, class_4184 camera, CommandStaffHandler handler) {
        class_243 cameraPos = camera.method_19326();

        // One consumer, fetched once with class_1921.method_23594(), is shared by both markers, so
        // the move and attack-move boxes go into the same buffer.
        class_4588 vertexConsumer = class_310.method_1551().method_22940()
                .method_23000().getBuffer(class_1921.method_23594());

        // 渲染移动目标位置 (绿色)
        class_2338 movePos = handler.getTargetBlockPos();
        if (movePos != null) {
            renderTargetBox(poseStack, vertexConsumer, movePos, cameraPos, 0.0f, 1.0f, 0.0f);
        }

        // 渲染攻击移动位置 (红色)
        class_2338 attackMovePos = handler.getAttackMoveBlockPos();
        if (attackMovePos != null) {
            renderTargetBox(poseStack, vertexConsumer, attackMovePos, cameraPos, 1.0f, 0.0f, 0.0f);
        }
    }

    /**
     * 渲染目标框
     */
    @Unique
    private void renderTargetBox(class_4587 poseStack, class_4588 vertexConsumer, class_2338 pos,
                                 class_243 cameraPos, float r, float g, float b) {
        // 计算渲染位置
        class_243 targetPos = new class_243(
                pos.method_10263() + 0.5,
                pos.method_10264() + 1.1,
                pos.method_10260() + 0.5
        );

        // 相对于摄像机的位置
        class_243 centerPos = targetPos.method_1020(cameraPos);
        // The centre is the block's horizontal middle, 1.1 above its base, offset by cameraPos.
        // For example, pos (10, 64, -3) with cameraPos (0, 70, 0) gives a centre of (10.5, -4.9,
        // -2.5), so the outer square spans X 10.0 to 11.0 and Z -3.0 to -2.0.
        double outerMinX = centerPos.field_1352 - 0.5;
        double outerMinZ = centerPos.field_1350 - 0.5;
        double outerMaxX = centerPos.field_1352 + 0.5;
        double outerMaxZ = centerPos.field_1350 + 0.5;

        // The inner square uses a half-width of 0.3 instead of 0.5, giving a 0.6-wide square
        // nested inside the 1.0-wide one; in the example above its X runs from 10.2 to 10.8.
        double innerMinX = centerPos.field_1352 - 0.3;
        double innerMinZ = centerPos.field_1350 - 0.3;
        double innerMaxX = centerPos.field_1352 + 0.3;
        double innerMaxZ = centerPos.field_1350 + 0.3;

        // Both boxes use centerPos.y for their minimum and their maximum Y, so each one has zero
        // height and lies at that single level.
        class_238 outerBox = new class_238(outerMinX, centerPos.field_1351, outerMinZ,
                outerMaxX, centerPos.field_1351, outerMaxZ);
        class_238 innerBox = new class_238(innerMinX, centerPos.field_1351, innerMinZ,
                innerMaxX, centerPos.field_1351, innerMaxZ);

        class_761.method_22980(poseStack, vertexConsumer,
                outerBox.field_1323, outerBox.field_1322, outerBox.field_1321,
                outerBox.field_1320, outerBox.field_1325, outerBox.field_1324,
                r, g, b, 1.0f);
        class_761.method_22980(poseStack, vertexConsumer,
                innerBox.field_1323, innerBox.field_1322, innerBox.field_1321,
                innerBox.field_1320, innerBox.field_1325, innerBox.field_1324,
                r, g, b, 1.0f);
    }
}
