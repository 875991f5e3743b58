// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.Mirror: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Rotation getRotation(Direction d) {
        boolean flips = this == LEFT_RIGHT ? d.getAxis() == Direction.Axis.Z : this == FRONT_BACK && d.getAxis() == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    public int mirror(int value, int count) {
        int half = count / 2;
        int v = value > half ? value - count : value;
        return switch (this) {
            case FRONT_BACK -> (count - v) % count;
            case LEFT_RIGHT -> (half - v + count) % count;
            default -> value;
        };
    }
}
