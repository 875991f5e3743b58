/*
 * Registers /hyw_ai disabled with true, false and toggle branches. Each branch writes the disabled
 * state held for the server through BaseCombatAiControl, then reports the resulting state with a
 * translated message.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;

public final class AiCommands {
    private AiCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so every branch beneath it needs level 2.
        dispatcher.register(Commands.literal("hyw_ai")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("disabled")
                        .then(Commands.literal("true").executes(ctx -> setDisabled(ctx, true)))
                        .then(Commands.literal("false").executes(ctx -> setDisabled(ctx, false)))
                        .then(Commands.literal("toggle").executes(AiCommands::toggle))
                )
        );
    }

    private static int setDisabled(CommandContext<CommandSourceStack> ctx, boolean disabled) {
        MinecraftServer server = ctx.getSource().getServer();
        BaseCombatAiControl.setDisabled(server, disabled);
        sendFeedback(ctx.getSource(), disabled);
        // Always returns 1; the command result does not encode which state was set.
        return 1;
    }

    private static int toggle(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        // toggle returns the new value, so the feedback shows the state actually stored rather
        // than a guess from the old one.
        boolean disabled = BaseCombatAiControl.toggle(server);
        sendFeedback(ctx.getSource(), disabled);
        return 1;
    }

    private static void sendFeedback(CommandSourceStack source, boolean disabled) {
        String msgKey = disabled
                ? "command.hundred_years_war.ai.disabled"
                : "command.hundred_years_war.ai.enabled";
        // The true flag broadcasts the feedback to other operators as well as to the sender.
        source.sendSuccess(() -> Component.translatable(msgKey), true);
    }
}
