// Stand-in for NeoForge 21.1 net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Fired on the mod bus: colour handlers registered are kept by item.
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new LinkedHashMap<>();

        public Item() {
        }

        /**
         * Handlers go only into this event's own map, unlike NeoForge, which registers each one
         * with the game's item colours.
         */
        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                this.colors.put(item.asItem(), itemColor);
            }
        }

        public ItemColor getColor(net.minecraft.world.item.Item item) {
            return this.colors.get(item);
        }
    }
}
