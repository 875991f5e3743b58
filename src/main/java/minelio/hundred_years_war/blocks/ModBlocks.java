/*
 * Registers the mod's blocks, each optionally with a block item under the same id.
 * BASE_STRUCTURE_CORE is registered during class initialization, which completes before
 * initialize's body runs. That way the block already exists when ModBlockEntities.initialize
 * builds the block entity type that references it.
 */
package minelio.hundred_years_war.blocks;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public class ModBlocks {
    // 辅助注册方法
    public static class_2248 register(class_2248 block, String name, boolean shouldRegisterItem) {
        class_2960 id = new class_2960("hundred_years_war", name);
        // When true, a block item with default item settings is registered under the same id
        // before the block itself.
        if (shouldRegisterItem) {
            class_1747 blockItem = new class_1747(block, new class_1792.class_1793());
            class_2378.method_10230(class_7923.field_41178, id, blockItem);
        }
        return class_2378.method_10230(class_7923.field_41175, id, block);
    }

    public static final class_2248 BASE_STRUCTURE_CORE = register(
            new BaseStructureCore(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)),
            "base_structure_core",
            true
    );

    public static void initialize() {
        ModBlockEntities.initialize();
    }
}
