/*
 * Registers the permission-gated hyw_instgen command tree, which reports on and switches the
 * instant-generation manager, always using the overworld's manager instance. The stats, enable
 * [bool], disable and toggle subcommands each look up the overworld level and call
 * InstGenManager.get(level). The enable and disable subcommands route through toggleEnabled, while
 * toggle reads isEnabled and writes the inverse itself. State changes are broadcast to other
 * operators and logged; stats replies only to the caller.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import minelio.hundred_years_war.main.generation.InstGenManager;

public class InstGenCommands {
    
    /**
     * Private constructor; the class is only a holder for the static registration entry point.
     */
    private InstGenCommands() {}
    
    /**
     * Must be called with the server's dispatcher during command registration, or the hyw_instgen
     * command does not exist.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("hyw_instgen")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        // The enabled state lives on the overworld's manager whatever dimension
                        // the sender is in, so every subcommand reads and writes the same
                        // instance.
                        ServerLevel level = source.getServer().overworld();
                        if (level == null) {
                            source.sendFailure(Component.literal("§c无法获取主世界实例"));
                            return 0;
                        }
                        
                        InstGenManager manager = InstGenManager.get(level);
                        source.sendSuccess(() -> Component.literal("§6=== 即时生成系统状态 ==="), false);
                        source.sendSuccess(() -> Component.literal(manager.getStats()), false);
                        return 1;
                    })
                )
                .then(Commands.literal("enable")
                    .executes(context -> toggleEnabled(context.getSource(), true))
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(context -> toggleEnabled(context.getSource(), 
                            BoolArgumentType.getBool(context, "enabled")))
                    )
                )
                .then(Commands.literal("disable")
                    .executes(context -> toggleEnabled(context.getSource(), false))
                )
                .then(Commands.literal("toggle")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        ServerLevel level = source.getServer().overworld();
                        if (level == null) {
                            source.sendFailure(Component.literal("§c无法获取主世界实例"));
                            return 0;
                        }
                        
                        InstGenManager manager = InstGenManager.get(level);
                        // Reads the state before flipping it, so enabled becomes disabled and the
                        // reverse; two quick toggles restore the starting state.
                        boolean newState = !manager.isEnabled();
                        // The level is passed along with the new value; toggleEnabled calls
                        // setEnabled the same way.
                        manager.setEnabled(level, newState);
                        
                        String status = newState ? "启用" : "禁用";
                        source.sendSuccess(() -> Component.literal("§6即时生成系统已" + status), true);
                        // Brigadier gets 1 after enabling and 0 after disabling, so a successful
                        // disable reports a zero result.
                        return newState ? 1 : 0;
                    })
                )
        );
    }
    
    /**
     * Shared by enable, enable <bool> and disable: "enable false" behaves the same as disable and
     * returns 0.
     */
    private static int toggleEnabled(CommandSourceStack source, boolean enabled) {
        ServerLevel level = source.getServer().overworld();
        if (level == null) {
            source.sendFailure(Component.literal("§c无法获取主世界实例"));
            return 0;
        }
        
        InstGenManager manager = InstGenManager.get(level);
        manager.setEnabled(level, enabled);
        
        String status = enabled ? "启用" : "禁用";
        // The true flag broadcasts the message to other operators and logs it, unlike the stats
        // replies.
        source.sendSuccess(() -> Component.literal("§6即时生成系统已" + status), true);
        return enabled ? 1 : 0;
    }
}
