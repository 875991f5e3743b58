/*
 * Sends every item tooltip event on the game bus to TooltipHelper with the stack and its line
 * list, whatever the item, so width handling for tooltips lives in one place.
 */
package minelio.hundred_years_war.client.handler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import minelio.hundred_years_war.client.utils.TooltipHelper;

/**
 * 为 mod 物品 Tooltip 统一添加【宽度保护】。
 *
 * <p>在 {@link ItemTooltipEvent} 中把物品与全部 Tooltip 行交给
 * {@link TooltipHelper#processModItemTooltip} 处理，避免溢出屏幕。
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ItemTooltipWidthHandler {

    private ItemTooltipWidthHandler() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        // getToolTip is the live line list the game renders, so edits TooltipHelper makes to it
        // appear in the tooltip.
        TooltipHelper.processModItemTooltip(event.getItemStack(), event.getToolTip());
    }
}
