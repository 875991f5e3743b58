// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.builders.CubeDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    @Nullable
    private final String comment;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float dimensionX;
    private final float dimensionY;
    private final float dimensionZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final int texU;
    private final int texV;
    private final float texScaleU;
    private final float texScaleV;

    CubeDefinition(@Nullable String comment, float texU, float texV, float originX, float originY, float originZ,
                   float dimensionX, float dimensionY, float dimensionZ, CubeDeformation grow, boolean mirror,
                   float texScaleU, float texScaleV) {
        this.comment = comment;
        this.texU = (int) texU;
        this.texV = (int) texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimensionX = dimensionX;
        this.dimensionY = dimensionY;
        this.dimensionZ = dimensionZ;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(this.texU, this.texV, this.originX, this.originY, this.originZ,
                this.dimensionX, this.dimensionY, this.dimensionZ, this.grow.growX, this.grow.growY, this.grow.growZ,
                this.mirror, texWidth * this.texScaleU, texHeight * this.texScaleV);
    }
}
