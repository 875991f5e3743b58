// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.GameRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

/**
 * No shader is compiled: the shader getters answer null, which RenderSystem stores as is. The
 * main camera and the projection for a field of view are kept.
 */
public class GameRenderer {
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    private float renderDistance = 192.0F;
    private static final double DEFAULT_FOV = 70.0D;

    public net.minecraft.client.Camera getMainCamera() {
        return this.mainCamera;
    }

    /**
     * The field of view: the default 70 degrees, with or without the user's setting (the
     * stand-in has no setting of its own).
     */
    private double getFov(net.minecraft.client.Camera activeRenderInfo, float partialTicks, boolean useFovSetting) {
        return DEFAULT_FOV;
    }

    public float getDepthFar() {
        return this.renderDistance * 4.0F;
    }

    public org.joml.Matrix4f getProjectionMatrix(double fov) {
        // The aspect is fixed at 16:9; the game uses the window's width over height.
        return new org.joml.Matrix4f().perspective((float) (fov * Math.PI / 180.0D), 16.0F / 9.0F, 0.05F, this.getDepthFar());
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeLinesShader() {
        return null;
    }
}
