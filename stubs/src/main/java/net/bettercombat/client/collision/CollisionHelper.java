// Stand-in for the Better Combat mod net.bettercombat.client.collision.CollisionHelper: only what this mod calls.
package net.bettercombat.client.collision;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CollisionHelper {
    /** The vector from the origin to the nearest point of the box (zero when the origin is inside). */
    public static Vec3 distanceVector(Vec3 origin, AABB box) {
        double x = Mth.clamp(origin.x, box.minX, box.maxX);
        double y = Mth.clamp(origin.y, box.minY, box.maxY);
        double z = Mth.clamp(origin.z, box.minZ, box.maxZ);
        return new Vec3(x - origin.x, y - origin.y, z - origin.z);
    }

    /** The angle between two vectors, in degrees. */
    public static double angleBetween(Vec3 a, Vec3 b) {
        double lengths = a.length() * b.length();
        if (lengths == 0.0) {
            return 0.0;
        }
        double cos = Mth.clamp(a.dot(b) / lengths, -1.0, 1.0);
        return Math.toDegrees(Math.acos(cos));
    }
}
