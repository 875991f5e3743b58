/*
 * Outlines the workstation and route targets of a held transport order each frame. The listener
 * picks the order from the hands through heldTransportOrder and reads the bound workstation and
 * target list from TransportOrderItem. It then shifts the pose by minus the camera position, so
 * renderBox and renderLine can take world coordinates. Boxes and lines share the lines buffer,
 * which is flushed before the listener returns.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.main.item.TransportOrderItem;

/**
 * Client-only listener. While the player holds a transport order in either hand, it outlines the
 * bound workstation in blue and each route target in green, with a line from the workstation to
 * every target.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class TransportTargetRenderer {
    private TransportTargetRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Both are null outside a loaded world, so there is nothing to read positions from.
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        ItemStack order = heldTransportOrder(minecraft.player.getMainHandItem(), minecraft.player.getOffhandItem());
        if (order == null) {
            return;
        }
        BlockPos workstation = TransportOrderItem.getBoundWorkstation(order);
        List<BlockPos> targets = TransportOrderItem.getPositionsForRender(order);
        // A workstation alone, or targets alone, is still drawn; only when both are missing is
        // there nothing to show.
        if (workstation == null && targets.isEmpty()) {
            return;
        }

        // Unlike the debug overlay, the camera position here comes from the game renderer's main
        // camera.
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // This single translate makes every later coordinate a world position. The push and pop
        // around it keep the shift from reaching later rendering.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        if (workstation != null) {
            renderBox(poseStack, consumer, workstation, 0.2F, 0.5F, 1.0F);
        }
        for (BlockPos target : targets) {
            renderBox(poseStack, consumer, target, 0.2F, 1.0F, 0.3F);
            if (workstation != null) {
                // Lines run between block centres: a workstation at (0, 64, 0) and a target at (3,
                // 64, 4) give a line from (0.5, 64.5, 0.5) to (3.5, 64.5, 4.5). Without a
                // workstation, targets get boxes only.
                renderLine(poseStack, consumer, Vec3.atCenterOf(workstation), Vec3.atCenterOf(target));
            }
        }
        poseStack.popPose();
        // Flushed now, while the pose is still the one the lines were built with.
        bufferSource.endBatch(RenderType.lines());
    }

    /**
     * The main hand wins when both hands hold an order; null when neither does.
     */
    private static ItemStack heldTransportOrder(ItemStack mainHand, ItemStack offHand) {
        if (mainHand.getItem() instanceof TransportOrderItem) {
            return mainHand;
        }
        if (offHand.getItem() instanceof TransportOrderItem) {
            return offHand;
        }
        return null;
    }

    /**
     * A block at x = 5, for example, gets an outline from 4.998 to 6.002 on that axis.
     */
    private static void renderBox(PoseStack poseStack, VertexConsumer consumer, BlockPos pos, float red, float green, float blue) {
        // The slight inflate keeps the outline off the block faces so they do not flicker.
        LevelRenderer.renderLineBox(poseStack, consumer,
                pos.getX() - 0.002D, pos.getY() - 0.002D, pos.getZ() - 0.002D,
                pos.getX() + 1.002D, pos.getY() + 1.002D, pos.getZ() + 1.002D,
                red, green, blue, 1.0F);
    }

    private static void renderLine(PoseStack poseStack, VertexConsumer consumer, Vec3 from, Vec3 to) {
        // Both vertices take this unit direction as their normal, as the lines render type
        // expects; for the example above it is (3, 0, 4) / 5 = (0.6, 0, 0.8).
        Vec3 direction = to.subtract(from).normalize();
        PoseStack.Pose pose = poseStack.last();
        // The two vertices form one white segment in the lines buffer.
        consumer.addVertex(pose, (float) from.x, (float) from.y, (float) from.z)
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setNormal(pose, (float) direction.x, (float) direction.y, (float) direction.z);
        consumer.addVertex(pose, (float) to.x, (float) to.y, (float) to.z)
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setNormal(pose, (float) direction.x, (float) direction.y, (float) direction.z);
    }
}
