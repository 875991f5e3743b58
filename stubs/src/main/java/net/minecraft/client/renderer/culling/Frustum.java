// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.culling.Frustum: only what this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * The view frustum from a projection and a model-view matrix, tested with JOML.
 */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        this.intersection.set(new Matrix4f(projection).mul(frustum), false);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB aabb) {
        return this.cubeInFrustum(aabb.minX, aabb.minY, aabb.minZ, aabb.maxX, aabb.maxY, aabb.maxZ);
    }

    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        float x0 = (float) (minX - this.camX);
        float y0 = (float) (minY - this.camY);
        float z0 = (float) (minZ - this.camZ);
        float x1 = (float) (maxX - this.camX);
        float y1 = (float) (maxY - this.camY);
        float z1 = (float) (maxZ - this.camZ);
        return this.intersection.testAab(x0, y0, z0, x1, y1, z1);
    }
}
