/*
 * Holds, per thread, which entity and equipment slot armour is being drawn for and the team tint
 * to apply. Rendering code calls set before the armour pass, reads it back with get or
 * isInArmorRenderContext while drawing, and calls clear afterwards.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * 盔甲渲染上下文
 * 用于在渲染盔甲层时传递当前渲染的实体信息
 */
public class ArmorRenderContext {
    /**
     * Each thread sees only the context it set; one set without a matching clear stays visible to
     * every later read on that thread.
     */
    private static final ThreadLocal<ArmorRenderContext> CONTEXT = new ThreadLocal<>();

    public final LivingEntity entity;
    public final EquipmentSlot slot;
    public final boolean teamColorEnabled;
    public final float red;
    public final float green;
    public final float blue;

    private ArmorRenderContext(LivingEntity entity, EquipmentSlot slot,
                               boolean teamColorEnabled, float red, float green, float blue) {
        this.entity = entity;
        this.slot = slot;
        this.teamColorEnabled = teamColorEnabled;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static void set(LivingEntity entity, EquipmentSlot slot,
                           boolean teamColorEnabled, float red, float green, float blue) {
        CONTEXT.set(new ArmorRenderContext(entity, slot, teamColorEnabled, red, green, blue));
    }

    public static ArmorRenderContext get() {
        return CONTEXT.get();
    }

    /**
     * After remove, get returns null until the next set on this thread.
     */
    public static void clear() {
        CONTEXT.remove();
    }

    /**
     * True only between set and clear on the calling thread.
     */
    public static boolean isInArmorRenderContext() {
        return CONTEXT.get() != null;
    }
}
