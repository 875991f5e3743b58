/*
 * Registers the hundred_years_war command tree on a Brigadier dispatcher and runs its commands,
 * which summon, follow, move, attack with and group BaseCombatEntity units. Each executes lambda
 * finds the acting player and gathers units from an entity selector or from the player's squad
 * list in SelectionSystem.getSquads(). It drops units that ServerRelationHelper.hasControlOver
 * rejects, then passes the rest to BaseCombatEntity setters, FormationManager or a new
 * TargetAttackGoal. Move and attack commands take their destination or target from two view ray
 * helpers, getPlayerLookTargetPos and getPlayerLookTargetEntity, which every caller limits to 200.
 * The squad map is shared state: the squad_* commands read it and add_to_squad creates and extends
 * it.
 */
package minelio.hundred_years_war.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2300;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.entity.utils.FormationManager;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.selection.SelectionSystem;
import minelio.hundred_years_war.utils.ServerRelationHelper;

/**
 * Has only static members: one suggestion provider, the registration entry point, two view ray
 * helpers and the summon routine, with no per-instance state.
 */
public class Commands {

    /**
     * Supplies completions for the summon entity argument. On each completion request it walks the
     * whole class_7923.field_41177 registry and keeps a type only when method_12836 of its id
     * equals hundred_years_war and a fresh instance is a BaseCombatEntity. For each kept type it
     * offers the method_12832 value of the id. summonEntity later prefixes the typed word with
     * hundred_years_war: to find the type again.
     */
    private static final SuggestionProvider<class_2168> SUGGEST_HYW_ENTITIES = (context, builder) -> {
        return class_2172.method_9265(
                StreamSupport.stream(class_7923.field_41177.spliterator(), false)
                        .filter(entityType -> {
                            // The id is looked up again for each type, and the null check drops a
                            // type that has no id instead of calling method_12836 on null.
                            class_2960 id = class_7923.field_41177.method_10221(entityType);
                            // The && short-circuit means only ids in the hundred_years_war
                            // namespace reach method_5883. For those, building an instance on the
                            // source's world is the only test that separates combat units from
                            // other mod types, so each completion request constructs one unspawned
                            // object per such type.
                            return id != null && id.method_12836().equals("hundred_years_war")
                                    && entityType.method_5883(context.getSource().method_9225()) instanceof BaseCombatEntity;
                        })
                        .map(entityType -> class_7923.field_41177.method_10221(entityType).method_12832())
                        .collect(Collectors.toList()),
                builder
        );
    };

