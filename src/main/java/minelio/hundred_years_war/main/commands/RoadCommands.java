/*
 * Registers the level-2 command /hyw_road debug nodes [enabled], which sets or, without the
 * argument, flips the calling player's node-debug flag on the RoadNetworkManager of that player's
 * level and then broadcasts the new state. The command returns 1 when the flag ends up on and 0
 * when it ends up off.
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

import minelio.hundred_years_war.main.road.RoadNetworkManager;

public class RoadCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The argument-less branch passes null, which setDebugNodes treats as a request to toggle.
        dispatcher.register(Commands.literal("hyw_road")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("debug")
                        .then(Commands.literal("nodes")
                                .executes(ctx -> setDebugNodes(ctx, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> setDebugNodes(ctx, BoolArgumentType.getBool(ctx, "enabled"))))))
        );
    }

    private static int setDebugNodes(CommandContext<CommandSourceStack> context, Boolean forcedEnabled) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        try {
            // Only a player has a level and a per-player flag, so other sources are rejected with
            // 0.
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.translatable("command.hundred_years_war.player_only"));
            return 0;
        }

        // The manager is looked up per level, so the flag applies only to the level the player is
        // in now.
        RoadNetworkManager manager = RoadNetworkManager.get(player.serverLevel());
        boolean next = forcedEnabled != null ? forcedEnabled : !manager.isDebugNodesEnabled(player);
        manager.setDebugNodesEnabled(player, next);

        String msgKey = next
                ? "command.hundred_years_war.road.debug_nodes.enabled"
                : "command.hundred_years_war.road.debug_nodes.disabled";
        // The true flag also broadcasts the change to other operators.
        source.sendSuccess(() -> Component.translatable(msgKey), true);
        // A result of 0 here means the flag was switched off, not that the command failed.
        return next ? 1 : 0;
    }
}
