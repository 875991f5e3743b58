/*
 * Holds the client's view of the creative-mode summon options in static fields: summon
 * friendliness, control of all units, and the scroll summon config. Server syncs overwrite them
 * through applySync. The local setters keep summonFriendly and the config's owner UUID in step
 * with each other. The config is created lazily for the local player the first time it is needed.
 */
package minelio.hundred_years_war.client.utils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.ConquerorsStaffItem;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * 客户端创造模式状态。
 */
public final class ClientCreativeModeSettings {

    /**
     * Both flags are true until the first sync or setter call changes them.
     */
    private static boolean summonFriendly = true;
    private static boolean controlAllUnits = true;
    private static ScrollSummonConfig scrollSummonConfig;

    private ClientCreativeModeSettings() {
    }

    public static boolean isSummonFriendly() {
        return summonFriendly;
    }

    public static void setSummonFriendly(boolean value) {
        summonFriendly = value;
        // Friendly means owned by the local player, and unfriendly clears the owner. This also
        // creates the default config if none exists yet.
        getScrollSummonConfig().setOwnerUUID(value ? getLocalPlayerUUID() : null);
    }

    public static boolean canControlAllUnits() {
        return controlAllUnits;
    }

    public static void setControlAllUnits(boolean value) {
        controlAllUnits = value;
    }

    /**
     * Leaves the scroll config untouched; the three-argument form replaces it as well.
     */
    public static void applySync(boolean summonFriendlyValue, boolean controlAllValue) {
        summonFriendly = summonFriendlyValue;
        controlAllUnits = controlAllValue;
    }

    public static void applySync(
            boolean summonFriendlyValue,
            boolean controlAllValue,
            ScrollSummonConfig config
    ) {
        summonFriendly = summonFriendlyValue;
        controlAllUnits = controlAllValue;
        // Stores config.copy() rather than the caller's object. Null resets the field, so the next
        // getScrollSummonConfig builds a default.
        scrollSummonConfig = config == null ? null : config.copy();
    }

    public static ScrollSummonConfig getScrollSummonConfig() {
        if (scrollSummonConfig == null) {
            // If no local player exists yet, the default is built with a null UUID and stays
            // cached until replaced.
            scrollSummonConfig = ScrollSummonConfig.defaultFor(getLocalPlayerUUID());
        }
        return scrollSummonConfig;
    }

    public static void setScrollSummonConfig(ScrollSummonConfig config) {
        scrollSummonConfig = config == null ? ScrollSummonConfig.defaultFor(getLocalPlayerUUID()) : config.copy();
        UUID ownerUUID = scrollSummonConfig.getOwnerUUID();
        UUID playerUUID = getLocalPlayerUUID();
        // Friendliness is derived from the new config: it is true only when the owner equals the
        // local player, so a null owner or an absent player gives false.
        summonFriendly = ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    public static boolean hasCustomScrollSummonOwner() {
        UUID ownerUUID = getScrollSummonConfig().getOwnerUUID();
        UUID playerUUID = getLocalPlayerUUID();
        // False when either UUID is null, so an ownerless config does not count as custom.
        return ownerUUID != null && playerUUID != null && !ownerUUID.equals(playerUUID);
    }

    public static boolean shouldShowSummonIndicator() {
        Minecraft mc = Minecraft.getInstance();
        // Shown only to creative players holding a scroll or a ConquerorsStaffItem in either hand.
        if (mc.player == null || !mc.player.isCreative()) {
            return false;
        }

        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        return isSummonItem(main) || isSummonItem(off);
    }

    private static boolean isSummonItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return stack.getItem() instanceof BaseScrollItem
                || stack.getItem() instanceof ConquerorsStaffItem;
    }

    private static UUID getLocalPlayerUUID() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getUUID();
    }
}
