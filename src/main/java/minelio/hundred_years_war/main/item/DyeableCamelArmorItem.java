/*
 * Camel armor item that is made dyeable through the DyeableLeatherItem interface; its constructor
 * passes every argument to CamelArmorItem unchanged.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;

public class DyeableCamelArmorItem extends CamelArmorItem implements DyeableLeatherItem {
    public DyeableCamelArmorItem(int defense, String prefix, Item.Properties properties) {
        super(defense, prefix, properties);
    }
}
