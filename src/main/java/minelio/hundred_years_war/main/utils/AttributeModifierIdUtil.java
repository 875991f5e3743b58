package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * 属性修改器 ID 工具类。
 *
 * <p>统一把 UUID 转成模组命名空间下的资源位置。
 */
public final class AttributeModifierIdUtil {

    private AttributeModifierIdUtil() {
    }

    /**
     * 根据 UUID 构造带模组命名空间的资源 ID。
     */
    public static ResourceLocation id(UUID uuid) {
        // The UUID string is lowercase hex with hyphens, so it is a valid resource path; equal
        // UUIDs always give equal IDs.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", uuid.toString());
    }
}
