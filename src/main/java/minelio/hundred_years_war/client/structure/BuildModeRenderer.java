/*
 * Draws the placement preview for build mode after cutout blocks are rendered, while freecam is on
 * and not rotating. The preview is a light grey wireframe of the selected structure at the build
 * position, a second box starting one block higher, and a green plane marking the front side. The
 * structure size is stored here by updateStructureSize, and the rotation is copied from
 * BuildModeHandler each frame before drawing.
 */
package minelio.hundred_years_war.client.structure;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.client.freecam.Freecam;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class BuildModeRenderer {
  private static Vec3i structureSize; // 存储当前选中结构的尺寸

  public static Vec3i getStructureSize() {
    return structureSize;
  }

  private static Rotation rotation;

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    // 只在渲染完方块后渲染边界框
    if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS &&
            BuildModeHandler.isBuildModeEnabled() &&
            BuildModeHandler.getLastHitResult() != null &&
            Freecam.isEnabled() &&
            !Freecam.isRotateCamera()) {
      // The rotation is copied every frame, so a rotateStructure call shows up on the next
      // rendered frame.
      rotation = BuildModeHandler.getRotation();
      renderBoundingBox(event);
    }
  }

  // 更新结构尺寸
  public static void updateStructureSize(Vec3i size) {
    structureSize = size;
  }

  // 将 Vec3i 按照旋转角度进行旋转
  static Vec3i rotateVec3i(Vec3i size, Rotation rotation) {
    return switch (rotation) {
      // Quarter turns swap x and z and negate one of them; for example, size (3, 2, 5) at
      // CLOCKWISE_90 becomes (-5, 2, 3), and y never changes.
      case CLOCKWISE_90 -> new Vec3i(-size.getZ(), size.getY(), size.getX());
      case CLOCKWISE_180 -> new Vec3i(-size.getX(), size.getY(), -size.getZ());
      case COUNTERCLOCKWISE_90 -> new Vec3i(size.getZ(), size.getY(), -size.getX());
      default -> // Rotation.NONE
              size;
    };
  }

  // 根据旋转角度计算起点偏移量
  private static BlockPos calculateOffset(Vec3i size, Rotation rotation) {
    // The size is not used; each rotation gets a one-block shift on the axis or axes that its
    // rotated size makes negative.
    return switch (rotation) {
      case CLOCKWISE_90 -> new BlockPos( 1, 0, 0);
      case CLOCKWISE_180 -> new BlockPos( 1,  0,  1);
      case COUNTERCLOCKWISE_90 -> new BlockPos(0,0, 1);
      default -> BlockPos.ZERO;
    };
  }

  private static void renderBoundingBox(RenderLevelStageEvent event) {
    BlockPos pos = BuildModeHandler.getBuildPosition();
    if (pos == null) return;

    Minecraft mc = Minecraft.getInstance();
    // A missing size, or any zero or negative component, means no box is drawn.
    if (structureSize == null || structureSize.getX() <= 0 || structureSize.getY() <= 0 || structureSize.getZ() <= 0)
      return;

    BlockPos buildingPos = pos;
    Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
    PoseStack poseStack = event.getPoseStack();

    // 根据旋转角度调整包围盒尺寸
    Vec3i rotatedSize = rotateVec3i(structureSize, rotation);

    // 计算旋转后的偏移量
    BlockPos offset = calculateOffset(structureSize, rotation);

    // 应用偏移量
    BlockPos adjustedPos = buildingPos.offset(offset);

    // 渲染包围盒
    double minX = adjustedPos.getX() - cameraPos.x;
    double minY = adjustedPos.getY() - cameraPos.y;
    double minZ = adjustedPos.getZ() - cameraPos.z;
    // Adding the rotated size can put a max below its min on x or z.
    double maxX = minX + rotatedSize.getX();
    double maxY = minY + rotatedSize.getY();
    double maxZ = minZ + rotatedSize.getZ();

    // 使用渲染线框的方法渲染包围盒
    VertexConsumer vertexConsumer = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());

    // 渲染完整包围盒
    LevelRenderer.renderLineBox(poseStack, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ, 0.9F, 0.9F, 0.9F, 1.0F);

    // 渲染底部上移一格的包围盒
    LevelRenderer.renderLineBox(poseStack, vertexConsumer, minX, minY + 1.0, minZ, maxX, maxY, maxZ, 0.9F, 0.9F, 0.9F, 1.0F);

    // 为所有支持的情况渲染绿色前面，根据旋转后的单位向量
    Vec3i frontFaceNormal = switch (rotation) {
      case CLOCKWISE_90 -> new Vec3i(1, 0, 0);
      case CLOCKWISE_180 -> new Vec3i(0, 0, 1);
      case COUNTERCLOCKWISE_90 -> new Vec3i(-1, 0, 0);
      case NONE -> new Vec3i(0, 0, -1);
      default -> new Vec3i(0, 0, -1);
    };

    // Sorting each axis gives true min and max edges, which are needed to pick the front side when
    // a rotation made a size negative.
    double frontMinX = Math.min(minX, maxX);
    double frontMaxX = Math.max(minX, maxX);
    double frontMinY = Math.min(minY, maxY);
    double frontMaxY = Math.max(minY, maxY);
    double frontMinZ = Math.min(minZ, maxZ);
    double frontMaxZ = Math.max(minZ, maxZ);

    // 根据前面的法线向量渲染对应面
    if (frontFaceNormal.getZ() != 0) { // Z轴方向
      // 在 Z 轴方向上渲染前面
      double zPlane = frontFaceNormal.getZ() > 0 ? frontMaxZ - 0.5 : frontMinZ + 0.5;
      LevelRenderer.renderLineBox(poseStack, vertexConsumer,
              frontMinX, frontMinY + 1, zPlane, frontMaxX, frontMaxY, zPlane,
              0.0F, 1.0F, 0.0F, 1.0F, 0.5F, 0.5F, 0.5F);
    } else if (frontFaceNormal.getX() != 0) { // X轴方向
      // 在 X 轴方向上渲染前面
      double xPlane = frontFaceNormal.getX() > 0 ? frontMaxX - 0.5 : frontMinX + 0.5;
      LevelRenderer.renderLineBox(poseStack, vertexConsumer,
              xPlane, frontMinY + 1, frontMinZ, xPlane, frontMaxY, frontMaxZ,
              0.0F, 1.0F, 0.0F, 1.0F, 0.5F, 0.5F, 0.5F);
    }

    // Flushing the lines buffer here draws the queued boxes during this render stage.
    mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
  }
}
