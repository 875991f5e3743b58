// Stand-in for Minecraft 1.21.1 net.minecraft.commands.Commands: only what this mod calls.
package net.minecraft.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * The server's command dispatcher and the builders commands are written with. A command line is
 * run for a source; its errors go back to that source as failures.
 */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** An empty dispatcher. */
    public Commands() {
    }

    /** The server's dispatcher with the game's own commands: of those, only tp, with plain numbers. */
    public Commands(CommandSelection selection) {
        dispatcher.register(literal("tp").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("targets", EntityArgument.entities())
                        .then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg())
                                .then(argument("z", DoubleArgumentType.doubleArg()).executes(context -> teleport(context, false))
                                        .then(argument("yRot", FloatArgumentType.floatArg()).then(argument("xRot", FloatArgumentType.floatArg())
                                                .executes(context -> teleport(context, true)))))))));
    }

    /** Places each target at x y z, turned to yRot xRot when given, and tells the source. */
    private static int teleport(CommandContext<CommandSourceStack> context, boolean turn) throws CommandSyntaxException {
        Collection<? extends Entity> targets = EntityArgument.getEntities(context, "targets");
        double x = DoubleArgumentType.getDouble(context, "x"), y = DoubleArgumentType.getDouble(context, "y"), z = DoubleArgumentType.getDouble(context, "z");
        for (Entity target : targets) {
            float yRot = turn ? FloatArgumentType.getFloat(context, "yRot") : target.getYRot();
            target.moveTo(x, y, z, yRot, turn ? FloatArgumentType.getFloat(context, "xRot") : target.getXRot());
            target.setYHeadRot(yRot);
        }
        Object name = targets.size() == 1 ? targets.iterator().next().getDisplayName() : targets.size();
        context.getSource().sendSuccess(() -> Component.translatable("commands.teleport.success.location."
                + (targets.size() == 1 ? "single" : "multiple"), name, x, y, z), true);
        return targets.size();
    }

    /** Which server the commands are for: the start's is single player's. */
    public enum CommandSelection {
        INTEGRATED
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line, with or without its leading '/'. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    /** Runs parsed input; a syntax error or a command's exception is sent to the source as a failure. */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Only the message is sent; Minecraft also sends the input near the error cursor.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // Minecraft puts the exception's message in hover text instead.
            source.sendFailure(Component.translatable("command.failed").append(": " + e));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static java.util.function.Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }
}
