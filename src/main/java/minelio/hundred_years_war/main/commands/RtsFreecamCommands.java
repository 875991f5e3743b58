/*
 * Registers an operator-only command tree under "hyw rtsfreecam whitelist" that reads and edits
 * the RTS freecam whitelist kept by RtsFreecamServerConfig. Each handler makes one call into that
 * config. The handlers that change it then run syncAndEnforcePermissions over the online players,
 * which turns freecam off for anyone who has lost access and resends the freecam settings to each
 * client. The command result is a count or a 1/0 changed flag, so command blocks and execute
 * chains can tell whether anything changed. Tab completion merges whitelist entries with online
 * player names, dropping duplicates that differ only in case.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.main.utils.FreecamStateManager;

public final class RtsFreecamCommands {
    /**
     * Whitelist names are added before online names, so when both match ignoring case, the
     * whitelist's spelling wins. For example, entry "steve" and online player "Steve" give the
     * single suggestion "steve".
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_PLAYER_NAMES = (context, builder) -> {
        List<String> suggestions = new ArrayList<>();
        for (String name : RtsFreecamServerConfig.getWhitelistSnapshot()) {
            addSuggestion(suggestions, name);
        }
        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
            addSuggestion(suggestions, player.getGameProfile().getName());
        }
        return SharedSuggestionProvider.suggest(suggestions, builder);
    };

    private RtsFreecamCommands() {
    }

    /**
     * The level-2 permission check sits on the rtsfreecam node, so every subcommand beneath it
     * inherits the check. Bare "whitelist" and "whitelist enabled" both show the status, while
     * "enabled <bool>", "enable" and "disable" all end in setWhitelistEnabled. Player arguments
     * use word(), so a name cannot contain spaces.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw")
                .then(Commands.literal("rtsfreecam")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("whitelist")
                                .executes(RtsFreecamCommands::showStatus)
                                .then(Commands.literal("enabled")
                                        .executes(RtsFreecamCommands::showStatus)
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(context -> setWhitelistEnabled(context, BoolArgumentType.getBool(context, "enabled")))))
                                .then(Commands.literal("enable")
                                        .executes(context -> setWhitelistEnabled(context, true)))
                                .then(Commands.literal("disable")
                                        .executes(context -> setWhitelistEnabled(context, false)))
                                .then(Commands.literal("list")
                                        .executes(RtsFreecamCommands::listWhitelist))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .suggests(SUGGEST_PLAYER_NAMES)
                                                .executes(RtsFreecamCommands::addPlayer)))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .suggests(SUGGEST_PLAYER_NAMES)
                                                .executes(RtsFreecamCommands::removePlayer)))
                                .then(Commands.literal("clear")
                                        .executes(RtsFreecamCommands::clearWhitelist)))));
    }

    private static int showStatus(CommandContext<CommandSourceStack> context) {
        boolean enabled = RtsFreecamServerConfig.isWhitelistEnabled();
        int count = RtsFreecamServerConfig.getWhitelistSnapshot().size();
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist is " + (enabled ? "enabled" : "disabled") + ". Entries: " + count),
                false
        );
        // The result is the entry count, not the enabled flag, so an empty whitelist returns 0
        // whether it is enabled or not.
        return count;
    }

    private static int setWhitelistEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        // changed is false when the whitelist was already in the requested state. Players are
        // still synced in that case, so a redundant command also resends settings to every client.
        boolean changed = RtsFreecamServerConfig.setWhitelistEnabled(enabled);
        syncAndEnforcePermissions(context.getSource());
        // Passing true broadcasts this feedback to other operators, unlike the read-only status
        // and list replies.
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist is now " + (enabled ? "enabled" : "disabled") + "." + (changed ? "" : " No change was needed.")),
                true
        );
        return changed ? 1 : 0;
    }

    private static int listWhitelist(CommandContext<CommandSourceStack> context) {
        // The list is read once, so the size and the joined names in the reply come from the same
        // snapshot.
        List<String> names = RtsFreecamServerConfig.getWhitelistSnapshot();
        if (names.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("HYW RTSfreecam whitelist is empty."), false);
            return 0;
        }
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist (" + names.size() + "): " + String.join(", ", names)),
                false
        );
        return names.size();
    }

    private static int addPlayer(CommandContext<CommandSourceStack> context) {
        // The name is taken exactly as typed and need not belong to an online player. Any matching
        // or case handling is left to the config.
        String playerName = StringArgumentType.getString(context, "player");
        boolean added = RtsFreecamServerConfig.addPlayerName(playerName);
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(added
                        ? "Added " + playerName + " to the HYW RTSfreecam whitelist."
                        : playerName + " is already in the HYW RTSfreecam whitelist."),
                true
        );
        return added ? 1 : 0;
    }

    private static int removePlayer(CommandContext<CommandSourceStack> context) {
        String playerName = StringArgumentType.getString(context, "player");
        // Enforcement also runs after a removal that found nothing, so it costs one pass over all
        // online players either way.
        boolean removed = RtsFreecamServerConfig.removePlayerName(playerName);
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(removed
                        ? "Removed " + playerName + " from the HYW RTSfreecam whitelist."
                        : playerName + " is not in the HYW RTSfreecam whitelist."),
                true
        );
        return removed ? 1 : 0;
    }

    private static int clearWhitelist(CommandContext<CommandSourceStack> context) {
        // cleared reports whether there was anything to remove, so clearing an empty list returns
        // 0.
        boolean cleared = RtsFreecamServerConfig.clearWhitelist();
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(cleared
                        ? "Cleared the HYW RTSfreecam whitelist."
                        : "HYW RTSfreecam whitelist was already empty."),
                true
        );
        return cleared ? 1 : 0;
    }

    /**
     * Only players who are online now are checked. Anyone who joins later is not covered by this
     * pass. Freecam is disabled before the settings sync is sent, so the client gets the new
     * settings after the server has already left freecam.
     */
    private static void syncAndEnforcePermissions(CommandSourceStack source) {
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            boolean allowed = RtsFreecamServerConfig.canUse(player);
            if (!allowed && FreecamStateManager.isPlayerInFreecam(player)) {
                FreecamTogglePacket.disableServerFreecam(player);
                // The true flag shows the translated notice in the action bar rather than in chat.
                player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.restrictedByServer"), true);
            }
            // Every player gets the sync, not only those whose access changed, so clients pick up
            // the new whitelist state even when nothing was forced off.
            ServerPacketHandler.sendFreecamSettingsSync(player);
        }
    }

    private static void addSuggestion(List<String> suggestions, String name) {
        // Null or blank names are never offered as suggestions.
        if (name == null || name.isBlank()) {
            return;
        }
        // Duplicates are found by a case-insensitive linear scan, so "Alex" and "alex" yield a
        // single suggestion.
        for (String suggestion : suggestions) {
            if (suggestion.equalsIgnoreCase(name)) {
                return;
            }
        }
        suggestions.add(name);
    }
}
