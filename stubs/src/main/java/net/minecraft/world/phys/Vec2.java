// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.Vec2: only what this mod calls.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }

    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }

    public float length() { return (float) Math.sqrt(x * x + y * y); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof Vec2 v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0; }

    @Override
    public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }
}
