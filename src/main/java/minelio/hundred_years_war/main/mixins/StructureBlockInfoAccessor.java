/*
 * Exposes the pos and state fields of StructureTemplate.StructureBlockInfo through Mixin-generated
 * getters; callers cast an info object to this interface to read them.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.StructureBlockInfo.class)
public interface StructureBlockInfoAccessor {
    @Accessor("pos")
    BlockPos getPos();

    @Accessor("state")
    BlockState getState();
}
