/*
 * Handles a loot-table-tool key press on the client. When the stack is the tool, a player exists
 * and the crosshair hits a block within 200 blocks, it opens the edit screen for that block
 * position and sends an inspect request for the same position.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.client.gui.LootTableToolScreen;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.LootTableToolItem;

/**
 * 战利品表工具：客户端动作处理。
 * <p>{@link #handleKeyPress} 由 {@link LootTableToolTickHandler} 调用，
 * 对准方块时打开编辑界面并向服务端请求该方块的数据。
 */
public final class LootTableToolClientHandler {
    private LootTableToolClientHandler() {
    }

    public static void handleKeyPress(ItemStack stack) {
        // Non-tool stacks are ignored silently, so a caller may pass any stack.
        if (!(stack.getItem() instanceof LootTableToolItem)) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Player player = client.player;
        if (player == null) {
            return;
        }

        // 必须对准方块才能打开编辑界面
        BlockHitResult result = TraceHelper.blockRayTraceSolid(200.0d);
        // A miss shows a red message in the action bar (the true flag) and opens nothing.
        if (result.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.loot_table_tool.must_target_block")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }
        BlockPos pos = result.getBlockPos();
        // The screen and the inspect request both use the hit position, and the screen is set
        // before the request is sent.
        client.setScreen(new LootTableToolScreen(pos));
        ClientPacketHandler.sendLootTableToolInspectRequest(pos);
    }
}
