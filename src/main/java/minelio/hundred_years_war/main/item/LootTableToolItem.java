/*
 * Single-stack tool item whose only behaviour is its tooltip. It shows a key-hint line and a
 * supported-targets line. Each line is passed to a client helper found by reflection, or appended
 * directly when that helper cannot be used.
 */
package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 战利品表工具物品
 */

public class LootTableToolItem extends Item
{
    public LootTableToolItem()
    {
        super(new Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced)
    {
        super.appendHoverText(stack, context, tooltipComponents, isAdvanced);
        
        // 添加简化的工具介绍
        Component instructions = Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.key_v").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.inspect").withStyle(ChatFormatting.DARK_GRAY));
        addWrappedTooltip(tooltipComponents, instructions);
        
        Component supported = Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.supported").withStyle(ChatFormatting.AQUA);
        addWrappedTooltip(tooltipComponents, supported);
    }

    /**
     * Looks up TooltipHelper.addToTooltip(List, Component) by name on every call; the class is
     * never referenced directly, so this code loads without it. Any exception, such as the class
     * being absent or the call throwing, falls through to adding the component unwrapped.
     */
    private static void addWrappedTooltip(List<Component> tooltipComponents, Component component) {
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltipComponents, component);
            return;
        } catch (Exception ignored) {
        }
        tooltipComponents.add(component);
    }
}
