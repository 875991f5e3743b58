/*
 * Settings live in a concurrent map keyed by player UUID. An entry is created on first access, by
 * queries as well as setters, and stays until remove drops it. The friendly, custom-owner and
 * control-all queries answer false for any player who is not a creative ServerPlayer, whatever is
 * stored; the scroll config getter and setter are not gated. summonFriendly and the scroll
 * config's owner are kept in step from both sides: setting the faction rewrites the owner, and
 * setting a config derives the faction from its owner.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 管理创造玩家的召唤阵营和范围召唤法术配置，每位玩家独立维护。
 *
 * <p>设置召唤阵营时会同步范围召唤法术的归属：友方即设为该玩家，否则清除。
 */
public final class CreativeModeSettings {
    private static final Map<UUID, Settings> SETTINGS = new ConcurrentHashMap<>();

    private CreativeModeSettings() {
    }

    public static final class Settings {
        /** true = 添加到统率阵营，false = 添加到敌方阵营。 */
        private boolean summonFriendly = true;
        /** true = 可以选中并控制所有单位。 */
        private boolean controlAllUnits = true;
        private ScrollSummonConfig scrollSummonConfig;

        public boolean isSummonFriendly() {
            return summonFriendly;
        }

        public void setSummonFriendly(boolean summonFriendly) {
            this.summonFriendly = summonFriendly;
        }

        public boolean isControlAllUnits() {
            return controlAllUnits;
        }

        public void setControlAllUnits(boolean controlAllUnits) {
            this.controlAllUnits = controlAllUnits;
        }

        /**
         * Created lazily as the default for the given UUID; later calls return the same instance,
         * so changes made to it persist.
         */
        public ScrollSummonConfig getScrollSummonConfig(UUID playerUUID) {
            if (this.scrollSummonConfig == null) {
                this.scrollSummonConfig = ScrollSummonConfig.defaultFor(playerUUID);
            }
            return this.scrollSummonConfig;
        }

        /**
         * A null config resets to the default. The faction flag then follows the owner: if this
         * player is the owner the result is friendly, and any other owner or no owner gives
         * hostile.
         */
        public void setScrollSummonConfig(ScrollSummonConfig scrollSummonConfig, UUID playerUUID) {
            this.scrollSummonConfig = scrollSummonConfig == null
                ? ScrollSummonConfig.defaultFor(playerUUID)
                : scrollSummonConfig.copy();
            UUID ownerUUID = this.scrollSummonConfig.getOwnerUUID();
            this.summonFriendly = ownerUUID != null && ownerUUID.equals(playerUUID);
        }
    }

    private static Settings getSettings(UUID playerId) {
        return SETTINGS.computeIfAbsent(playerId, id -> new Settings());
    }

    public static Settings getSettings(Player player) {
        return getSettings(player.getUUID());
    }

    /** 同时将范围法术的归属与召唤阵营对齐。 */
    public static void setSummonFriendly(Player player, boolean friendly) {
        Settings settings = getSettings(player);
        settings.setSummonFriendly(friendly);
        // Friendly sets the scroll owner to the player and hostile clears it, so
        // hasCustomScrollSummonOwner is false after either call.
        settings.getScrollSummonConfig(player.getUUID()).setOwnerUUID(friendly ? player.getUUID() : null);
    }

    /** 允许后可以选中并控制任意阵营的单位。 */
    public static void setControlAllUnits(Player player, boolean allow) {
        getSettings(player).setControlAllUnits(allow);
    }

    /** true = 统率/友方，false = 敌对。 */
    public static boolean isSummonFriendly(Player player) {
        // Non-creative or client-side players always read as hostile, even if friendly is stored.
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return false;
        }
        return getSettings(player).isSummonFriendly();
    }

    public static ScrollSummonConfig getScrollSummonConfig(Player player) {
        return getSettings(player).getScrollSummonConfig(player.getUUID());
    }

    public static void setScrollSummonConfig(Player player, ScrollSummonConfig config) {
        getSettings(player).setScrollSummonConfig(config, player.getUUID());
    }

    /**
     * True only when the scroll config names an owner other than this player, for example after
     * setScrollSummonConfig with another UUID; a null owner counts as hostile, not custom.
     */
    public static boolean hasCustomScrollSummonOwner(Player player) {
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return false;
        }
        UUID ownerUUID = getScrollSummonConfig(player).getOwnerUUID();
        return ownerUUID != null && !ownerUUID.equals(player.getUUID());
    }

    public static boolean canControlAllUnits(Player player) {
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return false;
        }
        return getSettings(player).isControlAllUnits();
    }

    /**
     * Drops the player's entry; the next access recreates the defaults (friendly, control all,
     * default scroll config).
     */
    public static void remove(Player player) {
        SETTINGS.remove(player.getUUID());
    }

    public static void sendSummonFeedback(Player player) {
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return;
        }
        boolean custom = hasCustomScrollSummonOwner(player);
        boolean friendly = isSummonFriendly(player);
        // A custom owner takes precedence over the friendly flag: custom is shown in yellow,
        // friendly in green and hostile in red.
        Component alignment = Component.translatable(custom
                ? "hud.hundred_years_war.creative_summon_relation.custom"
                : friendly
                    ? "hud.hundred_years_war.creative_summon_relation.friendly"
                    : "hud.hundred_years_war.creative_summon_relation.hostile")
            .withStyle(custom ? ChatFormatting.YELLOW : friendly ? ChatFormatting.GREEN : ChatFormatting.RED);
        Component message = Component.translatable(
            "message.hundred_years_war.creative_summon_state",
            alignment
        );
        // Passing true shows the message in the action bar instead of chat.
        player.displayClientMessage(message, true);
    }
}
