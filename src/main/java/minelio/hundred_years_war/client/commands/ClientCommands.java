/*
 * Registers the client-side hyw_client command tree and runs its three groups of subcommands:
 * spoiler protection, hidden chunks and the debug renderer, each with status, on, off and toggle.
 * Each handler reads or changes state held in ClientModConfig, HiddenChunkClientState or
 * HiddenChunkDebugRenderer. It then sends a translated feedback message whose state word comes
 * from translatedState. A hidden chunk or debug renderer change is followed by refreshRenderer so
 * that chunks already drawn are rebuilt, while a spoiler change refreshes the creative tabs
 * instead. Every handler returns 1 as the Brigadier success count.
 */
package minelio.hundred_years_war.client.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.HiddenChunkDebugRenderer;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;

public final class ClientCommands {
    private ClientCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the hidden_chunks branch has a requires check, so its subcommands are offered and
        // run only for a source with permission level 2. The spoiler_protection and debug_render
        // branches are open to any source.
        dispatcher.register(Commands.literal("hyw_client")
                .then(Commands.literal("spoiler_protection")
                        .then(Commands.literal("status")
                                .executes(context -> sendSpoilerProtectionStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setSpoilerProtection(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setSpoilerProtection(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggleSpoilerProtection(context.getSource()))))
                .then(Commands.literal("hidden_chunks")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status")
                                .executes(context -> sendStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setEnabled(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setEnabled(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggle(context.getSource()))))
                .then(Commands.literal("debug_render")
                        .then(Commands.literal("status")
                                .executes(context -> sendDebugRenderStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setDebugRender(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setDebugRender(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggleDebugRender(context.getSource())))));
    }

    private static int sendSpoilerProtectionStatus(CommandSourceStack source) {
        // The false argument keeps the feedback from being broadcast to other operators, so only
        // the issuing source sees it.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.spoiler.status",
                translatedState(ClientModConfig.isSpoilerProtectionEnabled())
        ), false);

        return 1;
    }

    private static int setSpoilerProtection(CommandSourceStack source, boolean enabled) {
        // The setter also writes the config file to disk. The creative tabs are refreshed only
        // after the new flag has been stored.
        ClientModConfig.setSpoilerProtectionEnabled(enabled);
        ClientSpoilerUnlocks.refreshCreativeTabs();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.spoiler.saved",
                translatedState(enabled)
        ), false);

        return 1;
    }

    private static int toggleSpoilerProtection(CommandSourceStack source) {
        // The new value is the inverse of the stored flag. It then follows the same save, refresh
        // and message path as the on and off subcommands.
        boolean enabled = !ClientModConfig.isSpoilerProtectionEnabled();
        return setSpoilerProtection(source, enabled);
    }

    private static int sendStatus(CommandSourceStack source) {
        Minecraft minecraft = Minecraft.getInstance();
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        // With no world loaded the count falls back to 0. Otherwise it counts only the hidden
        // chunks of the current level's dimension.
        int hiddenChunkCount = minecraft.level == null ? 0 : state.getHiddenChunkCount(minecraft.level.dimension());

        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.status",
                translatedState(state.isEnabled()),
                translatedState(HiddenChunkDebugRenderer.isEnabled()),
                hiddenChunkCount
        ), false);

        return 1;
    }

    private static int setEnabled(CommandSourceStack source, boolean enabled) {
        HiddenChunkClientState.getInstance().setEnabled(enabled);
        // Rebuilding the chunk renders makes the new setting apply to chunks that are already
        // drawn.
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.set",
                translatedState(enabled)
        ), false);

        return 1;
    }

    private static int toggle(CommandSourceStack source) {
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        state.setEnabled(!state.isEnabled());
        refreshRenderer();
        // The message reads isEnabled again after the write, so it reports the state actually held
        // rather than a value computed locally.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.set",
                translatedState(state.isEnabled())
        ), false);

        return 1;
    }

    private static int sendDebugRenderStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.status",
                translatedState(HiddenChunkDebugRenderer.isEnabled())
        ), false);

        return 1;
    }

    private static int setDebugRender(CommandSourceStack source, boolean enabled) {
        HiddenChunkDebugRenderer.setEnabled(enabled);
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.set",
                translatedState(enabled)
        ), false);

        return 1;
    }

    private static int toggleDebugRender(CommandSourceStack source) {
        // toggle flips the renderer flag and returns a boolean, which is reported as the new
        // state.
        boolean enabled = HiddenChunkDebugRenderer.toggle();
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.set",
                translatedState(enabled)
        ), false);

        return 1;
    }

    /**
     * Maps a flag to the translatable enabled or disabled word that every status and set message
     * uses as an argument.
     */
    private static Component translatedState(boolean enabled) {
        return Component.translatable(enabled
                ? "command.hundred_years_war.client.state.enabled"
                : "command.hundred_years_war.client.state.disabled");
    }

    private static void refreshRenderer() {
        Minecraft minecraft = Minecraft.getInstance();

        // The null check skips the rebuild when no level renderer exists yet. Otherwise allChanged
        // marks every chunk for re-rendering.
        if (minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }
}
