// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.armortrim.ArmorTrim: only what this mod calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

/** A trim on a piece of armour: its pattern and material give the trim texture paths. */
public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimPattern> pattern() {
        return pattern;
    }

    public Holder<TrimMaterial> material() {
        return material;
    }

    /** "trims/models/armor/<pattern>_<material>" in the pattern's namespace. */
    public ResourceLocation outerTexture(Holder<ArmorMaterial> armorMaterial) {
        // The armour material is ignored; Minecraft uses the trim material's override name on
        // matching armour.
        return texture("");
    }

    /** Like outerTexture, for the leggings layer ("_leggings" after the pattern). */
    public ResourceLocation innerTexture(Holder<ArmorMaterial> armorMaterial) {
        return texture("_leggings");
    }

    private ResourceLocation texture(String layerSuffix) {
        ResourceLocation assetId = pattern.value().assetId();
        return ResourceLocation.fromNamespaceAndPath(assetId.getNamespace(),
                "trims/models/armor/" + assetId.getPath() + layerSuffix + "_" + material.value().assetName());
    }
}
