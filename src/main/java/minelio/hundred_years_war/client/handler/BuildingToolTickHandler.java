/*
 * Checks the building tool's two hotkeys at the end of each client tick and passes each queued
 * press to BuildingToolClientHandler while the main hand holds the building tool: one key for the
 * mode's action, the other for switching modes.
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
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * 建筑工具Tick处理器
 * 在客户端Tick中处理按键事件
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class BuildingToolTickHandler {
    
    /**
     * 注册事件处理器（在客户端设置阶段调用）
     */
    public static void register() {
        // 注解已经自动注册，这里不需要额外操作
    }

    /**
     * 客户端Tick事件 - 处理按键
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        Player player = client.player;
        // The main-hand stack is read once per tick, so every press handled in this tick acts on
        // that same stack.
        ItemStack mainHand = player.getMainHandItem();

        // 处理使用按键
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingToolKey())) {
            // The loop drains every queued click even when the tool is not held, so presses made
            // with another item in hand are dropped rather than replayed later.
            if (mainHand.getItem() instanceof BuildingToolItem) {
                BuildingToolClientHandler.handleKeyPress(mainHand);
            }
        }

        // 处理切换模式按键
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingToolSwitchKey())) {
            if (mainHand.getItem() instanceof BuildingToolItem) {
                BuildingToolClientHandler.switchMode(mainHand);
            }
        }
    }
}
