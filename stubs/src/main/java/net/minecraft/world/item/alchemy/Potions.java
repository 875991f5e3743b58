// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.alchemy.Potions: only what this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public class Potions {
    public static final Holder<Potion> HEALING = register(new Potion("healing"));

    private static Holder<Potion> register(Potion potion) {
        // Unlike Minecraft, the potion is not entered in the potion registry.
        return Holder.direct(potion);
    }
}
