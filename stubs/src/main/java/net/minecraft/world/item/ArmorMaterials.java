// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.ArmorMaterials: only what this mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register(1, 2, 3, 1, 3, 15, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAINMAIL = register(1, 4, 5, 2, 4, 12, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = register(2, 5, 6, 2, 5, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = register(1, 3, 5, 2, 7, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = register(3, 6, 8, 3, 11, 10, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = register(3, 6, 8, 3, 19, 15, 3.0F, 0.1F);

    private static Holder<ArmorMaterial> register(int boots, int leggings, int chestplate, int helmet, int body,
                                                  int enchantmentValue, float toughness, float knockbackResistance) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, leggings);
        defense.put(ArmorItem.Type.CHESTPLATE, chestplate);
        defense.put(ArmorItem.Type.HELMET, helmet);
        defense.put(ArmorItem.Type.BODY, body);
        ArmorMaterial material = new ArmorMaterial(defense, enchantmentValue, toughness, knockbackResistance);
        // Minecraft registers each material and returns a keyed holder. This direct holder has no
        // key, so AnimalArmorItem gives these materials no textures.
        return Holder.direct(material);
    }
}
