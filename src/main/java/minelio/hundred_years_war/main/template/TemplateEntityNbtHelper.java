/*
 * Strips entity UUID keys from a saved entity tag and, recursively, from every passenger in its
 * Passengers list, so that entities created from the tag get new ids instead of reusing the saved
 * ones.
 */
package minelio.hundred_years_war.main.template;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class TemplateEntityNbtHelper {
    private TemplateEntityNbtHelper() {
    }

    static void removeRuntimeUuids(CompoundTag entityTag) {
        if (entityTag == null) {
            return;
        }

        entityTag.remove("UUID");
        entityTag.remove("UUIDMost");
        entityTag.remove("UUIDLeast");

        // A tag without a Passengers list ends the recursion.
        if (!entityTag.contains("Passengers", Tag.TAG_LIST)) {
            return;
        }

        ListTag passengers = entityTag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < passengers.size(); i++) {
            removeRuntimeUuids(passengers.getCompound(i));
        }
    }
}
