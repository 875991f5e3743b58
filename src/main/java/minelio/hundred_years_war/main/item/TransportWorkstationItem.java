/*
 * Adds tooltip lines to the transport workstation block item by reading the block entity data
 * stored on the stack. When there is no such data it shows an empty notice instead. Otherwise
 * addDetailedTooltip first calls addBasicTooltip for the route and item counts, then adds the last
 * position and a preview of up to three routes.
 */
package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class TransportWorkstationItem extends BlockItem {
    public TransportWorkstationItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
    
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        
        // 获取方块实体数据
        CompoundTag blockEntityTag = ItemStackNbtCompat.getBlockEntityTag(stack);
        
        // Any block entity data takes this path, even data with none of the keys read below; in
        // that case no extra lines appear.
        if (blockEntityTag != null) {
            addDetailedTooltip(tooltip, blockEntityTag);
        } else {
            tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.empty"));
        }
    }
    
    /**
     * 添加基础提示（路线数与物品数）
     */
    private void addBasicTooltip(List<Component> tooltip, CompoundTag blockEntityTag) {
        boolean hasData = blockEntityTag.contains("TransportData");
        boolean hasItems = blockEntityTag.contains("Items");
        
        // The has-data line shows if either key exists, even when the count lines below are
        // suppressed because their counts are zero.
        if (hasData || hasItems) {
            tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.has_data"));
            
            if (hasData) {
                CompoundTag transportData = blockEntityTag.getCompound("TransportData");
                if (transportData.contains("Routes")) {
                    ListTag routes = transportData.getList("Routes", 10);
                    int routeCount = routes.size();
                    if (routeCount > 0) {
                        tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.routes", routeCount));
                    }
                }
            }
            
            if (hasItems) {
                ListTag items = blockEntityTag.getList("Items", 10);
                int itemCount = 0;
                // Sums the Count byte of each entry; for example, entries of 64 and 10 give 74.
                // Entries without Count add nothing, and the type filter 10 keeps only compound
                // entries.
                for (int i = 0; i < items.size(); i++) {
                    CompoundTag itemTag = items.getCompound(i);
                    if (itemTag.contains("Count")) {
                        itemCount += itemTag.getByte("Count");
                    }
                }
                if (itemCount > 0) {
                    tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.items", itemCount));
                }
            }
        }
    }
    
    /**
     * 添加详细提示（包含位置和路线详情）
     */
    private void addDetailedTooltip(List<Component> tooltip, CompoundTag blockEntityTag) {
        // 先添加基础信息
        addBasicTooltip(tooltip, blockEntityTag);
        
        // 添加位置信息
        if (blockEntityTag.contains("LastPos")) {
            // Missing x, y or z keys read as 0, so a partial LastPos still prints a position.
            CompoundTag lastPosTag = blockEntityTag.getCompound("LastPos");
            int x = lastPosTag.getInt("x");
            int y = lastPosTag.getInt("y");
            int z = lastPosTag.getInt("z");
            
            addWrappedTooltip(tooltip, Component.translatable(
                "item.hundred_years_war.transport_workstation.last_pos",
                x, y, z
            ));
        }
        
        // 添加路线详细信息
        if (blockEntityTag.contains("TransportData")) {
            CompoundTag transportData = blockEntityTag.getCompound("TransportData");
            if (transportData.contains("Routes")) {
                ListTag routes = transportData.getList("Routes", 10);
                
                if (!routes.isEmpty()) {
                    tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.route_preview"));
                    
                    // 显示前 3 条路线
                    int displayCount = Math.min(3, routes.size());
                    // At most the first three routes are listed. An entry without TargetPos is
                    // skipped but still uses up one of the three places.
                    for (int i = 0; i < displayCount; i++) {
                        CompoundTag route = routes.getCompound(i);
                        
                        if (route.contains("TargetPos")) {
                            long targetPosLong = route.getLong("TargetPos");
                            BlockPos targetPos = BlockPos.of(targetPosLong);
                            String mode = route.getString("Mode");
                            
                            // Only the exact string DEPOSIT shows as deposit; any other Mode
                            // value, including a missing one read as an empty string, shows as
                            // withdraw.
                            Component modeText = mode.equals("DEPOSIT") 
                                ? Component.translatable("item.hundred_years_war.transport_workstation.deposit")
                                : Component.translatable("item.hundred_years_war.transport_workstation.withdraw");
                            
                            // §7 is the Minecraft gray formatting code. The mode text is flattened
                            // with getString so it can be joined into the literal line.
                            tooltip.add(Component.literal("  §7- [" + targetPos.getX() + ", " + targetPos.getY()
                                + ", " + targetPos.getZ() + "] " + modeText.getString()));
                        }
                    }
                    
                    // With 5 routes, this gives three preview lines followed by one ellipsis line.
                    if (routes.size() > 3) {
                        tooltip.add(Component.literal("  §7..."));
                    }
                }
            }
        }
    }
    
    // ✅ 兼容性方法，通过反射调用客户端类
    private static void addWrappedTooltip(List<Component> tooltip, Component component) {
        // Uses the same reflective client-helper lookup as TransportOrderItem and falls back to a
        // plain add on any exception; in this class only the last-position line goes through it.
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltip, component);
        } catch (Exception e) {
            // 如果找不到（服务器端），直接添加原始 Component
            tooltip.add(component);
        }
    }
}
