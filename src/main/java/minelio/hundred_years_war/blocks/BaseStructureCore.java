package minelio.hundred_years_war.blocks;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

/**
 * A block that carries a BaseStructureCoreBlockEntity holding the placement data of one structure
 * build.
 */
public class BaseStructureCore extends class_2248 implements class_2343 {
    public BaseStructureCore(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new BaseStructureCoreBlockEntity(pos, state);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // The check skips the case where only the state changes but the block stays the same, so
        // the block entity and its data survive property updates.
        if (!state.method_27852(newState.method_26204())) {
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity instanceof BaseStructureCoreBlockEntity baseBlockEntity) {
            }
            // The super call is only reached on a real block change, which is what removes the
            // block entity.
            super.method_9536(state, world, pos, newState, moved);
        }
    }
}