    /**
     * Entry point that receives the dispatcher. PlayerRelationCommands registers its own tree
     * first, then one hundred_years_war root gets twelve subcommands. Each subcommand except
     * summon puts the method_9259(2) requirement on its first node. Summon puts it on its entity
     * argument, and because all four summon forms are reached only through that argument, the gate
     * covers them all.
     */
    public static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        PlayerRelationCommands.register(dispatcher);
        // The nested .then calls define the command forms. Arguments can be left off only from the
        // end, so summon takes entity, then optionally entity_level, then equipment_level, then
        // owner, and each depth has its own executes. The int each executes returns is the command
        // result. It is 0 on an early failure and otherwise counts the units affected, except
        // summon, which returns 1 even when summonEntity reports a failure.
        dispatcher.register(
                class_2170.<class_2168>method_9247("hundred_years_war")
                        .then(class_2170.<class_2168>method_9247("summon")
                                .then(class_2170.<class_2168, String>method_9244("entity", StringArgumentType.word())
                                        .suggests(SUGGEST_HYW_ENTITIES)
                                        .requires(source -> source.method_9259(2))
                                        .executes(context -> {
                                            // Bare summon passes 1 for both levels and no owner,
                                            // so the unit goes through setLevel(1) with no levelUp
                                            // calls and gets equipment level 1.
                                            String entityName = StringArgumentType.getString(context, "entity");
                                            class_2168 source = context.getSource();
                                            // summonEntity sends its own success or failure
                                            // message, so this lambda only returns 1.
                                            summonEntity(source, entityName, 1, 1, null);
                                            return 1;
                                        })
                                        .then(class_2170.<class_2168, Integer>method_9244("entity_level", IntegerArgumentType.integer())
                                                .executes(context -> {
                                                    // With only entity_level given, the same number is
                                                    // used for the equipment level. For example, summon
                                                    // <entity> 3 gives level 3 and equipment level 3.
                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                    // IntegerArgumentType.integer() has no bounds, so 0
                                                    // or a negative level reaches summonEntity, which
                                                    // then skips levelling.
                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                    class_2168 source = context.getSource();
                                                    summonEntity(source, entityName, entityLevel, entityLevel, null);
                                                    return 1;
                                                })
                                                .then(class_2170.<class_2168, Integer>method_9244("equipment_level", IntegerArgumentType.integer())
                                                        .executes(context -> {
                                                            String entityName = StringArgumentType.getString(context, "entity");
                                                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                            // Both numbers are read independently here, so a
                                                            // unit can be level 5 with equipment level 0, and
                                                            // neither bounds the other.
                                                            int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                            class_2168 source = context.getSource();
                                                            summonEntity(source, entityName, entityLevel, equipmentLevel, null);
                                                            return 1;
                                                        }).then(class_2170.<class_2168, class_2300>method_9244("owner", class_2186.method_9305())
                                                                .executes(context -> {
                                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                                    int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                                    class_2168 source = context.getSource();
                                                                    // The owner is read with class_2186.method_9315 as a
                                                                    // single entity. summonEntity records it only when
                                                                    // it is a class_1657, so any other entity gives an
                                                                    // unowned unit.
                                                                    summonEntity(source, entityName, entityLevel, equipmentLevel, class_2186.method_9315(context, "owner"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("follow")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, class_2300>method_9244("soldier", class_2186.method_9306())
                                        .then(class_2170.<class_2168, class_2300>method_9244("target", class_2186.method_9309())
                                                .executes(context -> {
                                                    class_2168 source = context.getSource();
                                                    // In follow the player is optional. When method_9207
                                                    // throws, player stays null and the hasControlOver
                                                    // check below is skipped entirely, so a source
                                                    // without a player can command any combat unit.
                                                    class_1657 player = null;
                                                    try {
                                                        player = source.method_9207();
                                                    } catch (CommandSyntaxException ignored) {}
                                                    // Counts units whose follow target was set, and is
                                                    // used as both the number in the feedback and the
                                                    // command result.
                                                    int successCount = 0;
                                                    // Each selected entity is handled on its own. A
                                                    // non-combat entity or one the player cannot control
                                                    // gets its own error line and the loop continues, so
                                                    // one rejected entity does not stop the rest.
                                                    for (class_1297 soldier : class_2186.method_9317(context, "soldier")) {
                                                        if (soldier instanceof BaseCombatEntity combatEntity) {
                                                            // The check needs both a player and a failed
                                                            // hasControlOver to reject a unit, which is why the
                                                            // null player above turns it off.
                                                            if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                // The rejection names the unit through
                                                                // method_5477().getString(), so several rejections
                                                                // in one run can be told apart.
                                                                source.method_9213(class_2561.method_43470("You don't have permission to control " + soldier.method_5477().getString()));
                                                                continue;
                                                            }
                                                            // The target selector is resolved inside the loop,
                                                            // once for each combat unit that passed the control
                                                            // check, and it is never read when no unit gets that
                                                            // far.
                                                            class_1297 targetEntity = class_2186.method_9313(context, "target");
                                                            // Only a class_1309 can be followed. Any other
                                                            // target sends the invalid-target line once per unit
                                                            // that reached this point and leaves those units
                                                            // unchanged.
                                                            if (targetEntity instanceof class_1309 livingTarget) {
                                                                // Commanded goals are cleared before the follow
                                                                // target is set, in the same order squad_follow
                                                                // uses.
                                                                combatEntity.clearCommandedGoals();
                                                                combatEntity.setFollowTarget(livingTarget);
                                                                successCount++;
                                                            } else {
                                                                source.method_9213(class_2561.method_43470("Target " + targetEntity.method_5477().getString() + " is not a valid follow target"));
                                                            }
                                                        } else {
                                                            // Non-combat entities in the soldier selection are
                                                            // reported by name rather than skipped silently,
                                                            // unlike the move, form_move and attack_target
                                                            // commands.
                                                            source.method_9213(class_2561.method_43470("Entity " + soldier.method_5477().getString() + " is not a controllable combat unit"));
                                                        }
                                                    }
                                                    // Success goes out through method_9226 with true as
                                                    // its second argument, failure through method_9213.
                                                    // For example, with three soldiers selected and one
                                                    // rejected, the text reads Successfully commanded 2
                                                    // units to follow target and the result is 2.
                                                    if (successCount > 0) {
                                                        // The count is copied to a final local because the
                                                        // message is built inside a lambda, which can only
                                                        // capture effectively final variables.
                                                        int finalSuccessCount = successCount;
                                                        source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units to follow target"), true);
                                                    } else {
                                                        source.method_9213(class_2561.method_43470("No units were successfully set to follow"));
                                                    }
                                                    // A run where no unit was set returns 0, so the
                                                    // command result tells callers that nothing
                                                    // happened.
                                                    return successCount;
                                                })
                                        )
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("stop_follow")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, class_2300>method_9244("soldier", class_2186.method_9306())
                                        .executes(context -> {
                                            class_2168 source = context.getSource();
                                            // As in follow, a missing player only turns off the
                                            // control check and does not end the command.
                                            class_1657 player = null;
                                            try {
                                                player = source.method_9207();
                                            } catch (CommandSyntaxException ignored) {}
                                            // Counts only units that actually had a follow target,
                                            // not every controllable unit in the selection.
                                            int successCount = 0;
                                            for (class_1297 soldier : class_2186.method_9317(context, "soldier")) {
                                                if (soldier instanceof BaseCombatEntity combatEntity) {
                                                    if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        source.method_9213(class_2561.method_43470("You don't have permission to control " + soldier.method_5477().getString()));
                                                        continue;
                                                    }
                                                    // Units with no follow target are skipped silently
                                                    // and not counted, so a second run on the same units
                                                    // ends with No units were following a target.
                                                    if (combatEntity.getFollowTarget() != null) {
                                                        // Clearing the target does not call
                                                        // clearCommandedGoals, unlike follow; only the
                                                        // follow target and the home position change.
                                                        combatEntity.setFollowTarget(null);
                                                        // After the target is cleared, the home position is
                                                        // set from the unit's own method_24515() at the
                                                        // moment of the command.
                                                        combatEntity.setHomePosition(combatEntity.method_24515());
                                                        successCount++;
                                                    }
                                                } else {
                                                    source.method_9213(class_2561.method_43470("Entity " + soldier.method_5477().getString() + " is not a controllable combat unit"));
                                                }
                                            }
                                            if (successCount > 0) {
                                                int finalSuccessCount = successCount;
                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units to stop following"), true);
                                            } else {
                                                // The zero-count message covers both an all-rejected
                                                // selection and units that simply were not following
                                                // anything.
                                                source.method_9213(class_2561.method_43470("No units were following a target"));
                                            }
                                            return successCount;
                                        })
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("squad_follow")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .then(class_2170.<class_2168, class_2300>method_9244("target", class_2186.method_9309())
                                                .executes(context -> {
                                                    class_2168 source = context.getSource();
                                                    class_1657 player = null;
                                                    // Squad commands require a player because squads are
                                                    // stored under the player's method_5667 UUID.
                                                    // Without one, the command fails with result 0
                                                    // before any argument is read.
                                                    try {
                                                        player = source.method_9207();
                                                    } catch (CommandSyntaxException e) {
                                                        source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                        return 0;
                                                    }

                                                    // squad_number has a floor of 0 from
                                                    // IntegerArgumentType.integer(0), so a negative
                                                    // index cannot reach the list lookup and only the
                                                    // upper bound is checked below.
                                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                                    // The target selector is read before the squad
                                                    // check, so the target is resolved even if the squad
                                                    // turns out to be missing.
                                                    class_1297 targetEntity = class_2186.method_9313(context, "target");

                                                    // The living-target test wraps the squad lookup, so
                                                    // a non-living target is reported even when the
                                                    // squad number is also invalid.
                                                    if (targetEntity instanceof class_1309 livingTarget) {
                                                        // getSquads() maps a player UUID to that player's
                                                        // ordered squad list, and the position in that list
                                                        // is the squad number.
                                                        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());
                                                        // A squad counts as missing when the player has no
                                                        // list, when the index is past the end, or when the
                                                        // slot holds null. For example, with two squads,
                                                        // number 2 fails because 2 >= 2, while numbers 0 and
                                                        // 1 pass.
                                                        if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                            source.method_9213(class_2561.method_43470("Squad #" + squadNumber + " does not exist"));
                                                            return 0;
                                                        }

                                                        SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                                        // The world comes from the player through
                                                        // EntityAccessor.getLevel() and is cast to
                                                        // class_3218 so that method_14190 can look up
                                                        // members by UUID.
                                                        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

                                                        int successCount = 0;
                                                        // Members are stored only as UUIDs and are resolved
                                                        // each time. A UUID that resolves to nothing, or to
                                                        // something other than a BaseCombatEntity, is
                                                        // skipped without a message, so the count can be
                                                        // lower than the squad size.
                                                        for (java.util.UUID entityUUID : squad.getEntityUUIDs()) {
                                                            class_1297 entity = world.method_14190(entityUUID);
                                                            if (entity instanceof BaseCombatEntity combatEntity) {
                                                                // Being in a squad does not grant control, so each
                                                                // member is checked again when the command runs.
                                                                // Every rejected member sends the same general line,
                                                                // which can therefore appear several times in one
                                                                // run.
                                                                if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                    source.method_9213(class_2561.method_43470("You don't have permission to control some units in this squad"));
                                                                    continue;
                                                                }

                                                                // Same order as follow: commanded goals are cleared,
                                                                // then the shared living target is set.
                                                                combatEntity.clearCommandedGoals();
                                                                combatEntity.setFollowTarget(livingTarget);
                                                                successCount++;
                                                            }
                                                        }

                                                        if (successCount > 0) {
                                                            int finalSuccessCount = successCount;
                                                            source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to follow target"), true);
                                                        } else {
                                                            // Zero can mean an empty squad, members that did not
                                                            // resolve, or members that all failed the control
                                                            // check; the message does not say which.
                                                            source.method_9213(class_2561.method_43470("No units in squad #" + squadNumber + " could be set to follow"));
                                                        }

                                                        return successCount;
                                                    } else {
                                                        // The target is named in the error so the player can
                                                        // see which entity was refused.
                                                        source.method_9213(class_2561.method_43470("Target " + targetEntity.method_5477().getString() + " is not a valid follow target"));
                                                        return 0;
                                                    }
                                                })
                                        )
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("squad_stop_follow")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .executes(context -> {
                                            class_2168 source = context.getSource();
                                            class_1657 player = null;
                                            // This form has no target argument, so the player
                                            // requirement is the only check before the squad
                                            // lookup.
                                            try {
                                                player = source.method_9207();
                                            } catch (CommandSyntaxException e) {
                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                return 0;
                                            }

                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                                            // The lookup and the three missing-squad conditions
                                            // are the same as in squad_follow.
                                            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());
                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                source.method_9213(class_2561.method_43470("Squad #" + squadNumber + " does not exist"));
                                                return 0;
                                            }

                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            // Same world lookup as squad_follow, needed because
                                            // members are kept as UUIDs.
                                            class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

                                            int successCount = 0;
                                            // A member that is not found or is not a combat unit
                                            // is ignored without feedback, the same as in the
                                            // other squad commands.
                                            for (java.util.UUID entityUUID : squad.getEntityUUIDs()) {
                                                class_1297 entity = world.method_14190(entityUUID);
                                                if (entity instanceof BaseCombatEntity combatEntity) {
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        source.method_9213(class_2561.method_43470("You don't have permission to control some units in this squad"));
                                                        continue;
                                                    }

                                                    // Only members that had a follow target are cleared,
                                                    // rehomed to their current method_24515() and
                                                    // counted. A squad where none was following ends in
                                                    // the zero message.
                                                    if (combatEntity.getFollowTarget() != null) {
                                                        combatEntity.setFollowTarget(null);
                                                        combatEntity.setHomePosition(combatEntity.method_24515());
                                                        successCount++;
                                                    }
                                                }
                                            }

                                            if (successCount > 0) {
                                                int finalSuccessCount = successCount;
                                                // The squad number is included so the player can
                                                // tell which squad the count refers to.
                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to stop following"), true);
                                            } else {
                                                source.method_9213(class_2561.method_43470("No units in squad #" + squadNumber + " were following a target"));
                                            }

                                            return successCount;
                                        })
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("squad_move")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .then(class_2170.<class_2168, Boolean>method_9244("attack_move", BoolArgumentType.bool())
                                                .executes(context -> {
                                                    // squad_move sends a squad toward the block the
                                                    // player is looking at, and attack_move only changes
                                                    // the priority handed to FormationManager.
                                                    class_2168 source = context.getSource();
                                                    class_1657 player = null;
                                                    try {
                                                        player = source.method_9207();
                                                    } catch (CommandSyntaxException e) {
                                                        source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                        return 0;
                                                    }

                                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                                    // BoolArgumentType.bool() parses true or false, and
                                                    // this value controls both the priority and which
                                                    // success message is used.
                                                    boolean attackMove = BoolArgumentType.getBool(context, "attack_move");

                                                    // The squad is checked before any ray is cast, so a
                                                    // bad squad number fails without reading the world.
                                                    List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());
                                                    if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                        source.method_9213(class_2561.method_43470("Squad #" + squadNumber + " does not exist"));
                                                        return 0;
                                                    }

                                                    // The destination comes from a view ray of length
                                                    // 200. When no block is hit, getPlayerLookTargetPos
                                                    // returns the ray's far end, so aiming at open sky
                                                    // still gives a point.
                                                    class_2338 targetPos = getPlayerLookTargetPos(player, 200);
                                                    if (targetPos == null) {
                                                        source.method_9213(class_2561.method_43470("Failed to get target position"));
                                                        return 0;
                                                    }

                                                    SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                                    class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

                                                    // Members are collected into one list because
                                                    // FormationManager.move places them as a group. A
                                                    // member failing the control check is left out of
                                                    // the group and does not stop the move.
                                                    List<BaseCombatEntity> entities = new ArrayList<>();
                                                    for (java.util.UUID entityUUID : squad.getEntityUUIDs()) {
                                                        class_1297 entity = world.method_14190(entityUUID);
                                                        if (entity instanceof BaseCombatEntity combatEntity) {
                                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                source.method_9213(class_2561.method_43470("You don't have permission to control some units in this squad"));
                                                                continue;
                                                            }
                                                            entities.add(combatEntity);
                                                        }
                                                    }

                                                    // An empty group ends the command with 0 before
                                                    // FormationManager is called. This covers an empty
                                                    // squad, members that did not resolve and members
                                                    // that were all rejected.
                                                    if (entities.isEmpty()) {
                                                        source.method_9213(class_2561.method_43470("No units in squad #" + squadNumber + " could be commanded"));
                                                        return 0;
                                                    }

                                                    // Priority is 3 for an attack-move and 1 for a plain
                                                    // move, and the number is passed to FormationManager
                                                    // as it is.
                                                    int priority = attackMove ? 3 : 1;

                                                    // All four move and form_move commands pass false as
                                                    // the fourth argument.
                                                    FormationManager.move(entities, targetPos, priority, false);

                                                    // The printed coordinates are the block position's
                                                    // method_10263, method_10264 and method_10260
                                                    // values, in that order.
                                                    final int finalEntityCount = entities.size();
                                                    if (attackMove) {
                                                        source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to attack-move to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                    } else {
                                                        source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to move to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                    }

                                                    // The result is the size of the group handed to
                                                    // FormationManager, not a count confirmed by it.
                                                    return entities.size();
                                                })
                                        )
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("squad_form_move")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .then(class_2170.<class_2168, Boolean>method_9244("attack_move", BoolArgumentType.bool())
                                                .then(class_2170.<class_2168, String>method_9244("formation_type", StringArgumentType.word())
                                                        .suggests((context, builder) -> class_2172.method_9253(new String[]{"loose", "tight", "line", "circle", "wedge"}, builder))
                                                        .executes(context -> {
                                                            // Same flow as squad_move, with a formation name
                                                            // added at the end.
                                                            class_2168 source = context.getSource();
                                                            class_1657 player = null;
                                                            try {
                                                                player = source.method_9207();
                                                            } catch (CommandSyntaxException e) {
                                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                                return 0;
                                                            }

                                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                                            String formationType = StringArgumentType.getString(context, "formation_type");

                                                            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());
                                                            // Same three missing-squad conditions as the other
                                                            // squad commands, checked before the ray is cast.
                                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                                source.method_9213(class_2561.method_43470("Squad #" + squadNumber + " does not exist"));
                                                                return 0;
                                                            }

                                                            // Same 200-long view ray as squad_move, cast only
                                                            // after the squad is known to exist.
                                                            class_2338 targetPos = getPlayerLookTargetPos(player, 200);
                                                            if (targetPos == null) {
                                                                source.method_9213(class_2561.method_43470("Failed to get target position"));
                                                                return 0;
                                                            }

                                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                                            class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

                                                            // Collects the group exactly as squad_move does;
                                                            // only the later FormationManager call differs.
                                                            List<BaseCombatEntity> entities = new ArrayList<>();
                                                            for (java.util.UUID entityUUID : squad.getEntityUUIDs()) {
                                                                class_1297 entity = world.method_14190(entityUUID);
                                                                if (entity instanceof BaseCombatEntity combatEntity) {
                                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                        source.method_9213(class_2561.method_43470("You don't have permission to control some units in this squad"));
                                                                        continue;
                                                                    }
                                                                    entities.add(combatEntity);
                                                                }
                                                            }

                                                            if (entities.isEmpty()) {
                                                                source.method_9213(class_2561.method_43470("No units in squad #" + squadNumber + " could be commanded"));
                                                                return 0;
                                                            }

                                                            // The same 3 or 1 priority mapping as the plain move
                                                            // commands.
                                                            int priority = attackMove ? 3 : 1;

                                                            // formMove receives the same list, position,
                                                            // priority and false flag as move, plus the
                                                            // formation word typed by the player.
                                                            FormationManager.formMove(entities, targetPos, priority, false, formationType);

                                                            final int finalEntityCount = entities.size();
                                                            if (attackMove) {
                                                                // The formation word is echoed back as typed, so an
                                                                // unusual word shows up unchanged in the feedback.
                                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation attack-move (" + formationType + ") to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                            } else {
                                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation move (" + formationType + ") to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                            }

                                                            return entities.size();
                                                        })
                                                )
                                        )
                                )
                        )

                        .then(class_2170.<class_2168>method_9247("move")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, class_2300>method_9244("entities", class_2186.method_9306())
                                        .then(class_2170.<class_2168, Boolean>method_9244("attack_move", BoolArgumentType.bool())
                                                .executes(context -> {
                                                    // move applies the same grouping to units picked by
                                                    // a selector instead of a squad. Unlike follow, a
                                                    // player is required here because the destination
                                                    // comes from the player's view.
                                                    class_2168 source = context.getSource();
                                                    class_1657 player = null;
                                                    try {
                                                        player = source.method_9207();
                                                    } catch (CommandSyntaxException e) {
                                                        source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                        return 0;
                                                    }

                                                    boolean attackMove = BoolArgumentType.getBool(context, "attack_move");

                                                    // The ray is cast before the selector is walked, so
                                                    // a failed position stops the command before any
                                                    // unit is examined.
                                                    class_2338 targetPos = getPlayerLookTargetPos(player, 200);
                                                    if (targetPos == null) {
                                                        source.method_9213(class_2561.method_43470("Failed to get target position"));
                                                        return 0;
                                                    }

                                                    List<BaseCombatEntity> entities = new ArrayList<>();
                                                    // Non-combat entities in the selection are dropped
                                                    // silently, and only control failures are reported,
                                                    // each with the entity's name.
                                                    for (class_1297 entity : class_2186.method_9317(context, "entities")) {
                                                        if (entity instanceof BaseCombatEntity combatEntity) {
                                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                source.method_9213(class_2561.method_43470("You don't have permission to control " + entity.method_5477().getString()));
                                                                continue;
                                                            }
                                                            entities.add(combatEntity);
                                                        }
                                                    }

                                                    // No combat unit survived the filters, so
                                                    // FormationManager is not called and the result is
                                                    // 0.
                                                    if (entities.isEmpty()) {
                                                        source.method_9213(class_2561.method_43470("No valid units could be commanded"));
                                                        return 0;
                                                    }

                                                    // Same 3 or 1 priority choice as squad_move.
                                                    int priority = attackMove ? 3 : 1;

                                                    // The whole filtered group moves together to the
                                                    // single target position.
                                                    FormationManager.move(entities, targetPos, priority, false);

                                                    final int finalEntityCount = entities.size();
                                                    if (attackMove) {
                                                        source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units to attack-move to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                    } else {
                                                        source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units to move to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                    }

                                                    return entities.size();
                                                })
                                        )
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("form_move")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, class_2300>method_9244("entities", class_2186.method_9306())
                                        .then(class_2170.<class_2168, Boolean>method_9244("attack_move", BoolArgumentType.bool())
                                                .then(class_2170.<class_2168, String>method_9244("formation_type", StringArgumentType.word())
                                                        .suggests((context, builder) -> class_2172.method_9253(new String[]{"loose", "tight", "line", "circle", "wedge"}, builder))
                                                        .executes(context -> {
                                                            // form_move combines move's selector with
                                                            // squad_form_move's formation word, and all checks
                                                            // match those two commands.
                                                            class_2168 source = context.getSource();
                                                            class_1657 player = null;
                                                            try {
                                                                player = source.method_9207();
                                                            } catch (CommandSyntaxException e) {
                                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                                return 0;
                                                            }

                                                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                                            String formationType = StringArgumentType.getString(context, "formation_type");

                                                            // The target position is resolved before the
                                                            // selector, the same as in move.
                                                            class_2338 targetPos = getPlayerLookTargetPos(player, 200);
                                                            if (targetPos == null) {
                                                                source.method_9213(class_2561.method_43470("Failed to get target position"));
                                                                return 0;
                                                            }

                                                            // Filtering matches move: non-combat entities are
                                                            // silent, and control failures are named.
                                                            List<BaseCombatEntity> entities = new ArrayList<>();
                                                            for (class_1297 entity : class_2186.method_9317(context, "entities")) {
                                                                if (entity instanceof BaseCombatEntity combatEntity) {
                                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                        source.method_9213(class_2561.method_43470("You don't have permission to control " + entity.method_5477().getString()));
                                                                        continue;
                                                                    }
                                                                    entities.add(combatEntity);
                                                                }
                                                            }

                                                            if (entities.isEmpty()) {
                                                                source.method_9213(class_2561.method_43470("No valid units could be commanded"));
                                                                return 0;
                                                            }

                                                            int priority = attackMove ? 3 : 1;

                                                            // The unchecked formation word goes to formMove with
                                                            // the group, position, priority and false flag.
                                                            FormationManager.formMove(entities, targetPos, priority, false, formationType);

                                                            final int finalEntityCount = entities.size();
                                                            if (attackMove) {
                                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units to formation attack-move (" + formationType + ") to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                            } else {
                                                                source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalEntityCount + " units to formation move (" + formationType + ") to position (" + targetPos.method_10263() + ", " + targetPos.method_10264() + ", " + targetPos.method_10260() + ")"), true);
                                                            }

                                                            return entities.size();
                                                        })
                                                )
                                        )
                                )
                        ).then(class_2170.<class_2168>method_9247("attack_target")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, class_2300>method_9244("entities", class_2186.method_9306())
                                        .executes(context -> {
                                            // attack_target orders the selected units to attack
                                            // the nearest living entity the player's view ray
                                            // crosses before any block.
                                            class_2168 source = context.getSource();
                                            class_1657 player = null;
                                            try {
                                                player = source.method_9207();
                                            } catch (CommandSyntaxException e) {
                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // A null result means no living entity other than the
                                            // player was crossed before the first block within
                                            // 200.
                                            class_1309 targetEntity = getPlayerLookTargetEntity(player, 200);
                                            if (targetEntity == null) {
                                                source.method_9213(class_2561.method_43470("No target entity found in your line of sight"));
                                                return 0;
                                            }

                                            // Units are collected before any goal is changed, so
                                            // an empty group ends the command with 0 and no unit
                                            // loses its current commanded goals.
                                            List<BaseCombatEntity> entities = new ArrayList<>();
                                            for (class_1297 entity : class_2186.method_9317(context, "entities")) {
                                                if (entity instanceof BaseCombatEntity combatEntity) {
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        source.method_9213(class_2561.method_43470("You don't have permission to control " + entity.method_5477().getString()));
                                                        continue;
                                                    }
                                                    entities.add(combatEntity);
                                                }
                                            }

                                            if (entities.isEmpty()) {
                                                source.method_9213(class_2561.method_43470("No valid units could be commanded"));
                                                return 0;
                                            }

                                            // Every unit in the group gets its own
                                            // TargetAttackGoal, because each goal is built with
                                            // that unit and its own getAttackReach().
                                            int successCount = 0;
                                            for (BaseCombatEntity combatEntity : entities) {
                                                // The goal receives the unit, 1.0, the unit's
                                                // getAttackReach() value and the shared target.
                                                TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                                        combatEntity, 1.0, combatEntity.getAttackReach(), targetEntity);
                                                // clearCommandedGoals runs before addCustomGoal, so
                                                // the new goal is added to a cleared set of
                                                // commanded goals at priority 1.
                                                combatEntity.clearCommandedGoals();
                                                combatEntity.addCustomGoal(1, targetAttackGoal);
                                                successCount++;
                                            }

                                            final int finalSuccessCount = successCount;
                                            // The target's name is read once outside the lambda
                                            // and captured as a final local.
                                            final String targetName = targetEntity.method_5477().getString();
                                            source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units to attack target: " + targetName), true);
                                            // Every unit in the non-empty group is counted, so the
                                            // result equals the group size.
                                            return successCount;
                                        })
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("squad_attack_target")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .executes(context -> {
                                            class_2168 source = context.getSource();
                                            class_1657 player = null;
                                            try {
                                                player = source.method_9207();
                                            } catch (CommandSyntaxException e) {
                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                return 0;
                                            }

                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                            // In squad_attack_target the target is found before
                                            // the squad is looked up, so a missing target is
                                            // reported first.
                                            class_1309 targetEntity = getPlayerLookTargetEntity(player, 200);
                                            if (targetEntity == null) {
                                                source.method_9213(class_2561.method_43470("No target entity found in your line of sight"));
                                                return 0;
                                            }

                                            // Same three missing-squad conditions as the other
                                            // squad commands.
                                            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());
                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                source.method_9213(class_2561.method_43470("Squad #" + squadNumber + " does not exist"));
                                                return 0;
                                            }

                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

                                            // There is no empty-group check here. When no member
                                            // resolves or passes the control check, successCount
                                            // stays 0, the success line still reports 0 units, and
                                            // the result is 0.
                                            int successCount = 0;
                                            for (java.util.UUID entityUUID : squad.getEntityUUIDs()) {
                                                // Members that do not resolve or are not combat
                                                // units are skipped without a message.
                                                class_1297 entity = world.method_14190(entityUUID);
                                                if (entity instanceof BaseCombatEntity combatEntity) {
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        source.method_9213(class_2561.method_43470("You don't have permission to control some units in this squad"));
                                                        continue;
                                                    }

                                                    // Each controllable member gets its own
                                                    // TargetAttackGoal built the same way as in
                                                    // attack_target.
                                                    TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                                            combatEntity, 1.0, combatEntity.getAttackReach(), targetEntity);
                                                    // Goals are cleared and the new goal is added one
                                                    // member at a time, so a member rejected by the
                                                    // control check keeps its previous commanded goals.
                                                    combatEntity.clearCommandedGoals();
                                                    combatEntity.addCustomGoal(1, targetAttackGoal);
                                                    successCount++;
                                                }
                                            }

                                            final int finalSuccessCount = successCount;
                                            final String targetName = targetEntity.method_5477().getString();
                                            source.method_9226(() -> class_2561.method_43470("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to attack target: " + targetName), true);
                                            return successCount;
                                        })
                                )
                        )
                        .then(class_2170.<class_2168>method_9247("add_to_squad")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.<class_2168, Integer>method_9244("squad_number", IntegerArgumentType.integer(0))
                                        .executes(context -> {
                                            // add_to_squad without a selector adds the one living
                                            // entity found on the player's view ray. Every check
                                            // runs before the squad list is touched, so a failure
                                            // leaves getSquads() as it was.
                                            class_2168 source = context.getSource();
                                            class_1657 player = null;
                                            try {
                                                player = source.method_9207();
                                            } catch (CommandSyntaxException e) {
                                                source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                return 0;
                                            }

                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                            // getPlayerLookTargetEntity returns a class_1309,
                                            // which is held here as class_1297 and narrowed by the
                                            // BaseCombatEntity test below.
                                            class_1297 targetEntity = getPlayerLookTargetEntity(player, 200);
                                            if (targetEntity == null) {
                                                source.method_9213(class_2561.method_43470("No target entity found in your line of sight"));
                                                return 0;
                                            }

                                            // A living entity that is not a combat unit is
                                            // refused, because squad commands act only on
                                            // BaseCombatEntity members.
                                            if (!(targetEntity instanceof BaseCombatEntity)) {
                                                source.method_9213(class_2561.method_43470("Target entity is not a valid combat unit"));
                                                return 0;
                                            }

                                            // Control is checked before any squad is created, so a
                                            // rejected entity never causes empty padding squads.
                                            if (!ServerRelationHelper.hasControlOver(player, targetEntity)) {
                                                source.method_9213(class_2561.method_43470("You don't have permission to control " + targetEntity.method_5477().getString()));
                                                return 0;
                                            }

                                            // computeIfAbsent creates this player's squad list the
                                            // first time the player adds to any squad.
                                            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(
                                                    player.method_5667(), k -> new ArrayList<>());

                                            // Squad numbers are list positions, so every missing
                                            // slot up to squad_number gets an empty squad. For
                                            // example, a player with one squad who adds to squad 3
                                            // gets empty squads at 1 and 2 plus squad 3 to receive
                                            // the unit, four in all.
                                            while (playerSquads.size() <= squadNumber) {
                                                playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                                            }

                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            List<java.util.UUID> squadEntityUUIDs = squad.getEntityUUIDs();
                                            // Membership is by UUID and duplicates are refused. A
                                            // duplicate returns 0 after any padding above has
                                            // already run.
                                            if (!squadEntityUUIDs.contains(targetEntity.method_5667())) {
                                                squadEntityUUIDs.add(targetEntity.method_5667());
                                                // The updated list is passed back through
                                                // setEntityUUIDs, and the squad is stored again in
                                                // its slot.
                                                squad.setEntityUUIDs(squadEntityUUIDs);
                                                playerSquads.set(squadNumber, squad);
                                            } else {
                                                source.method_9213(class_2561.method_43470("Target entity is already in squad #" + squadNumber));
                                                return 0;
                                            }

                                            // The player's list is put back into the map under the
                                            // player's UUID.
                                            SelectionSystem.getSquads().put(player.method_5667(), playerSquads);

                                            final String targetName = targetEntity.method_5477().getString();
                                            source.method_9226(() -> class_2561.method_43470("Successfully added " + targetName + " to squad #" + squadNumber), true);
                                            // A single add always affects exactly one unit, so
                                            // success returns 1.
                                            return 1;
                                        })
                                        .then(class_2170.<class_2168, class_2300>method_9244("entities", class_2186.method_9306())
                                                .executes(context -> {
                                                    // The selector form adds every selected combat unit
                                                    // the player controls, and non-combat entities are
                                                    // skipped without a message.
                                                    class_2168 source = context.getSource();
                                                    class_1657 player = null;
                                                    try {
                                                        player = source.method_9207();
                                                    } catch (CommandSyntaxException e) {
                                                        source.method_9213(class_2561.method_43470("This command must be executed by a player"));
                                                        return 0;
                                                    }

                                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                                    List<BaseCombatEntity> entitiesToAdd = new ArrayList<>();

                                                    for (class_1297 entity : class_2186.method_9317(context, "entities")) {
                                                        if (entity instanceof BaseCombatEntity combatEntity) {
                                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                source.method_9213(class_2561.method_43470("You don't have permission to control " + entity.method_5477().getString()));
                                                                continue;
                                                            }
                                                            entitiesToAdd.add(combatEntity);
                                                        }
                                                    }

                                                    // All filtering happens before computeIfAbsent and
                                                    // the padding loop, so an empty selection leaves the
                                                    // squad map unchanged.
                                                    if (entitiesToAdd.isEmpty()) {
                                                        source.method_9213(class_2561.method_43470("No valid units could be added to squad"));
                                                        return 0;
                                                    }

                                                    List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(
                                                            player.method_5667(), k -> new ArrayList<>());

                                                    // Same padding as the single add: slots up to
                                                    // squad_number are filled with empty squads.
                                                    while (playerSquads.size() <= squadNumber) {
                                                        playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                                                    }

                                                    SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                                    List<java.util.UUID> squadEntityUUIDs = squad.getEntityUUIDs();

                                                    // Each unit not yet listed is appended and counted,
                                                    // and units already present are not. For example,
                                                    // three units with one already in the squad report
                                                    // 2.
                                                    int successCount = 0;
                                                    for (BaseCombatEntity entity : entitiesToAdd) {
                                                        if (!squadEntityUUIDs.contains(entity.method_5667())) {
                                                            squadEntityUUIDs.add(entity.method_5667());
                                                            successCount++;
                                                        }
                                                    }

                                                    // The squad, the list slot and the map entry are
                                                    // written back only when at least one unit was
                                                    // added.
                                                    if (successCount > 0) {
                                                        squad.setEntityUUIDs(squadEntityUUIDs);
                                                        playerSquads.set(squadNumber, squad);
                                                        SelectionSystem.getSquads().put(player.method_5667(), playerSquads);

                                                        int finalSuccessCount = successCount;
                                                        source.method_9226(() -> class_2561.method_43470("Successfully added " + finalSuccessCount + " units to squad #" + squadNumber), true);
                                                    } else {
                                                        // Reached when every selected unit was already a
                                                        // member of the squad.
                                                        source.method_9213(class_2561.method_43470("No new units were added to squad #" + squadNumber));
                                                    }

                                                    return successCount;
                                                })
                                        )
                                )
                        )
        );
    }

    /**
     * Casts a ray from player.method_33571() along method_5828(1.0f) scaled by maxDistance. When
     * the result type differs from class_239.class_240.field_1333 it returns that result's
     * method_17777 position. Otherwise it returns the ray's end point with each coordinate cast to
     * int, which truncates toward zero, so an end point of (-3.7, 70.2, 12.9) becomes (-3, 70,
     * 12).
     */
    private static class_2338 getPlayerLookTargetPos(class_1657 player, int maxDistance) {
        class_243 startPos = player.method_33571();
        class_243 lookVec = player.method_5828(1.0f);
        // endPos is the start plus the view vector times maxDistance. With a view vector of (0, 0,
        // 1), a start of (10.5, 64.0, 0.2) and 200, it is (10.5, 64.0, 200.2).
        class_243 endPos = startPos.method_1031(
                lookVec.field_1352 * maxDistance,
                lookVec.field_1351 * maxDistance,
                lookVec.field_1350 * maxDistance
        );

        // The ray runs through the player's own world from startPos to endPos with the field_17558
        // and field_1348 options and the player as the context entity.
        class_3965 blockResult = player.method_37908().method_17742(
                new class_3959(
                        startPos,
                        endPos,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        player
                )
        );

        // Any result type other than field_1333 counts as a hit, and the block position is
        // returned rather than the exact hit point.
        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            return blockResult.method_17777();
        }

        // Fallback when nothing is hit: the far end of the ray, truncated per coordinate as in the
        // example above.
        return new class_2338((int)endPos.field_1352, (int)endPos.field_1351, (int)endPos.field_1350);
    }

    /**
     * Finds the nearest living entity other than the player whose bounding box, grown by 0.3, the
     * view ray crosses before any block hit, and returns null when none qualifies. The ray is
     * built exactly as in getPlayerLookTargetPos.
     */
    private static class_1309 getPlayerLookTargetEntity(class_1657 player, int maxDistance) {
        class_243 startPos = player.method_33571();
        class_243 lookVec = player.method_5828(1.0f);
        class_243 endPos = startPos.method_1031(
                lookVec.field_1352 * maxDistance,
                lookVec.field_1351 * maxDistance,
                lookVec.field_1350 * maxDistance
        );

        class_3965 blockResult = player.method_37908().method_17742(
                new class_3959(
                        startPos,
                        endPos,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        player
                )
        );

        // blockDistance starts at Double.MAX_VALUE, so with no block hit every entity hit passes
        // the distance < blockDistance test. On a hit it holds the method_1025 value from the
        // start to the exact hit point.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            blockDistance = startPos.method_1025(blockResult.method_17784());
        }

        // closestEntity and closestDistance track the best candidate so far, and starting at
        // Double.MAX_VALUE lets the first ray hit always be taken.
        class_1309 closestEntity = null;
        double closestDistance = Double.MAX_VALUE;

        // The search box is a cube that reaches maxDistance from the start on every axis, 400
        // across for the callers' 200. It only limits the candidates, and the ray test below does
        // the exact filtering.
        class_238 searchBox = new class_238(
                startPos.field_1352 - maxDistance, startPos.field_1351 - maxDistance, startPos.field_1350 - maxDistance,
                startPos.field_1352 + maxDistance, startPos.field_1351 + maxDistance, startPos.field_1350 + maxDistance
        );

        // Candidates are every entity method_8335 returns for that box, with the player passed as
        // the first argument.
        List<class_1297> entities = player.method_37908().method_8335(player, searchBox);

        for (class_1297 entity : entities) {
            // Only living, method_5805() entities of type class_1309 are tested, and the != player
            // test keeps the caster out of its own ray.
            if (entity != player && entity.method_5805() && entity instanceof class_1309) {
                // Each box is grown by 0.3 through method_1014 before the test. method_992 then
                // returns an Optional point where the segment from the start to start plus lookVec
                // times maxDistance meets the box, or empty when it misses.
                class_238 entityBox = entity.method_5829().method_1014(0.3);
                java.util.Optional<class_243> hitPos = entityBox.method_992(startPos, startPos.method_1019(lookVec.method_1021(maxDistance)));

                if (hitPos.isPresent()) {
                    double distance = startPos.method_1025(hitPos.get());
                    // Both distances use method_1025 from the same start, so they compare
                    // directly. An entity is taken only if it is nearer than the current best and
                    // nearer than the block hit. For example, with a block at 25 and entities at 9
                    // and 16, the entity at 9 wins, and an entity at 36 loses to the block.
                    if (distance < closestDistance && distance < blockDistance) {
                        // The cast is guaranteed by the instanceof class_1309 test above.
                        closestEntity = (class_1309) entity;
                        closestDistance = distance;
                    }
                }
            }
        }

        return closestEntity;
    }

    /**
     * Spawns one mod combat unit at the command source's position. It looks the type up as
     * hundred_years_war:<entityName>, builds the entity, sets owner, position, level and
     * equipment, adds it to the world, then sets its home position and reports the result. A name
     * that does not resolve, or whose instance is not a BaseCombatEntity, only sends Failed to
     * summon entity.
     */
    @SuppressWarnings({"unchecked"})
    public static void summonEntity(class_2168 source, String entityName, int entityLevel, int equipmentLevel, class_1297 owner) throws CommandSyntaxException {
        class_1937 world = source.method_9225();

        String fullEntityName = "hundred_years_war:" + entityName;
        // class_1299.method_5898 returns an Optional, and orElse(null) turns an unknown name into
        // null for the check below.
        class_1299<?> entityType = class_1299.method_5898(fullEntityName).orElse(null);

        // The && short-circuit keeps method_5883 from running on a null type. The method is called
        // twice: the first instance only serves the type test, and the second is the one that is
        // configured and spawned.
        if (entityType != null && entityType.method_5883(world) instanceof BaseCombatEntity) {
            BaseCombatEntity entity = (BaseCombatEntity)entityType.method_5883(world);
            assert entity != null;
            // Only a class_1657 owner is recorded, by UUID through method_6732. Any other owner,
            // or null, leaves the unit unowned.
            if (owner instanceof class_1657 player) {
                entity.method_6732(player.method_5667());
            }

            // The position comes from the three components of the source's method_9222(), and both
            // angle arguments are 0.0f.
            entity.method_5808(source.method_9222().field_1352, source.method_9222().field_1351, source.method_9222().field_1350, 0.0f, 0.0f);

            // Levelling runs only for a positive entityLevel. The unit is reset to level 1 with 0
            // experience and levelUp is called entityLevel - 1 times, so level 4 means three
            // calls. Experience is set to 0 again after the loop, so the last experience write is
            // 0. A level of 0 or below keeps whatever the new entity starts with.
            if (entityLevel > 0) {
                entity.setLevel(1);
                entity.setExperiencePoints(0);
                for (int i = 1; i < entityLevel; i++) {
                    entity.levelUp();
                }
                entity.setExperiencePoints(0);
            }

            // setEquipment runs for any equipmentLevel, including 0 and negative values, while the
            // feedback mentions the equipment level only when it is above 0.
            entity.setEquipment(equipmentLevel);

            // The entity is added with method_8649 before its home is set, and setHomePosition
            // then reads the entity's method_24515() at the position set above.
            world.method_8649(entity);

            entity.setHomePosition(entity.method_24515());

            // For example, entityLevel 3 with equipmentLevel 0 gives Successfully summoned <name>
            // (Entity Level: 3), and both suffixes are left out when both values are 0 or below.
            source.method_9226(() -> class_2561.method_43470("Successfully summoned " + entityName + (entityLevel > 0 ? " (Entity Level: " + entityLevel + ")" : "") + (equipmentLevel > 0 ? " (Equipment Level: " + equipmentLevel + ")" : "")), true);
        } else {
            // Covers both an unknown name and a known type that is not a combat unit, and the
            // caller still returns 1 in either case.
            source.method_9213(class_2561.method_43470("Failed to summon entity"));
        }
    }

}
