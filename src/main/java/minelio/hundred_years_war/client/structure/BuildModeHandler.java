/*
 * Holds the client-side build-mode state: an on/off flag, the chosen template name, a rotation and
 * the latest block the free camera is aimed at. On each client tick with build mode and freecam
 * both on, the camera's pick result refreshes that block. getBuildPosition then drops it to the
 * first solid block below and shifts it by half the rotated structure size, so the structure's
 * footprint centres on it. Setting a template asks the server for its size. The size itself is
 * read from BuildModeRenderer, so both position getters return null until a size is stored there.
 */
package minelio.hundred_years_war.client.structure;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.RequestTemplateSizePacket;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class BuildModeHandler {
  private static boolean buildModeEnabled = false;
  private static String activeTemplate = "";
  private static BlockHitResult lastHitResult = null;
  private static Rotation rotation = Rotation.NONE;

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    // Hit detection runs only while build mode and freecam are both on; at other times
    // lastHitResult is left as it was.
    if (buildModeEnabled && Freecam.isEnabled()) {
      detectHitResult();
    }
  }

  private static void detectHitResult() {
    Minecraft mc = Minecraft.getInstance();

    // Without a player or level there is nothing to pick against, and lastHitResult keeps its old
    // value.
    if (mc.player == null || mc.level == null) return;

    // Casts 200 blocks out from the free camera. A result that is not a block hit leaves the
    // previous lastHitResult in place, so the last aimed block persists when looking at the sky.
    HitResult hit = Freecam.getFreeCamera().camPick(200.0, 0.0f, true, false);
    if (hit instanceof BlockHitResult blockHit) {
      lastHitResult = blockHit;
    }
  }

  public static BlockPos getCenterPosition() {
    if (lastHitResult == null || BuildModeRenderer.getStructureSize() == null) return null;

    BlockPos pos = lastHitResult.getBlockPos();
    // Walks down from the aimed block until isSolidBlock is true, stopping at y 0 even if nothing
    // solid was found.
    while (!isSolidBlock(pos) && pos.getY() > 0) {
      pos = pos.below();
    }
    return pos;
  }

  public static BlockPos getBuildPosition() {
    if (lastHitResult == null || BuildModeRenderer.getStructureSize() == null) return null;

    BlockPos pos = lastHitResult.getBlockPos();
    // Offsets use the rotated size, so they can be negative. Width 5 gives 2 and width 4 gives 1,
    // shifting pos that far toward -x. A rotated width of -6 gives -2, shifting pos 2 toward +x.
    // Only x and z are applied, so y stays at ground level.
    Vec3i rotatedSize = BuildModeRenderer.rotateVec3i(BuildModeRenderer.getStructureSize(), rotation);

    // 向下移动直到找到实心方块
    while (!isSolidBlock(pos) && pos.getY() > 0) {
      pos = pos.below();
    }

    // 计算放置位置，使结构底面中心对准此位置
    int offsetX = rotatedSize.getX() / 2;
    int offsetY = rotatedSize.getY() / 2;
    int offsetZ = rotatedSize.getZ() / 2;

    // 对于偶数尺寸，需要调整以确保中心点精确
    if (rotatedSize.getX() % 2 == 0) offsetX += rotatedSize.getX() < 0 ? 1 : -1;
    if (rotatedSize.getY() % 2 == 0) offsetY += rotatedSize.getY() < 0 ? 1 : -1;
    if (rotatedSize.getZ() % 2 == 0) offsetZ += rotatedSize.getZ() < 0 ? 1 : -1;

    // 应用偏移量，确保结构底面对齐到选择的方块
    pos = pos.offset(-offsetX, 0, -offsetZ);
    return pos;
  }

  private static boolean isSolidBlock(BlockPos pos) {
    assert Minecraft.getInstance().level != null;
    BlockState state = Minecraft.getInstance().level.getBlockState(pos);
    // Solid here means the state renders as a full solid shape at that position, so air and
    // non-full blocks are walked through.
    return state.isSolidRender(Minecraft.getInstance().level, pos);
  }

  public static int toggleBuildMode(CommandContext<CommandSourceStack> context) {
    buildModeEnabled = !buildModeEnabled;
    // Returning 1 reports one success to Brigadier; this overload flips the flag without the
    // creative-mode message.
    return 1;
  }

  public static void toggleBuildMode() {
    buildModeEnabled = !buildModeEnabled;
    Minecraft mc = Minecraft.getInstance();
    // The status message appears only when the player is in creative mode.
    if (mc.player != null && mc.player.isCreative()) {
      MutableComponent mutableComponent = Component.translatable("msg.hyw.buildMode").append(Component.translatable(buildModeEnabled ? "msg.hyw.enabled" : "msg.hyw.disabled")
              .withStyle(buildModeEnabled ? ChatFormatting.GREEN : ChatFormatting.RED));
      mc.player.displayClientMessage(mutableComponent, true);
    }
  }

  public static int setActiveTemplate(CommandContext<CommandSourceStack> context) {
    activeTemplate = StringArgumentType.getString(context, "template");
    // The name is stored before the size request is sent, so it is active even before any size
    // comes back.
    context.getSource().sendSuccess(() -> Component.translatable("msg.hyw.active_template", new Object[]{activeTemplate}), true);

    // 发送包到服务器以获取尺寸信息
    RequestTemplateSizePacket packet = new RequestTemplateSizePacket(activeTemplate);
    ServerPacketHandler.sendToServer(packet);
    return 1;
  }

  public static void rotateStructure() {
    switch (rotation) {
      // Each call advances a quarter turn clockwise: NONE, CLOCKWISE_90, CLOCKWISE_180,
      // COUNTERCLOCKWISE_90, then back to NONE.
      case NONE -> rotation = Rotation.CLOCKWISE_90;
      case CLOCKWISE_90 -> rotation = Rotation.CLOCKWISE_180;
      case CLOCKWISE_180 -> rotation = Rotation.COUNTERCLOCKWISE_90;
      case COUNTERCLOCKWISE_90 -> rotation = Rotation.NONE;
    }

    // 显示当前旋转角度
    Minecraft mc = Minecraft.getInstance();
    if (mc.player != null) {
      mc.player.displayClientMessage(Component.translatable("msg.hyw.structure_rotated", new Object[]{rotation}), true);
    }
  }

  public static Rotation getRotation() {
    return rotation;
  }

  public static boolean isBuildModeEnabled() {
    return buildModeEnabled;
  }

  public static String getActiveTemplate() {
    return activeTemplate;
  }

  public static BlockHitResult getLastHitResult() {
    return lastHitResult;
  }
}
