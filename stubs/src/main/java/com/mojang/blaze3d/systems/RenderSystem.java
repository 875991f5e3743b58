// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.systems.RenderSystem: only what this mod calls.
package com.mojang.blaze3d.systems;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fStack;

/**
 * Keeps the state that callers set and read back (shader colour, fog start, shader, textures,
 * matrices); no GL call is made.
 */
public class RenderSystem {
    private static final Queue<RenderCall> RECORDING_QUEUE = new ArrayDeque<>();
    private static final float[] SHADER_COLOR = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static float shaderFogStart;
    @Nullable
    private static ShaderInstance shader;
    /**
     * The render thread is whichever thread first loads this class, while the game sets it when it
     * initialises its render thread.
     */
    private static final Thread RENDER_THREAD = Thread.currentThread();

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == RENDER_THREAD;
    }

    /**
     * Runs the call at once on the render thread; from another thread it is queued, and the
     * stand-in never replays the queue (no frame is drawn).
     */
    public static void recordRenderCall(RenderCall renderCall) {
        if (isOnRenderThread()) {
            renderCall.execute();
        } else {
            synchronized (RECORDING_QUEUE) {
                RECORDING_QUEUE.add(renderCall);
            }
        }
    }

    public static void runAsFancy(Runnable runnable) {
        runnable.run();
    }

    /**
     * Sets the colour at once from any thread, while the game, off the render thread, records the
     * change as a render call instead; setShader is the same.
     */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float fogStart) {
        shaderFogStart = fogStart;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShader(Supplier<ShaderInstance> shaderSupplier) {
        shader = shaderSupplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int index, ResourceLocation texture) {
        if (index >= 0 && index < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[index] = texture;
        }
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceFactor, GlStateManager.DestFactor destFactor,
                                         GlStateManager.SourceFactor sourceFactorAlpha, GlStateManager.DestFactor destFactorAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }
}
