/*
 * Holds, per thread, the entity, equipment slot and team-color settings of the armor being
 * rendered, so code reached later in the same render can read them. Callers set it before that
 * code runs and clear it afterwards; with nothing set, get returns null and isInArmorRenderContext
 * returns false.
 */
package minelio.hundred_years_war.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;

@Environment(EnvType.CLIENT)
public class ArmorRenderContext {
    /**
     * ThreadLocal keeps contexts on different threads apart; set replaces any earlier context on
     * the same thread.
     */
    private static final ThreadLocal<ArmorRenderContext> CONTEXT = new ThreadLocal<>();

    public final class_1309 entity;

    public final class_1304 slot;

    public final boolean teamColorEnabled;

    /**
     * Stored as given; nothing here clamps the color components.
     */
    public final float red;
    public final float green;
    public final float blue;

    private ArmorRenderContext(class_1309 entity, class_1304 slot, boolean teamColorEnabled, float red, float green, float blue) {
        this.entity = entity;
        this.slot = slot;
        this.teamColorEnabled = teamColorEnabled;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static void set(class_1309 entity, class_1304 slot, boolean teamColorEnabled, float red, float green, float blue) {
        CONTEXT.set(new ArmorRenderContext(entity, slot, teamColorEnabled, red, green, blue));
    }

    public static ArmorRenderContext get() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    public static boolean isInArmorRenderContext() {
        return CONTEXT.get() != null;
    }
}
