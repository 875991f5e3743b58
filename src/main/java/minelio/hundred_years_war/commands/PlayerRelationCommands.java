/*
 * Builds the command tree under hundred_years_war relation, with set, get and list branches, and
 * implements each branch on top of RelationSystem, which is keyed by ordered pairs of player
 * UUIDs. Every handler takes the executing player from the command source and reports through
 * translation keys, where a relation type appears as relation.type. plus the lowercased constant
 * name. A handler returns 1 on success, or 0 after sending the caught exception as an error. Type
 * arguments are free words that are suggested in lowercase and matched by uppercasing, so the
 * handler validates them, not the parser.
 */
package minelio.hundred_years_war.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;

import minelio.hundred_years_war.utils.RelationSystem;

public class PlayerRelationCommands {
    /**
     * The tree is set <player> <type>, get <player>, list and list <type>; the player arguments
     * resolve to a collection of game profiles, so one argument can name several players.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("hundred_years_war")
                        .then(
                                class_2170.method_9247("relation")
                                        .then(
                                                class_2170.method_9247("set")
                                                        .then(
                                                                class_2170.method_9244("player", class_2191.method_9329())
                                                                        .then(
                                                                                class_2170.method_9244("type", StringArgumentType.word())
                                                                                        .suggests((context, builder) -> {
                                                                                            // Suggests every RelationType name in lowercase;
                                                                                            // suggestions are only hints, so any single word is
                                                                                            // accepted here and checked later by setRelation.
                                                                                            for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                                                                builder.suggest(type.name().toLowerCase());
                                                                                            }
                                                                                            return builder.buildFuture();
                                                                                        })
                                                                                        .executes(context -> setRelation(context, StringArgumentType.getString(context, "type")))
                                                                        )
                                                        )
                                        )
                                        .then(
                                                class_2170.method_9247("get")
                                                        .then(
                                                                class_2170.method_9244("player", class_2191.method_9329())
                                                                        .executes(PlayerRelationCommands::getRelation)
                                                        )
                                        )
                                        .then(
                                                class_2170.method_9247("list")
                                                        .executes(PlayerRelationCommands::listAllRelations)
                                                        .then(
                                                                class_2170.method_9244("type", StringArgumentType.word())
                                                                        .suggests((context, builder) -> {
                                                                            // Same suggestions as for set, but here the word is
                                                                            // passed to listRelationsByType.
                                                                            for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                                                builder.suggest(type.name().toLowerCase());
                                                                            }
                                                                            return builder.buildFuture();
                                                                        })
                                                                        .executes(context -> listRelationsByType(context, StringArgumentType.getString(context, "type")))
                                                        )
                                        )
                        )
        );
    }

    /**
     * 设置当前玩家对目标玩家的关系类型为指定类型。
     *
     * @param context          命令上下文，包含执行命令的玩家和目标玩家信息。
     * @param relationTypeStr  要设置的关系类型名称，应为 RelationSystem.RelationType 枚举中的一个。
     * @return 命令执行结果码。1 表示成功，0 表示失败。
     */
    private static int setRelation(CommandContext<class_2168> context, String relationTypeStr) {
        try {
            // If fetching the player from the source throws, the generic catch below reports it.
            class_3222 player = context.getSource().method_9207();
            Collection<GameProfile> targets = class_2191.method_9330(context, "player");
            // Parsed before the loop, so an unknown word changes no relation for any target; a
            // lowercase suggestion maps back to its constant through toUpperCase.
            RelationSystem.RelationType relationType = RelationSystem.RelationType.valueOf(relationTypeStr.toUpperCase());

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                // Naming oneself is reported and skipped, but the remaining targets are still set
                // and the command still returns 1.
                if (player.method_5667().equals(targetUUID)) {
                    context.getSource().method_9213(class_2561.method_43471("relation.error.self"));
                    continue;
                }
                // The caller comes first and the target second, the same order getRelation uses
                // for myRelation below.
                RelationSystem.setRelation(player.method_5667(), targetUUID, relationType);
                context.getSource().method_9226(() ->
                                class_2561.method_43469("relation.set.success", target.getName(), class_2561.method_43471("relation.type." + relationType.name().toLowerCase())),
                        false
                );
            }
            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().method_9213(class_2561.method_43471("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43469("relation.error.generic", e.getMessage()));
            return 0;
        }
    }

    /**
     * 获取并显示当前玩家与目标玩家之间的关系类型。
     *
     * @param context          命令上下文，包含执行命令的玩家和目标玩家信息。
     * @return 命令执行结果码。1 表示成功，0 表示失败。
     */
    private static int getRelation(CommandContext<class_2168> context) {
        try {
            class_3222 player = context.getSource().method_9207();
            Collection<GameProfile> targets = class_2191.method_9330(context, "player");

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                // Looked up in both directions, because a relation is stored per ordered pair of
                // holder and target.
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(player.method_5667(), targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, player.method_5667());

                context.getSource().method_9226(() ->
                                class_2561.method_43469("relation.get.result.my", target.getName(), class_2561.method_43471("relation.type." + myRelation.name().toLowerCase())),
                        false
                );

                context.getSource().method_9226(() ->
                                class_2561.method_43469("relation.get.result.their", target.getName(), class_2561.method_43471("relation.type." + theirRelation.name().toLowerCase())),
                        false
                );

                // The two-argument check decides whether the mutual line is sent, and that line
                // shows myRelation's type.
                if (RelationSystem.hasMutualRelation(player.method_5667(), targetUUID)) {
                    context.getSource().method_9226(() ->
                                    class_2561.method_43469("relation.get.result.mutual", class_2561.method_43471("relation.type." + myRelation.name().toLowerCase())),
                            false
                    );
                }
            }
            // Returns 1 after every target has been reported, however many targets there were.
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43469("relation.error.get", e.getMessage()));
            return 0;
        }
    }

    /**
     * 列出当前玩家与其他所有玩家的关系类型。
     *
     * @param context 命令上下文，包含执行命令的玩家信息。
     * @return 命令执行结果码。1 表示成功，0 表示失败。
     */
    private static int listAllRelations(CommandContext<class_2168> context) {
        try {
            class_3222 player = context.getSource().method_9207();
            Map<UUID, RelationSystem.RelationType> relations = RelationSystem.getAllRelations(player.method_5667());

            // Having no relations still counts as success.
            if (relations.isEmpty()) {
                context.getSource().method_9226(() -> class_2561.method_43471("relation.list.empty"), false);
                return 1;
            }

            context.getSource().method_9226(() -> class_2561.method_43471("relation.list.header"), false);

            // 获取玩家用户缓存，用于将 UUID 转换为玩家名称
            class_3312 ucache = context.getSource().method_9211().method_3793();

            for (Map.Entry<UUID, RelationSystem.RelationType> entry : relations.entrySet()) {
                UUID targetUUID = entry.getKey();
                RelationSystem.RelationType relation = entry.getValue();

                // 尝试获取玩家名称，若无法获取则使用默认的 UUID 字符串
                String name = ucache.method_14512(targetUUID)
                        .map(GameProfile::getName)
                        .orElse(targetUUID.toString());

                // The entry's own type is passed to the three-argument check, and the result only
                // chooses which of the two entry keys is sent.
                boolean isMutual = RelationSystem.hasMutualRelation(player.method_5667(), targetUUID, relation);
                if (isMutual) {
                    context.getSource().method_9226(() ->
                                    class_2561.method_43469("relation.list.entry.mutual", name, class_2561.method_43471("relation.type." + relation.name().toLowerCase())),
                            false
                    );
                } else {
                    context.getSource().method_9226(() ->
                                    class_2561.method_43469("relation.list.entry", name, class_2561.method_43471("relation.type." + relation.name().toLowerCase())),
                            false
                    );
                }
            }

            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43469("relation.error.list", e.getMessage()));
            return 0;
        }
    }

    /**
     * 列出当前玩家与其他玩家中指定关系类型的所有玩家。
     *
     * @param context          命令上下文，包含执行命令的玩家信息和关系类型参数。
     * @param relationTypeStr  要过滤的关系类型名称，应为 RelationSystem.RelationType 枚举中的一个。
     * @return 命令执行结果码。1 表示成功，0 表示失败。
     */
    private static int listRelationsByType(CommandContext<class_2168> context, String relationTypeStr) {
        try {
            class_3222 player = context.getSource().method_9207();
            // Parsed before any lookup, so an unknown word goes straight to the invalid-type catch
            // without querying RelationSystem.
            RelationSystem.RelationType relationType = RelationSystem.RelationType.valueOf(relationTypeStr.toUpperCase());
            Map<UUID, RelationSystem.RelationType> relations = RelationSystem.getRelationsByType(player.method_5667(), relationType);

            // An empty result names the requested type in the message and still returns 1.
            if (relations.isEmpty()) {
                context.getSource().method_9226(
                        () -> class_2561.method_43469("relation.list.type.empty", class_2561.method_43471("relation.type." + relationType.name().toLowerCase())),
                        false
                );
                return 1;
            }

            context.getSource().method_9226(
                    () -> class_2561.method_43469("relation.list.type.header", class_2561.method_43471("relation.type." + relationType.name().toLowerCase())),
                    false
            );

            // 获取玩家用户缓存，用于将 UUID 转换为玩家名称
            class_3312 ucache = context.getSource().method_9211().method_3793();

            // Only the keys are used: the header already names the type, so each entry message
            // carries just the player name.
            for (UUID targetUUID : relations.keySet()) {

                // 尝试获取玩家名称，若无法获取则使用默认的 UUID 字符串
                String name = ucache.method_14512(targetUUID)
                        .map(GameProfile::getName)
                        .orElse(targetUUID.toString());

                // Chooses between the mutual and plain entry keys as listAllRelations does, but
                // always with the requested type.
                boolean isMutual = RelationSystem.hasMutualRelation(player.method_5667(), targetUUID, relationType);
                if (isMutual) {
                    context.getSource().method_9226(
                            () -> class_2561.method_43469("relation.list.type.entry.mutual", name),
                            false
                    );
                } else {
                    context.getSource().method_9226(
                            () -> class_2561.method_43469("relation.list.type.entry", name),
                            false
                    );
                }
            }

            return 1;
        } catch (IllegalArgumentException e) {
            // Shows the same invalid-type message as set does.
            context.getSource().method_9213(class_2561.method_43471("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43469("relation.error.list_type", e.getMessage()));
            return 0;
        }
    }

}
