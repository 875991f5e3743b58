// Stand-in for NeoForge 21.1 net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what this mod calls.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** NeoForge's additions to MenuType. */
public interface IMenuTypeExtension<T> {
    /** A menu type whose client side is made from the extra data the server sends when opening it. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        // Empty flags here; NeoForge uses defaults.
        return new MenuType<>(factory, FeatureFlagSet.of());
    }
}
