// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.EntityAttachments: only what this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static EntityAttachments createDefault(float width, float height) {
        Map<EntityAttachment, List<Vec3>> map = new EnumMap<>(EntityAttachment.class);
        map.put(EntityAttachment.PASSENGER, List.of(new Vec3(0.0D, height, 0.0D)));
        map.put(EntityAttachment.VEHICLE, List.of(Vec3.ZERO));
        map.put(EntityAttachment.NAME_TAG, List.of(new Vec3(0.0D, height, 0.0D)));
        map.put(EntityAttachment.WARDEN_CHEST, List.of(new Vec3(0.0D, height / 2.0F, 0.0D)));
        return new EntityAttachments(map);
    }

    private static Vec3 rotate(Vec3 point, float yRot) {
        double radians = -yRot * (Math.PI / 180.0D);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(point.x * cos + point.z * sin, point.y, point.z * cos - point.x * sin);
    }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = this.attachments.get(attachment);
        if (index < 0 || index >= points.size()) {
            // Vanilla throws IllegalStateException here with the same message, but this stub
            // throws IndexOutOfBoundsException, so a catch written for one misses the other.
            throw new IndexOutOfBoundsException("Had no attachment point of type: " + attachment + " for index: " + index);
        }
        return rotate(points.get(index), yRot);
    }

    public Vec3 getClamped(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = this.attachments.get(attachment);
        if (points.isEmpty()) {
            throw new IllegalStateException("Had no attachment points of type: " + attachment);
        }
        return rotate(points.get(Math.max(0, Math.min(index, points.size() - 1))), yRot);
    }

    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = this.attachments.get(attachment);
        return index >= 0 && index < points.size() ? rotate(points.get(index), yRot) : null;
    }
}
