// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.builders.CubeListBuilder: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder mirror() {
        return this.mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(String comment, float originX, float originY, float originZ, int dimensionX,
                                  int dimensionY, int dimensionZ, CubeDeformation cubeDeformation, int xTexOffs,
                                  int yTexOffs) {
        this.texOffs(xTexOffs, yTexOffs);
        return this.add(comment, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, cubeDeformation, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float originX, float originY, float originZ, int dimensionX,
                                  int dimensionY, int dimensionZ, int xTexOffs, int yTexOffs) {
        this.texOffs(xTexOffs, yTexOffs);
        return this.add(comment, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
                                  float dimensionZ) {
        return this.add(null, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float originX, float originY, float originZ, float dimensionX,
                                  float dimensionY, float dimensionZ) {
        return this.add(comment, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float originX, float originY, float originZ, float dimensionX,
                                  float dimensionY, float dimensionZ, CubeDeformation cubeDeformation) {
        return this.add(comment, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, cubeDeformation, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
                                  float dimensionZ, boolean mirror) {
        boolean previous = this.mirror;
        this.mirror = mirror;
        this.add(null, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE, 1.0F, 1.0F);
        this.mirror = previous;
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
                                  float dimensionZ, CubeDeformation cubeDeformation, float texScaleU, float texScaleV) {
        return this.add(null, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, cubeDeformation, texScaleU, texScaleV);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
                                  float dimensionZ, CubeDeformation cubeDeformation) {
        return this.add(null, originX, originY, originZ, dimensionX, dimensionY, dimensionZ, cubeDeformation, 1.0F, 1.0F);
    }

    private CubeListBuilder add(String comment, float originX, float originY, float originZ, float dimensionX,
                                float dimensionY, float dimensionZ, CubeDeformation cubeDeformation, float texScaleU,
                                float texScaleV) {
        this.cubes.add(new CubeDefinition(comment, this.xTexOffs, this.yTexOffs, originX, originY, originZ,
                dimensionX, dimensionY, dimensionZ, cubeDeformation, this.mirror, texScaleU, texScaleV));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(this.cubes);
    }
}
