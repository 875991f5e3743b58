/*
 * Polls the loot-table-tool hotkey after each client tick and passes every queued press to
 * LootTableToolClientHandler with the held tool stack, checking the main hand before the offhand.
 * Presses are drained even when no tool is held, so they cannot fire later once one is picked up.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.main.item.LootTableToolItem;

/**
 * 监听客户端 Tick，当玩家按下战利品表工具键且主手或副手持有战利品表工具时，调用编辑界面。
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class LootTableToolTickHandler {
    private LootTableToolTickHandler() {
    }

    /**
     * Empty body: calling it only forces the class to load, and the annotation does the event
     * registration.
     */
    public static void register() {
        // 触发类加载即可
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            // With no player the method returns before the loop, so queued presses stay unconsumed
            // until a player exists.
            return;
        }
        // 快捷键只由主手或副手中的战利品表工具触发，主手优先。
        Player player = client.player;
        ItemStack toolStack = ItemStack.EMPTY;
        if (player.getMainHandItem().getItem() instanceof LootTableToolItem) {
            toolStack = player.getMainHandItem();
        } else if (player.getOffhandItem().getItem() instanceof LootTableToolItem) {
            toolStack = player.getOffhandItem();
        }
        // 消费点击（防重复）。即便未持有工具、也要消费点击以免事件残留。
        while (HywInputRouter.consumeClick(HotKeyManager.getLootTableToolKey())) {
            if (toolStack.isEmpty()) {
                continue;
            }
            LootTableToolClientHandler.handleKeyPress(toolStack);
        }
    }
}
