/*
 * Writes and reads item stacks as NBT in a FriendlyByteBuf, using whichever registry lookup fits
 * the current thread. Server-thread calls use the server registries. Other calls first try a
 * supplier the client registers, then the server's registries, and finally a lookup built only
 * from the built-in registries.
 */
package minelio.hundred_years_war.main.network;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.ServerManager;

public final class LegacyItemStackBuffer {
    /**
     * This last-resort lookup holds only built-in registries, so items that depend on data-driven
     * registry entries may not parse with it.
     */
    private static final HolderLookup.Provider FALLBACK_REGISTRY_ACCESS =
            RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    /**
     * The field is volatile, so a supplier set on one thread is seen by network threads reading
     * it.
     */
    private static volatile Supplier<HolderLookup.Provider> clientRegistryAccessSupplier;

    private LegacyItemStackBuffer() {
    }

    public static void writeItem(FriendlyByteBuf buf, ItemStack stack) {
        buf.writeNbt(stack.saveOptional(registryAccess()));
    }

    public static ItemStack readItem(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A missing tag decodes to the empty stack instead of null.
        return tag != null ? ItemStack.parseOptional(registryAccess(), tag) : ItemStack.EMPTY;
    }

    public static void setClientRegistryAccessSupplier(Supplier<HolderLookup.Provider> supplier) {
        clientRegistryAccessSupplier = supplier;
    }

    public static HolderLookup.Provider registryAccess() {
        MinecraftServer server = ServerManager.getServer();
        // Off the server thread, such as on the client's network thread, the client lookup takes
        // precedence even when a server is running.
        if (server != null && server.isSameThread()) {
            return server.registryAccess();
        }

        HolderLookup.Provider clientRegistryAccess = getClientRegistryAccess();
        if (clientRegistryAccess != null) {
            return clientRegistryAccess;
        }

        if (server != null) {
            return server.registryAccess();
        }
        return FALLBACK_REGISTRY_ACCESS;
    }

    private static HolderLookup.Provider getClientRegistryAccess() {
        Supplier<HolderLookup.Provider> supplier = clientRegistryAccessSupplier;
        if (supplier == null) {
            return null;
        }
        try {
            return supplier.get();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
