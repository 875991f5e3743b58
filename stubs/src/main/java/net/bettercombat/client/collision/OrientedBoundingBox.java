// Stand-in for the Better Combat mod net.bettercombat.client.collision.OrientedBoundingBox: only what this mod calls.
package net.bettercombat.client.collision;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A box of the given size centred on a point, turned by pitch and yaw (degrees, the game's
 * convention: yaw 0 faces +Z). axisZ points forward, axisX sideways, axisY up.
 */
public class OrientedBoundingBox {
    public Vec3 center;
    public Vec3 extent;
    public Vec3 axisX;
    public Vec3 axisY;
    public Vec3 axisZ;
    public Vec3[] vertices = new Vec3[0];

    public OrientedBoundingBox(Vec3 center, Vec3 size, float pitch, float yaw) {
        this(center, size.scale(0.5), Vec3.directionFromRotation(0.0F, yaw + 90.0F).normalize(),
                Vec3.directionFromRotation(pitch, yaw).normalize());
    }

    private OrientedBoundingBox(Vec3 center, Vec3 extent, Vec3 axisX, Vec3 axisZ) {
        this.center = center;
        this.extent = extent;
        this.axisX = axisX;
        this.axisZ = axisZ;
        this.axisY = axisZ.cross(axisX).normalize();
    }

    public OrientedBoundingBox offsetAlongAxisZ(double offset) {
        return new OrientedBoundingBox(center.add(axisZ.scale(offset)), extent, axisX, axisZ);
    }

    public void updateVertex() {
        vertices = new Vec3[8];
        int i = 0;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    vertices[i++] = center.add(axisX.scale(sx * extent.x))
                            .add(axisY.scale(sy * extent.y))
                            .add(axisZ.scale(sz * extent.z));
                }
            }
        }
    }

    public boolean contains(Vec3 point) {
        Vec3 d = point.subtract(center);
        return Math.abs(d.dot(axisX)) <= extent.x
                && Math.abs(d.dot(axisY)) <= extent.y
                && Math.abs(d.dot(axisZ)) <= extent.z;
    }

    /** Separating-axis test against an axis-aligned box. */
    public boolean intersects(AABB box) {
        Vec3 boxCenter = new Vec3((box.minX + box.maxX) / 2.0, (box.minY + box.maxY) / 2.0, (box.minZ + box.maxZ) / 2.0);
        Vec3 boxHalf = new Vec3((box.maxX - box.minX) / 2.0, (box.maxY - box.minY) / 2.0, (box.maxZ - box.minZ) / 2.0);
        Vec3[] worldAxes = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
        Vec3[] ownAxes = {axisX, axisY, axisZ};
        Vec3 between = center.subtract(boxCenter);
        for (Vec3 axis : worldAxes) {
            if (separates(axis, between, boxHalf)) {
                return false;
            }
        }
        for (Vec3 axis : ownAxes) {
            if (separates(axis, between, boxHalf)) {
                return false;
            }
        }
        for (Vec3 a : worldAxes) {
            for (Vec3 b : ownAxes) {
                Vec3 axis = a.cross(b);
                if (axis.lengthSqr() > 1.0E-9 && separates(axis, between, boxHalf)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean separates(Vec3 axis, Vec3 between, Vec3 boxHalf) {
        double boxRadius = boxHalf.x * Math.abs(axis.x) + boxHalf.y * Math.abs(axis.y) + boxHalf.z * Math.abs(axis.z);
        double ownRadius = extent.x * Math.abs(axis.dot(axisX))
                + extent.y * Math.abs(axis.dot(axisY))
                + extent.z * Math.abs(axis.dot(axisZ));
        return Math.abs(between.dot(axis)) > boxRadius + ownRadius;
    }
}
