// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.Pig: only what this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The entity type registry's default; nothing of its own beyond what an animal must answer. */
public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    /**
     * Null here; the game returns a new pig.
     */
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }
}
