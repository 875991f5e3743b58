/*
 * Registers /hyw_path with two level-2 subcommands. group enable sets or flips the static switch
 * on GroupPathingManager. debug group sets or flips the calling player's debug-path display on the
 * manager of that player's level. Leaving out the boolean argument passes null, which means
 * "invert the current value". Both handlers return 1 when the new state is on and 0 when it is
 * off, so 0 here does not by itself mean failure.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;

public class GroupPathCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each literal has an argument-less executes for toggling and a child boolean argument for
        // an explicit value.
        dispatcher.register(Commands.literal("hyw_path")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("group")
                        .then(Commands.literal("enable")
                                .executes(ctx -> setGroupPathingEnabled(ctx, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> setGroupPathingEnabled(ctx, BoolArgumentType.getBool(ctx, "enabled"))))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("group")
                                .executes(ctx -> setDebugGroupPaths(ctx, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> setDebugGroupPaths(ctx, BoolArgumentType.getBool(ctx, "enabled"))))))
        );
    }

    /**
     * The steps run in order: require a player, require the global switch on, then read and write
     * the per-player flag.
     */
    private static int setDebugGroupPaths(CommandContext<CommandSourceStack> context, Boolean forcedEnabled) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        try {
            // Console and command blocks have no player and are turned away here.
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.translatable("command.hundred_years_war.player_only"));
            return 0;
        }

        // The debug flag cannot be changed while group pathing is off globally; this path returns
        // 0 before any manager is fetched.
        if (!GroupPathingManager.isEnabled()) {
            source.sendFailure(Component.translatable("command.hundred_years_war.group_path.debug.manager_disabled"));
            return 0;
        }

        // The manager is obtained per level, and the debug flag is keyed by player, so it only
        // affects this player's view in this level.
        GroupPathingManager manager = GroupPathingManager.get(player.serverLevel());
        boolean next = forcedEnabled != null ? forcedEnabled : !manager.isDebugPathsEnabled(player);
        manager.setDebugPathsEnabled(player, next);

        String msgKey = next
                ? "command.hundred_years_war.group_path.debug.enabled"
                : "command.hundred_years_war.group_path.debug.disabled";
        source.sendSuccess(() -> Component.translatable(msgKey), true);
        // The result is the new state rather than success: switching debug off succeeds yet
        // returns 0.
        return next ? 1 : 0;
    }

    private static int setGroupPathingEnabled(CommandContext<CommandSourceStack> context, Boolean forcedEnabled) {
        CommandSourceStack source = context.getSource();
        // Works from any source, including the console, because the switch is static rather than
        // tied to a player or level.
        boolean next = forcedEnabled != null ? forcedEnabled : !GroupPathingManager.isEnabled();
        GroupPathingManager.setEnabled(next);
        String msgKey = next
                ? "command.hundred_years_war.group_path.manager.enabled"
                : "command.hundred_years_war.group_path.manager.disabled";
        source.sendSuccess(() -> Component.translatable(msgKey), true);
        return next ? 1 : 0;
    }
}
