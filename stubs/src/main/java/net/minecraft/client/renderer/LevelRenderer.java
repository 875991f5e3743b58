// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.LevelRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

/**
 * The line-box helpers write the box's twelve edges to the consumer they are given; sections
 * marked dirty are remembered, nothing is rebuilt.
 */
public class LevelRenderer {
    private final java.util.Set<Long> dirtySections = new java.util.HashSet<>();
    private boolean needsFullUpdate;

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        this.dirtySections.add(((long) sectionX & 0x3FFFFFL) << 42 | ((long) sectionY & 0xFFFFFL) | ((long) sectionZ & 0x3FFFFFL) << 20);
    }

    public boolean needsUpdate() {
        return this.needsFullUpdate || !this.dirtySections.isEmpty();
    }

    public void allChanged() {
        this.needsFullUpdate = true;
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green,
                                     float blue, float alpha) {
        renderLineBox(poseStack, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha,
                red, green, blue);
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        renderLineBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, red, green, blue);
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha,
                                     float red2, float green2, float blue2) {
        PoseStack.Pose pose = poseStack.last();
        float x0 = (float) minX;
        float y0 = (float) minY;
        float z0 = (float) minZ;
        float x1 = (float) maxX;
        float y1 = (float) maxY;
        float z1 = (float) maxZ;
        line(consumer, pose, x0, y0, z0, x1, y0, z0, red, green2, blue2, alpha, 1.0F, 0.0F, 0.0F);
        line(consumer, pose, x0, y0, z0, x0, y1, z0, red2, green, blue2, alpha, 0.0F, 1.0F, 0.0F);
        line(consumer, pose, x0, y0, z0, x0, y0, z1, red2, green2, blue, alpha, 0.0F, 0.0F, 1.0F);
        line(consumer, pose, x1, y0, z0, x1, y1, z0, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        line(consumer, pose, x1, y1, z0, x0, y1, z0, red, green, blue, alpha, -1.0F, 0.0F, 0.0F);
        line(consumer, pose, x0, y1, z0, x0, y1, z1, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        line(consumer, pose, x0, y1, z1, x0, y0, z1, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
        line(consumer, pose, x0, y0, z1, x1, y0, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        line(consumer, pose, x1, y0, z1, x1, y0, z0, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        line(consumer, pose, x0, y1, z1, x1, y1, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        line(consumer, pose, x1, y0, z1, x1, y1, z1, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        line(consumer, pose, x1, y1, z0, x1, y1, z1, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
    }

    private static void line(VertexConsumer consumer, PoseStack.Pose pose, float fromX, float fromY, float fromZ,
                             float toX, float toY, float toZ, float red, float green, float blue, float alpha,
                             float normalX, float normalY, float normalZ) {
        consumer.addVertex(pose, fromX, fromY, fromZ).setColor(red, green, blue, alpha).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, toX, toY, toZ).setColor(red, green, blue, alpha).setNormal(pose, normalX, normalY, normalZ);
    }
}
