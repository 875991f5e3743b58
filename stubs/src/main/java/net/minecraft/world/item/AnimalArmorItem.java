// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.AnimalArmorItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AnimalArmorItem extends ArmorItem {
    private final BodyType bodyType;
    private final ResourceLocation textureLocation;
    private final ResourceLocation overlayTextureLocation;

    public AnimalArmorItem(Holder<ArmorMaterial> material, BodyType bodyType, boolean hasOverlay, Item.Properties properties) {
        super(material, ArmorItem.Type.BODY, properties);
        this.bodyType = bodyType;
        // The path comes from the material's registry id; an unregistered material has none.
        ResourceLocation materialId = material.unwrapKey().map(key -> key.location()).orElse(null);
        // This stub leaves both textures null when the material has no registry key, unlike
        // Minecraft, which throws for such a material.
        this.textureLocation = materialId == null ? null : bodyType.texture(materialId, false);
        this.overlayTextureLocation = materialId == null || !hasOverlay ? null : bodyType.texture(materialId, true);
    }

    public ResourceLocation getTexture() {
        return textureLocation;
    }

    public ResourceLocation getOverlayTexture() {
        return overlayTextureLocation;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public enum BodyType {
        EQUESTRIAN("textures/entity/horse/armor/horse_armor_"),
        CANINE("textures/entity/wolf/wolf_armor");

        private final String texturePrefix;

        BodyType(String texturePrefix) {
            this.texturePrefix = texturePrefix;
        }

        ResourceLocation texture(ResourceLocation materialId, boolean overlay) {
            String path = this == CANINE ? texturePrefix : texturePrefix + materialId.getPath();
            return ResourceLocation.fromNamespaceAndPath(materialId.getNamespace(), path + (overlay ? "_overlay" : "") + ".png");
        }
    }
}
