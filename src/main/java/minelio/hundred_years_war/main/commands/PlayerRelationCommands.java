/*
 * Registers /hyw relation with set, get and list subcommands so that the calling player can
 * record, inspect and list relations toward other players in RelationSystem. Relations are
 * directed from the caller's UUID to a target UUID. get reports both directions and whether they
 * are mutual, and the list commands turn UUIDs into names through the server's profile cache,
 * falling back to the raw UUID. Type words are matched case-insensitively against RelationType
 * constant names, with lowercase names offered as suggestions. Every handler catches its
 * exceptions, sends a translated failure and returns 0.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

public class PlayerRelationCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root has no requires, so any source may start these commands, but each handler needs
        // a player and fails otherwise.
        dispatcher.register(Commands.literal("hyw")
                .then(Commands.literal("relation")
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    // Suggestions are the lowercase enum names; the
                                                    // handlers upper-case the input, so each suggestion
                                                    // maps back to its constant.
                                                    for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                        builder.suggest(type.name().toLowerCase());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> setRelation(ctx, StringArgumentType.getString(ctx, "type"))))))
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(PlayerRelationCommands::getRelation)))
                        .then(Commands.literal("list")
                                .executes(PlayerRelationCommands::listAllRelations)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                builder.suggest(type.name().toLowerCase());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> listRelationsByType(ctx, StringArgumentType.getString(ctx, "type")))))
                )
        );
    }

    /**
     * Sets the caller-to-target relation for every resolved profile and reports each change
     * privately to the caller.
     */
    private static int setRelation(CommandContext<CommandSourceStack> context, String relationTypeStr) {
        try {
            // A non-player source throws CommandSyntaxException here; the generic catch reports it
            // with its message.
            ServerPlayer player = context.getSource().getPlayerOrException();
            // A profile argument can resolve to several profiles, for example through a selector,
            // and each one is handled on its own.
            Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "player");
            // valueOf on the upper-cased word throws IllegalArgumentException when no constant
            // matches, which the first catch reports as an invalid type.
            RelationType relationType = RelationType.valueOf(relationTypeStr.toUpperCase());

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                // A self-target only gets a failure message and the loop moves on, so the command
                // still returns 1 even if every target was the caller.
                if (player.getUUID().equals(targetUUID)) {
                    context.getSource().sendFailure(Component.translatable("relation.error.self"));
                    continue;
                }

                // Only the caller-to-target direction is written; the target's relation toward the
                // caller is left as it was.
                RelationSystem.setRelation(player.getUUID(), targetUUID, relationType);
                context.getSource().sendSuccess(
                        () -> Component.translatable("relation.set.success",
                                target.getName(),
                                Component.translatable("relation.type." + relationType.name().toLowerCase())),
                        false
                );
            }

            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.translatable("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.generic", e.getMessage()));
            return 0;
        }
    }

    /**
     * For each target, sends the caller's relation, the target's relation toward the caller and,
     * when hasMutualRelation agrees, a mutual line labelled with the caller's relation type.
     */
    private static int getRelation(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "player");

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                RelationType myRelation = RelationSystem.getRelation(player.getUUID(), targetUUID);
                // The arguments are swapped to read the reverse direction, from target to caller.
                RelationType theirRelation = RelationSystem.getRelation(targetUUID, player.getUUID());

                context.getSource().sendSuccess(
                        () -> Component.translatable("relation.get.result.my",
                                target.getName(),
                                Component.translatable("relation.type." + myRelation.name().toLowerCase())),
                        false
                );

                context.getSource().sendSuccess(
                        () -> Component.translatable("relation.get.result.their",
                                target.getName(),
                                Component.translatable("relation.type." + theirRelation.name().toLowerCase())),
                        false
                );

                if (RelationSystem.hasMutualRelation(player.getUUID(), targetUUID)) {
                    context.getSource().sendSuccess(
                            () -> Component.translatable("relation.get.result.mutual",
                                    Component.translatable("relation.type." + myRelation.name().toLowerCase())),
                            false
                    );
                }
            }

            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.get", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists every outgoing relation of the caller, marking an entry as mutual when the target
     * holds the same type in return.
     */
    private static int listAllRelations(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            Map<UUID, RelationType> relations = RelationSystem.getAllRelations(player.getUUID());

            // An empty map still counts as success and returns 1 after the empty message.
            if (relations.isEmpty()) {
                context.getSource().sendSuccess(
                        () -> Component.translatable("relation.list.empty"),
                        false
                );
                return 1;
            }

            context.getSource().sendSuccess(
                    () -> Component.translatable("relation.list.header"),
                    false
            );

            // Names come from the profile cache, so a player missing from it is shown by UUID
            // string.
            GameProfileCache profileCache = context.getSource().getServer().getProfileCache();
            for (Map.Entry<UUID, RelationType> entry : relations.entrySet()) {
                UUID targetUUID = entry.getKey();
                RelationType relation = entry.getValue();

                Optional<String> nameOpt = profileCache.get(targetUUID)
                        .map(GameProfile::getName);
                String name = nameOpt.orElse(targetUUID.toString());

                // The three-argument overload tests mutuality for this entry's specific relation
                // type.
                boolean isMutual = RelationSystem.hasMutualRelation(player.getUUID(), targetUUID, relation);

                if (isMutual) {
                    context.getSource().sendSuccess(
                            () -> Component.translatable("relation.list.entry.mutual",
                                    name,
                                    Component.translatable("relation.type." + relation.name().toLowerCase())),
                            false
                    );
                } else {
                    context.getSource().sendSuccess(
                            () -> Component.translatable("relation.list.entry",
                                    name,
                                    Component.translatable("relation.type." + relation.name().toLowerCase())),
                            false
                    );
                }
            }

            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.list", e.getMessage()));
            return 0;
        }
    }

    /**
     * Same as listAllRelations but limited to one type. The type appears once in the header, so
     * entries carry only the name.
     */
    private static int listRelationsByType(CommandContext<CommandSourceStack> context, String relationTypeStr) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // The type is parsed before any lookup, so an unknown word fails before RelationSystem
            // is touched.
            RelationType relationType = RelationType.valueOf(relationTypeStr.toUpperCase());
            Map<UUID, RelationType> relations = RelationSystem.getRelationsByType(player.getUUID(), relationType);

            if (relations.isEmpty()) {
                context.getSource().sendSuccess(
                        () -> Component.translatable("relation.list.type.empty",
                                Component.translatable("relation.type." + relationType.name().toLowerCase())),
                        false
                );
                return 1;
            }

            context.getSource().sendSuccess(
                    () -> Component.translatable("relation.list.type.header",
                            Component.translatable("relation.type." + relationType.name().toLowerCase())),
                    false
            );

            GameProfileCache profileCache = context.getSource().getServer().getProfileCache();
            for (UUID targetUUID : relations.keySet()) {
                Optional<String> nameOpt = profileCache.get(targetUUID)
                        .map(GameProfile::getName);
                String name = nameOpt.orElse(targetUUID.toString());

                // The mutual check uses the requested type, matching the filter applied by
                // getRelationsByType.
                boolean isMutual = RelationSystem.hasMutualRelation(player.getUUID(), targetUUID, relationType);

                if (isMutual) {
                    context.getSource().sendSuccess(
                            () -> Component.translatable("relation.list.type.entry.mutual", name),
                            false
                    );
                } else {
                    context.getSource().sendSuccess(
                            () -> Component.translatable("relation.list.type.entry", name),
                            false
                    );
                }
            }

            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.translatable("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.list_type", e.getMessage()));
            return 0;
        }
    }
}
