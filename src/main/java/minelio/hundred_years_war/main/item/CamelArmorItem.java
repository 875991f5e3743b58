/*
 * Camel armor item that keeps the equestrian animal-armor behaviour but points its texture at a
 * camel-specific file, built once from the material name.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class CamelArmorItem extends AnimalArmorItem {
    
    /**
     * The full path is fixed at construction. For example, materialName "iron" gives
     * hundred_years_war:textures/entity/camel/armor/camel_armor_iron.png.
     */
    private final ResourceLocation texture;
    
    public CamelArmorItem(Holder<ArmorMaterial> material, String materialName,
                          boolean hasOverlay, Item.Properties properties) {
        super(material, AnimalArmorItem.BodyType.EQUESTRIAN, hasOverlay, properties);
        // 为骆驼创建专用的纹理路径
        this.texture = ResourceLocation.fromNamespaceAndPath("hundred_years_war", 
            "textures/entity/camel/armor/camel_armor_" + materialName + ".png");
    }
    
    @Override
    public ResourceLocation getTexture() {
        return this.texture;
    }
    
    public ResourceLocation getOverlayTexture() {
        return this.texture;
    }
}
