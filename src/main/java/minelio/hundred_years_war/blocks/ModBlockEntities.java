/*
 * Holds and registers the block entity type for the structure core block under
 * hundred_years_war:base_structure_core. BASE_STRUCTURE_CORE stays null until initialize runs, and
 * BaseStructureCoreBlockEntity's constructor reads it, so no such entity may be built earlier.
 * ModBlocks.initialize is what calls initialize.
 */
package minelio.hundred_years_war.blocks;

import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ModBlockEntities {
    public static class_2591<BaseStructureCoreBlockEntity> BASE_STRUCTURE_CORE;

    public static void initialize() {
        BASE_STRUCTURE_CORE = register("base_structure_core",
                class_2591.class_2592.method_20528(BaseStructureCoreBlockEntity::new, ModBlocks.BASE_STRUCTURE_CORE)
                        .method_11034(null)
        );
    }

    private static <T extends class_2586> class_2591<T> register(String id, class_2591<T> type) {
        return class_2378.method_10230(class_7923.field_41181, new class_2960("hundred_years_war", id), type);
    }
}
