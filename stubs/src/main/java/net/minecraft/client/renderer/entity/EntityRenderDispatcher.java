// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

/**
 * Holds the renderer of each entity type (none is baked by the stand-in), the camera and its
 * orientation; render hands the entity to its renderer at the given offset.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    @Nullable
    public Camera camera;
    @Nullable
    public Level level;
    @Nullable
    public Entity crosshairPickEntity;

    public void prepare(Level level, Camera camera, @Nullable Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) this.renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = this.getRenderer(entity);
        if (renderer == null) {
            return;
        }
        // The stub only translates and renders, while the game's also adds the renderer's render
        // offset and draws fire, the shadow and debug hitboxes.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public Quaternionf cameraOrientation() {
        return this.cameraOrientation;
    }

    public void overrideCameraOrientation(Quaternionf cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public boolean shouldRenderShadow() {
        return this.shouldRenderShadow;
    }

    public double distanceToSqr(Entity entity) {
        return this.distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public double distanceToSqr(double x, double y, double z) {
        // With no camera this stub gives 0, while the game's reads the camera unchecked and so
        // throws.
        if (this.camera == null) {
            return 0.0D;
        }
        return this.camera.getPosition().distanceToSqr(x, y, z);
    }
}
