/*
 * Builds the /hyw command tree on a Brigadier dispatcher, after letting several sibling command
 * classes register their own trees. The handlers summon combat units, set attack strategies, start
 * and stop following, move units plainly or in formation, order attacks on a target, keep numbered
 * per-player squads, set idle facing and report a unit's owner. Most handlers share one flow:
 * resolve the player, collect BaseCombatEntity instances from an entity selector or from the
 * player's squad list in SelectionSystem's shared map, and keep those
 * ServerRelationHelper.hasControlOver allows. The survivors go to FormationManager, the follow
 * setters or a fresh TargetAttackGoal. Destination blocks and targets come from two ray helpers
 * that look up to 200 blocks along the player's view, and each handler returns how many units it
 * affected, with 0 on failure.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Holds only static members: three suggestion providers, the registration method, the two view-ray
 * helpers, and the name-resolution and summon helpers that the command lambdas call. Nothing here
 * keeps state between commands; squad state lives in the map returned by
 * SelectionSystem.getSquads().
 */
public class Commands {
    /**
     * Tab completion for the summon entity name. It walks every registered entity type and keeps
     * those in the hundred_years_war namespace whose newly created instance, made in the source's
     * level, is a BaseCombatEntity. Only the path is suggested, because resolveHywEntityType adds
     * the namespace back. The test instances are never added to the world, but one is created per
     * namespace type on each suggestion request.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_HYW_ENTITIES =
        (context, builder) -> SharedSuggestionProvider.suggest(
            StreamSupport.stream(BuiltInRegistries.ENTITY_TYPE.spliterator(), false)
                .filter(entityType -> {
                    ResourceLocation registryName = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
                    // The registry key is checked for null before its namespace is read, so a type
                    // without a key is dropped instead of throwing inside the suggestion stream.
                    return registryName != null
                        && registryName.getNamespace().equals("hundred_years_war")
                        && entityType.create(context.getSource().getLevel()) instanceof BaseCombatEntity;
                })
                .map(entityType -> BuiltInRegistries.ENTITY_TYPE.getKey(entityType).getPath())
                .collect(Collectors.toList()),
            builder
        );

    /**
     * Suggests equipment tiers for the entity name already typed. The name is resolved the same
     * way summon resolves it, and each int from UnitTierRegistry.getSupportedTiers becomes a
     * string; for example, tiers {1, 2, 3} show as "1", "2", "3". These are hints only, since the
     * argument accepts any integer and summonEntity normalizes it later.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_HYW_EQUIPMENT_LEVELS =
        (context, builder) -> {
            EntityType<?> entityType = resolveHywEntityType(StringArgumentType.getString(context, "entity"));
            // An unknown or unparseable entity name yields an empty suggestion list rather than an
            // error, so typing can continue.
            if (entityType == null) {
                return builder.buildFuture();
            }
            return SharedSuggestionProvider.suggest(
                Arrays.stream(UnitTierRegistry.getSupportedTiers(entityType))
                    .mapToObj(String::valueOf)
                    .collect(Collectors.toList()),
                builder
            );
        };

    /**
     * Suggests the id of each AttackStrategy constant. resolveAttackStrategy matches these same
     * ids exactly, so a suggested value always resolves.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ATTACK_STRATEGIES =
        (context, builder) -> SharedSuggestionProvider.suggest(
            Arrays.stream(AttackStrategy.values())
                .map(AttackStrategy::getId)
                .collect(Collectors.toList()),
            builder
        );

    /**
     * Entry point for command registration. The sibling classes register their own command trees
     * on the same dispatcher first, and then the /hyw literal is built here. Permission level 2 is
     * attached per subcommand (and for summon on its entity argument), so the owner subcommand has
     * no permission requirement.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        AiCommands.register(dispatcher);
        PlayerRelationCommands.register(dispatcher);
        StructureCommands.register(dispatcher);
        RoadCommands.register(dispatcher);
        GroupPathCommands.register(dispatcher);
        RtsFreecamCommands.register(dispatcher);
        GenCommands.register(dispatcher);
        ChunkLoadTestCommands.register(dispatcher);
        ChunkPreheatCommands.register(dispatcher);

        // 基础命令 /hyw
        dispatcher.register(net.minecraft.commands.Commands.literal("hyw")
            .then(net.minecraft.commands.Commands.literal("summon")
                .then(net.minecraft.commands.Commands.argument("entity", StringArgumentType.word())
                    .suggests(SUGGEST_HYW_ENTITIES)
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> {
                        // Bare "/hyw summon <entity>" uses entity level 1, equipment level 0 and
                        // no owner. Because 1 is greater than 0, summonEntity still applies level
                        // stats to a unit summoned this way.
                        String entityName = StringArgumentType.getString(context, "entity");
                        CommandSourceStack source = context.getSource();
                        // The five-argument executeSummon skips strategy lookup, so the unit keeps
                        // whatever attack strategy it gets at creation.
                        return executeSummon(source, entityName, 1, 0, null);
                    })
                    .then(net.minecraft.commands.Commands.argument("entity_level", IntegerArgumentType.integer())
                        .executes(context -> {
                            String entityName = StringArgumentType.getString(context, "entity");
                            // entity_level is an unbounded integer. Zero or a negative value makes
                            // summonEntity skip applyLevelWithStats, and it also leaves the level
                            // out of the success message.
                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                            CommandSourceStack source = context.getSource();
                            return executeSummon(source, entityName, entityLevel, 0, null);
                        })
                        .then(net.minecraft.commands.Commands.argument("equipment_level", IntegerArgumentType.integer())
                            .suggests(SUGGEST_HYW_EQUIPMENT_LEVELS)
                            .executes(context -> {
                                String entityName = StringArgumentType.getString(context, "entity");
                                int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                // The equipment level is passed through as typed; summonEntity
                                // runs it through UnitTierRegistry.normalizeTier for this entity
                                // type before it reaches the unit.
                                int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                CommandSourceStack source = context.getSource();
                                return executeSummon(source, entityName, entityLevel, equipmentLevel, null);
                            })
                            .then(net.minecraft.commands.Commands.argument("owner", EntityArgument.player())
                                .executes(context -> {
                                    String entityName = StringArgumentType.getString(context, "entity");
                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                    int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                    CommandSourceStack source = context.getSource();
                                    // EntityArgument.getPlayer resolves the owner selector to one
                                    // online player; summonEntity stores that player's UUID as the
                                    // owner.
                                    return executeSummon(source, entityName, entityLevel, equipmentLevel, EntityArgument.getPlayer(context, "owner"));
                                })
                                .then(net.minecraft.commands.Commands.argument("strategy", StringArgumentType.word())
                                    .suggests(SUGGEST_ATTACK_STRATEGIES)
                                    .executes(context -> {
                                        String entityName = StringArgumentType.getString(context, "entity");
                                        int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                        int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                        String strategyId = StringArgumentType.getString(context, "strategy");
                                        CommandSourceStack source = context.getSource();
                                        // The six-argument overload validates the strategy id
                                        // first, so an unknown id aborts with a failure message
                                        // before any entity is created.
                                        return executeSummon(source, entityName, entityLevel, equipmentLevel, EntityArgument.getPlayer(context, "owner"), strategyId);
                                    })))
                            .then(net.minecraft.commands.Commands.argument("strategy", StringArgumentType.word())
                                .suggests(SUGGEST_ATTACK_STRATEGIES)
                                .executes(context -> {
                                    String entityName = StringArgumentType.getString(context, "entity");
                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                    int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                    String strategyId = StringArgumentType.getString(context, "strategy");
                                    CommandSourceStack source = context.getSource();
                                    // This branch sits under equipment_level but skips the owner,
                                    // so the unit is summoned unowned with an explicit strategy.
                                    return executeSummon(source, entityName, entityLevel, equipmentLevel, null, strategyId);
                                })))
                        .then(net.minecraft.commands.Commands.argument("owner", EntityArgument.player())
                            .executes(context -> {
                                String entityName = StringArgumentType.getString(context, "entity");
                                int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                CommandSourceStack source = context.getSource();
                                // The owner branch under entity_level fixes equipment level at 0,
                                // the same default used when equipment is omitted anywhere in the
                                // summon tree.
                                return executeSummon(source, entityName, entityLevel, 0, EntityArgument.getPlayer(context, "owner"));
                            })
                            .then(net.minecraft.commands.Commands.argument("strategy", StringArgumentType.word())
                                .suggests(SUGGEST_ATTACK_STRATEGIES)
                                .executes(context -> {
                                    String entityName = StringArgumentType.getString(context, "entity");
                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                    String strategyId = StringArgumentType.getString(context, "strategy");
                                    CommandSourceStack source = context.getSource();
                                    // Owner and strategy without an equipment level: equipment
                                    // defaults to 0 and the strategy id is still checked before
                                    // summoning.
                                    return executeSummon(source, entityName, entityLevel, 0, EntityArgument.getPlayer(context, "owner"), strategyId);
                                })))
                        .then(net.minecraft.commands.Commands.argument("strategy", StringArgumentType.word())
                            .suggests(SUGGEST_ATTACK_STRATEGIES)
                            .executes(context -> {
                                String entityName = StringArgumentType.getString(context, "entity");
                                int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                String strategyId = StringArgumentType.getString(context, "strategy");
                                CommandSourceStack source = context.getSource();
                                // The shortest form that sets a strategy; no owner and equipment
                                // level 0.
                                return executeSummon(source, entityName, entityLevel, 0, null, strategyId);
                            })))))
            .then(net.minecraft.commands.Commands.literal("strategy")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("targets", EntityArgument.entities())
                    .then(net.minecraft.commands.Commands.argument("strategy", StringArgumentType.word())
                        .suggests(SUGGEST_ATTACK_STRATEGIES)
                        .executes(context -> executeSetAttackStrategy(
                            context.getSource(),
                            EntityArgument.getEntities(context, "targets"),
                            StringArgumentType.getString(context, "strategy")
                        )))))
            .then(net.minecraft.commands.Commands.literal("follow")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("soldier", EntityArgument.entities())
                    .then(net.minecraft.commands.Commands.argument("target", EntityArgument.entity())
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // player stays null when the source is not a player, such as the
                            // console or a command block. In that case the control check below is
                            // skipped and every selected combat unit is commanded.
                            Player player = null;
                            try {
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException ignored) {}
                            int successCount = 0;

                            // Each selected entity is handled on its own, so one refusal or wrong
                            // type sends a failure message but does not stop the rest of the
                            // selection.
                            for (Entity soldier : EntityArgument.getEntities(context, "soldier")) {
                                if (soldier instanceof BaseCombatEntity combatEntity) {
                                    // Control is checked per unit against the executing player; a
                                    // refused unit is skipped with a message naming it.
                                    if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                        source.sendFailure(Component.literal("You don't have permission to control " + soldier.getName().getString()));
                                        continue;
                                    }
                                    // The target selector is resolved inside the loop, once per
                                    // soldier. A target that is not a LivingEntity therefore sends
                                    // its failure message once for every combat unit in the
                                    // selection.
                                    Entity targetEntity = EntityArgument.getEntity(context, "target");
                                    if (targetEntity instanceof LivingEntity livingTarget) {
                                        // Goals left by earlier move or attack commands are
                                        // removed before the follow target is installed, so the
                                        // unit carries only the new order.
                                        combatEntity.clearCommandedGoals();
                                        combatEntity.setFollowTarget(livingTarget);
                                        successCount++;
                                    } else {
                                        source.sendFailure(Component.literal("Target " + targetEntity.getName().getString() + " is not a valid follow target"));
                                    }
                                } else {
                                    // Non-combat entities in the selector are reported by name
                                    // rather than skipped silently, unlike the move commands,
                                    // which drop them without a message.
                                    source.sendFailure(Component.literal("Entity " + soldier.getName().getString() + " is not a controllable combat unit"));
                                }
                            }

                            // Per-unit failure messages are still sent when some units succeed, so
                            // a mixed selection produces both failures and one summary success.
                            if (successCount > 0) {
                                int finalSuccessCount = successCount;
                                // sendSuccess takes a supplier, which can capture only effectively
                                // final locals; the counter is copied into finalSuccessCount for
                                // that reason, a pattern repeated throughout the file.
                                source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalSuccessCount + " units to follow target"), true);
                            } else {
                                source.sendFailure(Component.literal("No units were successfully set to follow"));
                            }

                            return successCount;
                        }))))
            .then(net.minecraft.commands.Commands.literal("stop_follow")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("soldier", EntityArgument.entities())
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Player player = null;
                        try {
                            // As with follow, a non-player source leaves player null and skips the
                            // control check.
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException ignored) {}
                        int successCount = 0;

                        for (Entity soldier : EntityArgument.getEntities(context, "soldier")) {
                            if (soldier instanceof BaseCombatEntity combatEntity) {
                                if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                    source.sendFailure(Component.literal("You don't have permission to control " + soldier.getName().getString()));
                                    continue;
                                }
                                // Only units with an active follow target count. Units that were
                                // not following are skipped without a message and do not raise the
                                // count.
                                if (combatEntity.getActiveFollowTargetEntity() != null) {
                                    combatEntity.clearFollowTargets();
                                    // Home position is reset to the block the unit now stands on,
                                    // so its home is where it stopped rather than a position
                                    // stored before the follow began.
                                    combatEntity.setHomePosition(combatEntity.blockPosition());
                                    successCount++;
                                }
                            } else {
                                source.sendFailure(Component.literal("Entity " + soldier.getName().getString() + " is not a controllable combat unit"));
                            }
                        }

                        if (successCount > 0) {
                            int finalSuccessCount = successCount;
                            source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units to stop following"), true);
                        } else {
                            // This message also appears when every selected unit was refused or
                            // was not a combat unit, because all of those cases leave the count at
                            // 0.
                            source.sendFailure(Component.literal("No units were following a target"));
                        }

                        return successCount;
                    })))
            .then(net.minecraft.commands.Commands.literal("squad_follow")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .then(net.minecraft.commands.Commands.argument("target", EntityArgument.entity())
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Player player = null;
                            try {
                                // Unlike follow and stop_follow, the squad commands need a player,
                                // because squads are stored under the player's UUID and control is
                                // always checked.
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            // IntegerArgumentType.integer(0) already rejects negative numbers, so
                            // the existence check below needs only the upper bound.
                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                            Entity targetEntity = EntityArgument.getEntity(context, "target");
                            if (!(targetEntity instanceof LivingEntity livingTarget)) {
                                source.sendFailure(Component.literal("Target " + targetEntity.getName().getString() + " is not a valid follow target"));
                                return 0;
                            }

                            // Shared squad map from SelectionSystem, keyed by player UUID; each
                            // value is an index-addressed list where a slot may be null. The
                            // follow commands only read it, while add_to_squad writes to it.
                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                            List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                            // Three cases fail: the player has no squad list, the index is past
                            // its end, or the slot is null. For example, with two squads, number 2
                            // fails because valid indexes are 0 and 1.
                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                return 0;
                            }

                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                            // Entities are looked up in the player's current level through the
                            // accessor, so squad members in another dimension resolve to null and
                            // are skipped.
                            ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                            int successCount = 0;

                            for (UUID entityUUID : squad.getEntityUUIDs()) {
                                // Squads store UUIDs, not entity references. A member that has
                                // died, been removed or is not loaded returns null, fails the
                                // instanceof test and is skipped, while its UUID stays in the
                                // squad.
                                Entity entity = world.getEntity(entityUUID);
                                if (entity instanceof BaseCombatEntity combatEntity) {
                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                        // The same generic message is sent once per refused unit,
                                        // so a squad with three foreign units prints it three
                                        // times.
                                        source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                        continue;
                                    }
                                    combatEntity.clearCommandedGoals();
                                    // Every controlled combat member gets the same living target,
                                    // after its earlier commanded goals have been cleared.
                                    combatEntity.setFollowTarget(livingTarget);
                                    successCount++;
                                }
                            }

                            if (successCount > 0) {
                                int finalSuccessCount = successCount;
                                // squadNumber is a lambda parameter local that is never
                                // reassigned, so the supplier can capture it directly without a
                                // copy.
                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to follow target"), true);
                            } else {
                                source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be set to follow"));
                            }

                            return successCount;
                        }))))
            .then(net.minecraft.commands.Commands.literal("squad_stop_follow")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Player player = null;
                        try {
                            // Requires a player for the same reason as squad_follow: the squad
                            // list is found by the executing player's UUID.
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                        Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                        List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                        // Same existence rule as the other squad commands: a missing list, an
                        // index at or past the end, or a null slot all fail.
                        if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                            source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                            return 0;
                        }

                        SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                        ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                        int successCount = 0;

                        for (UUID entityUUID : squad.getEntityUUIDs()) {
                            Entity entity = world.getEntity(entityUUID);
                            if (entity instanceof BaseCombatEntity combatEntity) {
                                if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                    source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                    continue;
                                }
                                // Mirrors stop_follow: only members with an active follow target
                                // are changed and counted, and each gets its current block as its
                                // new home position.
                                if (combatEntity.getActiveFollowTargetEntity() != null) {
                                    combatEntity.clearFollowTargets();
                                    combatEntity.setHomePosition(combatEntity.blockPosition());
                                    successCount++;
                                }
                            }
                        }

                        if (successCount > 0) {
                            int finalSuccessCount = successCount;
                            source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to stop following"), true);
                        } else {
                            // Also covers the case where no member resolved to a loaded combat
                            // unit in the player's level.
                            source.sendFailure(Component.literal("No units in squad #" + squadNumber + " were following a target"));
                        }

                        return successCount;
                    })))
            // squad_move 命令
            .then(net.minecraft.commands.Commands.literal("squad_move")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .then(net.minecraft.commands.Commands.argument("attack_move", BoolArgumentType.bool())
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Player player = null;
                            try {
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                            // attack_move only chooses the priority given to FormationManager; the
                            // same unit collection and destination are used either way.
                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");

                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                            List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                return 0;
                            }

                            // The destination is computed before the squad is gathered. A failed
                            // lookup therefore returns before any unit is touched, although
                            // getPlayerLookTargetPos as written never returns null.
                            BlockPos targetPos = getPlayerLookTargetPos(player, 200);

                            if (targetPos == null) {
                                source.sendFailure(Component.literal("Failed to get target position"));
                                return 0;
                            }

                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                            ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                            List<BaseCombatEntity> entities = new ArrayList<>();

                            // The squad is turned into a list of controlled, loaded combat units.
                            // Refused units are reported and dropped, and other entity types are
                            // dropped silently.
                            for (UUID entityUUID : squad.getEntityUUIDs()) {
                                Entity entity = world.getEntity(entityUUID);
                                if (entity instanceof BaseCombatEntity combatEntity) {
                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                        source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                        continue;
                                    }
                                    entities.add(combatEntity);
                                }
                            }

                            // This runs after filtering, so a squad whose members are all
                            // unloaded, dead or refused fails here instead of calling
                            // FormationManager with an empty list.
                            if (entities.isEmpty()) {
                                source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be commanded"));
                                return 0;
                            }

                            int priority = attackMove ? 3 : 1; // 优先级 1 为普通移动，3 为攻击移动
                            // The whole list goes to FormationManager in one call, with the
                            // destination from the view ray. The final argument is false in every
                            // move and formMove call in this file.
                            FormationManager.move(entities, targetPos, priority, false);

                            int finalEntityCount = entities.size();
                            if (attackMove) {
                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to attack-move to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                            } else {
                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to move to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                            }

                            // The result is the number of units handed to FormationManager, not a
                            // count of units confirmed to have arrived.
                            return entities.size();
                        }))))
            // squad_form_move 命令
            .then(net.minecraft.commands.Commands.literal("squad_form_move")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .then(net.minecraft.commands.Commands.argument("attack_move", BoolArgumentType.bool())
                        .then(net.minecraft.commands.Commands.argument("formation_type", StringArgumentType.word())
                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                new String[]{"loose", "tight", "line", "line_loose", "circle", "wedge"}, builder))
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                Player player = null;
                                try {
                                    player = source.getPlayerOrException();
                                } catch (CommandSyntaxException e) {
                                    source.sendFailure(Component.literal("This command must be executed by a player"));
                                    return 0;
                                }

                                int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                // Formation names are suggested, but the word argument accepts any
                                // word, and the string reaches FormationManager.formMove
                                // unchanged. How an unsuggested name is handled is left to
                                // formMove.
                                String formationType = StringArgumentType.getString(context, "formation_type");

                                Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                // Checked before the view ray is cast, so a bad squad number fails
                                // without computing a destination.
                                if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                    source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                    return 0;
                                }

                                BlockPos targetPos = getPlayerLookTargetPos(player, 200);

                                if (targetPos == null) {
                                    source.sendFailure(Component.literal("Failed to get target position"));
                                    return 0;
                                }

                                SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                                List<BaseCombatEntity> entities = new ArrayList<>();

                                for (UUID entityUUID : squad.getEntityUUIDs()) {
                                    Entity entity = world.getEntity(entityUUID);
                                    if (entity instanceof BaseCombatEntity combatEntity) {
                                        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                            source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                            continue;
                                        }
                                        entities.add(combatEntity);
                                    }
                                }

                                if (entities.isEmpty()) {
                                    source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be commanded"));
                                    return 0;
                                }

                                int priority = attackMove ? 3 : 1;
                                // Same group hand-off as squad_move, except that the formation
                                // name is also passed so the units are arranged by type around
                                // targetPos.
                                FormationManager.formMove(entities, targetPos, priority, false, formationType);

                                int finalEntityCount = entities.size();
                                if (attackMove) {
                                    // The success text names the formation type as typed, plus the
                                    // destination block coordinates.
                                    source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation attack-move (" + formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                } else {
                                    source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation move (" + formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                }

                                return entities.size();
                            })))))
            // move 命令 - 普通移动到玩家指定位置
            .then(net.minecraft.commands.Commands.literal("move")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("entities", EntityArgument.entities())
                    .then(net.minecraft.commands.Commands.argument("attack_move", BoolArgumentType.bool())
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            Player player = null;
                            try {
                                // The move commands need a player because the destination comes
                                // from that player's view, even though units come from a selector.
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            // true sends an attack-move with priority 3 and false a plain move
                            // with priority 1, as the inline note below records.
                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");

                            // 获取玩家视线目标位置
                            BlockPos targetPos = getPlayerLookTargetPos(player, 200);

                            if (targetPos == null) {
                                source.sendFailure(Component.literal("Failed to get target position"));
                                return 0;
                            }

                            List<BaseCombatEntity> entities = new ArrayList<>();

                            // Selector entities that are not BaseCombatEntity are dropped without
                            // a message, and refused combat units are reported by name.
                            for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                if (entity instanceof BaseCombatEntity combatEntity) {
                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                        source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                        continue;
                                    }

                                    entities.add(combatEntity);
                                }
                            }

                            // Reached when the selector matched nothing usable, for example only
                            // players or other mobs, or only units owned by someone else.
                            if (entities.isEmpty()) {
                                source.sendFailure(Component.literal("No valid units could be commanded"));
                                return 0;
                            }

                            int priority = attackMove ? 3 : 1; // 优先级 1 为普通移动，3 为攻击移动
                            FormationManager.move(entities, targetPos, priority, false);

                            int finalEntityCount = entities.size();
                            if (attackMove) {
                                source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalEntityCount + " units to attack-move to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                            } else {
                                source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalEntityCount + " units to move to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                            }

                            // Returns the count given to FormationManager; with attack_move true
                            // this also counts units that may turn to fight on the way.
                            return entities.size();
                        }))))
            // form_move 命令 - 阵型移动到玩家指定位置
            .then(net.minecraft.commands.Commands.literal("form_move")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("entities", EntityArgument.entities())
                    .then(net.minecraft.commands.Commands.argument("attack_move", BoolArgumentType.bool())
                        .then(net.minecraft.commands.Commands.argument("formation_type", StringArgumentType.word())
                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                new String[]{"loose", "tight", "line", "line_loose", "circle", "wedge"}, builder))
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                Player player = null;
                                try {
                                    player = source.getPlayerOrException();
                                } catch (CommandSyntaxException e) {
                                    source.sendFailure(Component.literal("This command must be executed by a player"));
                                    return 0;
                                }

                                // Formation type is read as a free word, so names outside the
                                // suggested list still reach formMove.
                                boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                String formationType = StringArgumentType.getString(context, "formation_type");

                                // 获取玩家视线目标位置
                                BlockPos targetPos = getPlayerLookTargetPos(player, 200);

                                if (targetPos == null) {
                                    source.sendFailure(Component.literal("Failed to get target position"));
                                    return 0;
                                }

                                List<BaseCombatEntity> entities = new ArrayList<>();

                                // Same filtering as move: other entity types are dropped silently,
                                // and refused combat units are reported and skipped.
                                for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                    if (entity instanceof BaseCombatEntity combatEntity) {
                                        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                            source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                            continue;
                                        }

                                        entities.add(combatEntity);
                                    }
                                }

                                if (entities.isEmpty()) {
                                    source.sendFailure(Component.literal("No valid units could be commanded"));
                                    return 0;
                                }

                                // 使用阵型移动
                                int priority = attackMove ? 3 : 1; // 优先级 1 为普通移动，3 为攻击移动
                                // The priority chosen above and the raw formation name go to
                                // FormationManager together with the filtered list.
                                FormationManager.formMove(entities, targetPos, priority, false, formationType);

                                int finalEntityCount = entities.size();
                                if (attackMove) {
                                    source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalEntityCount + " units to formation attack-move (" + formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                } else {
                                    source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalEntityCount + " units to formation move (" + formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                }

                                // The count of units in the formation order, which equals the size
                                // of the filtered list.
                                return entities.size();
                            })))))
            // attack_target 命令
            .then(net.minecraft.commands.Commands.literal("attack_target")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("entities", EntityArgument.entities())
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Player player = null;
                        try {
                            // A player is needed because the attack target is found by casting
                            // along that player's view.
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        // 获取玩家视线目标实体
                        LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);

                        if (targetEntity == null) {
                            source.sendFailure(Component.literal("No target entity found in your line of sight"));
                            return 0;
                        }

                        List<BaseCombatEntity> entities = new ArrayList<>();

                        // Controlled combat units from the selector are collected first, and
                        // NonCombatUnit types are removed as a separate step afterwards.
                        for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                            if (entity instanceof BaseCombatEntity combatEntity) {
                                if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                    source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                    continue;
                                }

                                entities.add(combatEntity);
                            }
                        }

                        // 排除非作战单位
                        entities.removeIf(entity -> entity instanceof NonCombatUnit);

                        // This check runs after NonCombatUnit removal, so a selection made only of
                        // non-combat units fails here with the generic message.
                        if (entities.isEmpty()) {
                            source.sendFailure(Component.literal("No valid units could be commanded"));
                            return 0;
                        }

                        // 清除这些单位的寻路任务
                        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);

                        // 为每个实体设置攻击目标
                        int successCount = 0;
                        // Runs after the pathing tasks for this same list were cleared. Each unit
                        // gets its own TargetAttackGoal with speed 1.0 and its own getAttackReach
                        // value, all aimed at the one shared target.
                        for (BaseCombatEntity combatEntity : entities) {
                            // 创建 TargetAttackGoal
                            TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                    combatEntity,
                                    1.0, // speed
                                    combatEntity.getAttackReach(),
                                    targetEntity
                            );

                            // 清除现有目标并设置新目标，优先级为1
                            combatEntity.clearCommandedGoals();
                            // clearCommandedGoals runs before addCustomGoal for each unit, so
                            // repeated attack orders replace the earlier goal instead of stacking.
                            combatEntity.addCustomGoal(1, targetAttackGoal);
                            successCount++;
                        }

                        int finalSuccessCount = successCount;
                        String targetName = targetEntity.getName().getString(); // 提前保存目标名称
                        // Reached only with at least one unit, since the empty case returned
                        // earlier, so successCount is always positive here.
                        source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalSuccessCount + " units to attack target: " + targetName), true);

                        return successCount;
                    })))
            // squad_attack_target 命令
            .then(net.minecraft.commands.Commands.literal("squad_attack_target")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        Player player = null;
                        try {
                            // Requires a player both for the view-ray target and for finding the
                            // squad by UUID.
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                        // 获取玩家视线目标实体
                        LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                        // The target is resolved before the squad is checked, so with both missing
                        // the player sees the target failure first.
                        if (targetEntity == null) {
                            source.sendFailure(Component.literal("No target entity found in your line of sight"));
                            return 0;
                        }

                        Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                        List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                        // Same bounds and null-slot check as the other squad commands.
                        if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                            source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                            return 0;
                        }

                        SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                        ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                        List<BaseCombatEntity> squadEntities = new ArrayList<>();
                        // Unlike attack_target there is no empty check after filtering. If no
                        // eligible member remains, the loop does nothing, the success message
                        // reports 0 units and the command returns 0.
                        int successCount = 0;

                        // Members are resolved in the player's level, checked for control and
                        // collected; other types and unresolved UUIDs are skipped silently.
                        for (UUID entityUUID : squad.getEntityUUIDs()) {
                            Entity entity = world.getEntity(entityUUID);
                            if (entity instanceof BaseCombatEntity combatEntity) {
                                if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                    source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                    continue;
                                }

                                squadEntities.add(combatEntity);
                            }
                        }

                        // 排除非作战单位
                        squadEntities.removeIf(entity -> entity instanceof NonCombatUnit);

                        // 清除这些单位的寻路任务
                        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(squadEntities);

                        // Same per-unit goal set-up as attack_target: commanded goals cleared,
                        // then one TargetAttackGoal at priority 1 with speed 1.0 and the unit's
                        // own reach.
                        for (BaseCombatEntity combatEntity : squadEntities) {
                            // 创建 TargetAttackGoal
                            TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                    combatEntity,
                                    1.0, // speed
                                    combatEntity.getAttackReach(),
                                    targetEntity
                            );

                            // 清除现有目标并设置新目标，优先级为1
                            combatEntity.clearCommandedGoals();
                            combatEntity.addCustomGoal(1, targetAttackGoal);
                            successCount++;
                        }

                        int finalSuccessCount = successCount;
                        String targetName = targetEntity.getName().getString(); // 提前保存目标名称
                        source.sendSuccess(() -> Component.literal( "Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to attack target: " + targetName), true);

                        // Returns the number of squad members that received the attack goal, which
                        // can be 0.
                        return successCount;
                    })))
            // add_to_squad 命令
            .then(net.minecraft.commands.Commands.literal("add_to_squad")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("squad_number", IntegerArgumentType.integer(0))
                    .executes(context -> {
                        // 处理单个目标
                        CommandSourceStack source = context.getSource();
                        // Form without an entity selector: the single unit under the player's view
                        // is added to the numbered squad.
                        Player player = null;
                        try {
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                        // 获取玩家视线目标实体
                        Entity targetEntity = getPlayerLookTargetEntity(player, 200);
                        if (targetEntity == null) {
                            source.sendFailure(Component.literal("No target entity found in your line of sight"));
                            return 0;
                        }

                        // Only combat units may join a squad; null was handled above, so this
                        // catches other living entities such as players or other mobs.
                        if (!(targetEntity instanceof BaseCombatEntity)) {
                            source.sendFailure(Component.literal("Target entity is not a valid combat unit"));
                            return 0;
                        }

                        // Control is checked before the squad map is touched, so a refused unit
                        // never causes a squad list to be created.
                        if (!ServerRelationHelper.hasControlOver(player, targetEntity)) {
                            source.sendFailure(Component.literal("You don't have permission to control " + targetEntity.getName().getString()));
                            return 0;
                        }

                        // 获取或创建小队和小队内实体
                        Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                        // computeIfAbsent creates and stores an empty list for a player with no
                        // squads yet, so the shared map is changed even before anything is added.
                        List<SelectionSystem.Squad> playerSquads = squads.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

                        // 扩展小队列表以容纳指定编号的小队
                        while (playerSquads.size() <= squadNumber) {
                            // Pads the list with empty squads up to the requested index. For
                            // example, an empty list with number 2 gains three squads, indexes 0
                            // through 2, and indexes 0 and 1 stay empty.
                            playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                        }

                        SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                        // The UUID list is mutated below. Writing it back through setEntityUUIDs,
                        // set and put makes the change stick whether or not the getter returns the
                        // squad's own list.
                        List<UUID> entityUUIDs = squad.getEntityUUIDs();

                        // 检查实体是否已在小队中
                        if (entityUUIDs.contains(targetEntity.getUUID())) {
                            source.sendFailure(Component.literal("Target entity is already in squad #" + squadNumber));
                            return 0;
                        }

                        // 添加实体到小队
                        entityUUIDs.add(targetEntity.getUUID());
                        squad.setEntityUUIDs(entityUUIDs);
                        playerSquads.set(squadNumber, squad);
                        squads.put(player.getUUID(), playerSquads);

                        String targetName = targetEntity.getName().getString();
                        source.sendSuccess(() -> Component.literal( "Successfully added " + targetName + " to squad #" + squadNumber), true);
                        // Always 1 on success, because this form adds exactly one unit.
                        return 1;
                    })
                    .then(net.minecraft.commands.Commands.argument("entities", EntityArgument.entities())
                        .executes(context -> {
                            // 处理多个目标
                            CommandSourceStack source = context.getSource();
                            Player player = null;
                            try {
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                            // The multi-entity form keeps only controlled combat units; other
                            // entity types in the selector are ignored without a message.
                            List<BaseCombatEntity> entitiesToAdd = new ArrayList<>();

                            for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                if (entity instanceof BaseCombatEntity combatEntity) {
                                    if (ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                        entitiesToAdd.add(combatEntity);
                                    } else {
                                        source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                    }
                                }
                            }

                            // Checked before the squad map is read, so a selection with nothing
                            // usable creates no squad list or padding.
                            if (entitiesToAdd.isEmpty()) {
                                source.sendFailure(Component.literal("No valid units could be added to squad"));
                                return 0;
                            }

                            // 获取或创建小队和小队内实体
                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                            List<SelectionSystem.Squad> playerSquads = squads.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

                            // 扩展小队列表以容纳指定编号的小队
                            while (playerSquads.size() <= squadNumber) {
                                playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                            }

                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                            List<UUID> entityUUIDs = squad.getEntityUUIDs();

                            // 添加所有实体到小队
                            int successCount = 0;
                            // Each unit already in the squad is skipped. For example, if three
                            // units are selected and one is already a member, two are added and
                            // the count is 2.
                            for (BaseCombatEntity entity : entitiesToAdd) {
                                if (!entityUUIDs.contains(entity.getUUID())) {
                                    entityUUIDs.add(entity.getUUID());
                                    successCount++;
                                }
                            }

                            // The write-back happens only when at least one UUID was added, but
                            // the padding above remains even when none was.
                            if (successCount > 0) {
                                squad.setEntityUUIDs(entityUUIDs);
                                playerSquads.set(squadNumber, squad);
                                squads.put(player.getUUID(), playerSquads);

                                int finalSuccessCount = successCount;
                                source.sendSuccess(() -> Component.literal( "Successfully added " + finalSuccessCount + " units to squad #" + squadNumber), true);
                            } else {
                                source.sendFailure(Component.literal("No new units were added to squad #" + squadNumber));
                            }

                            // Returns how many new members were added, not how many were selected.
                            return successCount;
                        })))
            )
            // 朝向控制命令 - 设置实体空闲时的朝向
            .then(net.minecraft.commands.Commands.literal("idle_facing")
                .requires(source -> source.hasPermission(2))
                // 无参数：将玩家视角朝向设置为实体的空闲朝向
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Declared as ServerPlayer, which getPlayerOrException returns, so getYRot
                    // below reads the server-side view yaw.
                    ServerPlayer player;
                    try {
                        player = source.getPlayerOrException();
                    } catch (CommandSyntaxException e) {
                        source.sendFailure(Component.literal("This command must be executed by a player"));
                        return 0;
                    }

                    // Any living entity can come back from the ray, or null; the instanceof test
                    // below turns both null and non-combat hits into one failure message.
                    LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);

                    if (targetEntity instanceof BaseCombatEntity combatEntity) {
                        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                            source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                            return 0;
                        }

                        // The player's current body yaw becomes the unit's idle facing. For
                        // example, a player looking along yaw 90 makes the unit face that way
                        // whenever it is idle.
                        float yaw = player.getYRot();
                        combatEntity.setIdleFacingDirection(yaw);
                        // Locale.ROOT keeps the decimal separator as a dot whatever the server
                        // locale; a yaw of 123.46 is shown as "123.5".
                        source.sendSuccess(() -> Component.literal("Set idle facing for " + combatEntity.getName().getString() + " to yaw " + String.format(Locale.ROOT, "%.1f", yaw)), true);
                        return 1;
                    } else {
                        source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                        return 0;
                    }
                })
                // 带角度参数：将实体空闲时的朝向设置为指定角度
                .then(net.minecraft.commands.Commands.argument("yaw", FloatArgumentType.floatArg())
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        ServerPlayer player;
                        try {
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        // Same target rule as the no-argument form: the nearest living entity hit
                        // along a 200-block view ray, accepted only when it is a controlled combat
                        // unit.
                        LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);

                        if (targetEntity instanceof BaseCombatEntity combatEntity) {
                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                                return 0;
                            }

                            // The yaw argument has no bounds, so values outside any usual range
                            // reach setIdleFacingDirection unchanged.
                            float yaw = FloatArgumentType.getFloat(context, "yaw");
                            combatEntity.setIdleFacingDirection(yaw);
                            source.sendSuccess(() -> Component.literal("Set idle facing for " + combatEntity.getName().getString() + " to yaw " + String.format(Locale.ROOT, "%.1f", yaw)), true);
                            return 1;
                        } else {
                            source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                            return 0;
                        }
                    }))
                // 清除朝向锁定
                .then(net.minecraft.commands.Commands.literal("clear")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        ServerPlayer player;
                        try {
                            player = source.getPlayerOrException();
                        } catch (CommandSyntaxException e) {
                            source.sendFailure(Component.literal("This command must be executed by a player"));
                            return 0;
                        }

                        // clear uses the same view-ray target lookup and control check as setting
                        // a facing.
                        LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);

                        if (targetEntity instanceof BaseCombatEntity combatEntity) {
                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                                return 0;
                            }

                            // Removes the stored idle facing so the unit no longer turns to a
                            // fixed direction when idle.
                            combatEntity.clearIdleFacingDirection();
                            source.sendSuccess(() -> Component.literal("Cleared idle facing for " + combatEntity.getName().getString()), true);
                            return 1;
                        } else {
                            source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                            return 0;
                        }
                    })))
            .then(net.minecraft.commands.Commands.literal("owner")
                .executes(context -> {
                    // This subcommand carries no requires clause, so it is available without
                    // operator permission, and it only reports data without changing the unit.
                    CommandSourceStack source = context.getSource();
                    Player player = null;
                    try {
                        player = source.getPlayerOrException();
                    } catch (CommandSyntaxException e) {
                        source.sendFailure(Component.literal("This command must be executed by a player"));
                        return 0;
                    }

                    // 获取玩家视线目标实体
                    Entity targetEntity = getPlayerLookTargetEntity(player, 200);

                    // A null result means no living entity was hit before a block within 200
                    // blocks.
                    if (targetEntity == null) {
                        source.sendFailure(Component.literal("No entity found in your line of sight"));
                        return 0;
                    }

                    if (targetEntity instanceof BaseCombatEntity combatEntity) {
                        // A null owner UUID is reported through a translation key, with the
                        // entity's name component as its argument.
                        UUID ownerUUID = combatEntity.getOwnerUUID();
                        if (ownerUUID == null) {
                            source.sendSuccess(() -> Component.translatable("command.hundred_years_war.owner.no_owner", targetEntity.getName()), false);
                        } else {
                            // 尝试获取拥有者玩家名称
                            ServerLevel serverLevel = source.getLevel();
                            // Only online players are found through the server player list. An
                            // offline owner gives null, and just the UUID is shown.
                            ServerPlayer ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
                            if (ownerPlayer != null) {
                                String entityName = targetEntity.getName().getString();
                                String ownerName = ownerPlayer.getName().getString();
                                // Sent with broadcast false, so the owner details go only to the
                                // player who asked, unlike the order commands.
                                source.sendSuccess(() -> Component.literal( "Entity: " + entityName + "\n" +
                                                "Owner: " + ownerName + "\n" +
                                                "UUID: " + ownerUUID),
                                        false);
                            } else {
                                String entityName = targetEntity.getName().getString();
                                source.sendSuccess(() -> Component.literal( "Entity: " + entityName + "\n" +
                                                "Owner UUID: " + ownerUUID + "\n" +
                                                "(Owner is offline)"),
                                        false);
                            }
                        }
                        // Returns 1 whether or not an owner was found, because a missing owner is
                        // a valid answer rather than an error.
                        return 1;
                    } else {
                        source.sendFailure(Component.literal("Target entity is not a combat unit"));
                        return 0;
                    }
                })));
    }

    // 获取玩家视线目标位置
    private static BlockPos getPlayerLookTargetPos(Player player, int maxDistance) {
        // Casts from the eye position along the view vector for maxDistance blocks. For example,
        // eyes at (0, 64, 0) looking along +X with 200 gives an end point of (200, 64, 0).
        Vec3 startPos = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = startPos.add(lookVec.x * maxDistance, lookVec.y * maxDistance, lookVec.z * maxDistance);

        // 执行射线追踪
        BlockHitResult blockResult = player.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // With COLLIDER shapes and Fluid.NONE the ray passes through water and lava and stops at
        // the first solid collision shape. A hit returns the struck block itself, and a miss falls
        // back to the block containing the ray's end point, so the method never returns null.
        if (blockResult.getType() != HitResult.Type.MISS) {
            return blockResult.getBlockPos();
        }

        // 如果没有碰撞到方块，则返回射线末端位置
        return BlockPos.containing(endPos);
    }

    // 获取玩家视线目标实体
    private static LivingEntity getPlayerLookTargetEntity(Player player, int maxDistance) {
        // Finds the nearest living entity the view ray hits before it meets a solid block, or
        // null. Callers use it to pick attack targets and units to inspect or add.
        Vec3 startPos = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = startPos.add(lookVec.x * maxDistance, lookVec.y * maxDistance, lookVec.z * maxDistance);

        // 先计算到方块的距离
        BlockHitResult blockResult = player.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // Distances are squared throughout to avoid square roots. With no block hit, blockDistance
        // stays at Double.MAX_VALUE, so any entity hit along the ray qualifies.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.getType() != HitResult.Type.MISS) {
            blockDistance = startPos.distanceToSqr(blockResult.getLocation());
        }

        LivingEntity closestEntity = null;
        double closestDistance = Double.MAX_VALUE;

        // 使用AABB搜索实体
        AABB searchBox = new AABB(startPos.x - maxDistance, startPos.y - maxDistance, startPos.z - maxDistance,
                startPos.x + maxDistance, startPos.y + maxDistance, startPos.z + maxDistance);

        // Candidates come from a cube extending maxDistance on every side of the eye, 400 blocks
        // wide for 200. Passing the player as the excluded entity leaves the player out of the
        // list.
        List<Entity> entities = player.level().getEntities(player, searchBox);

        for (Entity entity : entities) {
            // Dead entities and non-living ones such as items or projectiles are skipped, so the
            // result can always be cast to LivingEntity.
            if (entity != player && entity.isAlive() && entity instanceof LivingEntity) {
                // 检查实体是否与射线相交
                AABB entityBox = entity.getBoundingBox().inflate(0.3); // 稍微扩大一点
                Vec3 rayEndPos = startPos.add(lookVec.scale(maxDistance));
                // AABB.clip gives the point where the segment enters the inflated box, or empty
                // when the ray passes it by; the extra 0.3 on each side makes thin mobs easier to
                // hit.
                Optional<Vec3> hitPos = entityBox.clip(startPos, rayEndPos);

                if (hitPos.isPresent()) {
                    // Both checks use squared distance. For example, with a block hit 10 blocks
                    // away (100), an entity hit at 12 blocks (144) is rejected and one at 8 blocks
                    // (64) is kept if nothing nearer was found.
                    double distance = startPos.distanceToSqr(hitPos.get());
                    // 确保实体距离小于方块距离
                    if (distance < closestDistance && distance < blockDistance) {
                        closestDistance = distance;
                        closestEntity = (LivingEntity) entity;
                    }
                }
            }
        }

        // Null when no living entity was hit in front of the first block, which callers report as
        // no target in line of sight.
        return closestEntity;
    }

    private static EntityType<?> resolveHywEntityType(String entityName) {
        // The namespace is prepended so users type only the path. A name that is not a valid
        // identifier or that names no registered type gives an empty Optional and so null.
        return EntityType.byString("hundred_years_war:" + entityName).orElse(null);
    }

    private static AttackStrategy resolveAttackStrategy(String strategyId) {
        // Linear search over the enum with a case-sensitive exact id match; an unknown id,
        // including a differently cased one, returns null.
        for (AttackStrategy strategy : AttackStrategy.values()) {
            if (strategy.getId().equals(strategyId)) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Summon without a strategy. The result is 1 even when summonEntity only sends its failure
     * message, because summonEntity returns nothing.
     */
    private static int executeSummon(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner) throws CommandSyntaxException {
        summonEntity(source, entityName, entityLevel, equipmentLevel, owner, null);
        return 1;
    }

    private static int executeSummon(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner, String strategyId) throws CommandSyntaxException {
        // The id is resolved before anything is created, so a typo leaves the world unchanged and
        // returns 0.
        AttackStrategy strategy = resolveAttackStrategy(strategyId);
        if (strategy == null) {
            source.sendFailure(Component.literal("Unknown attack strategy: " + strategyId));
            return 0;
        }
        summonEntity(source, entityName, entityLevel, equipmentLevel, owner, strategy);
        return 1;
    }

    /**
     * Sets a strategy on every BaseCombatEntity in the selection and counts the rest as skipped.
     * No ownership check is made, so access rests on the permission level 2 requirement of the
     * strategy subcommand.
     */
    private static int executeSetAttackStrategy(CommandSourceStack source, Iterable<? extends Entity> targets, String strategyId) {
        AttackStrategy strategy = resolveAttackStrategy(strategyId);
        if (strategy == null) {
            source.sendFailure(Component.literal("Unknown attack strategy: " + strategyId));
            return 0;
        }

        int updated = 0;
        int skipped = 0;
        // For example, five selected entities of which three are combat units give the message
        // "for 3 entities (2 skipped)" and a return of 3.
        for (Entity entity : targets) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                combatEntity.setAttackStrategy(strategy);
                updated++;
            } else {
                skipped++;
            }
        }

        int finalUpdated = updated;
        int finalSkipped = skipped;
        // The skipped part is added only when skipped is above 0, and the success message is sent
        // even when no entity was updated.
        source.sendSuccess(() -> Component.literal("Updated attack strategy to " + strategy.getId() + " for " + finalUpdated + " entities" + (finalSkipped > 0 ? " (" + finalSkipped + " skipped)" : "")), true);
        return updated;
    }

    /**
     * Builds one combat unit at the source's position and adds it to the source's level. The unit
     * gets its owner, level stats, normalized equipment and optional strategy before it is added,
     * and its home position after.
     */
    public static void summonEntity(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner, AttackStrategy strategy) throws CommandSyntaxException {
        Level world = source.getLevel();
        EntityType<?> entityType = resolveHywEntityType(entityName);

        // The type must resolve and produce a BaseCombatEntity; otherwise the failure branch runs.
        // The instance made for this test is not kept, and a second one is created below.
        if (entityType != null && (entityType.create(world) instanceof BaseCombatEntity)) {
            BaseCombatEntity entity = (BaseCombatEntity) entityType.create(world);
            // The assert only runs when assertions are enabled; otherwise a null here surfaces
            // later as a NullPointerException.
            assert entity != null;

            // Only a Player owner sets the owner UUID; a null owner leaves the unit unowned.
            if (owner instanceof Player player) {
                entity.setOwnerUUID(player.getUUID());
            }

            // Placed at the source's exact position with yaw and pitch 0, before it is added to
            // the world.
            entity.moveTo(source.getPosition().x, source.getPosition().y, source.getPosition().z, 0.0F, 0.0F);

            // Levels of 0 or below leave the unit's default stats; bare summon passes 1, so it
            // does apply stats.
            if (entityLevel > 0) {
                entity.applyLevelWithStats(entityLevel);
            }

            // The requested tier is normalized for this entity type first. The tier shown in the
            // message is read back from the unit afterwards, so it reflects what was stored rather
            // than what was typed.
            entity.setEquipment(UnitTierRegistry.normalizeTier(entityType, equipmentLevel));
            int equipmentTier = entity.getEquipmentLevel();

            // A null strategy keeps whatever strategy the unit was created with.
            if (strategy != null) {
                entity.setAttackStrategy(strategy);
            }

            // The entity is added only after its state is set, so it enters the world already
            // configured.
            world.addFreshEntity(entity);

            // The home position is set after the unit is added, to the block it was moved into, so
            // it starts anchored where it was summoned.
            entity.setHomePosition(entity.blockPosition());

            // For a typed name N with level 2, no strategy and stored tier 1, the text reads
            // "Successfully summoned N (Entity Level: 2) (Tier: 1)".
            source.sendSuccess(() -> Component.literal("Successfully summoned " + entityName
                + (entityLevel > 0 ? " (Entity Level: " + entityLevel + ")" : "")
                + (strategy != null ? " (Strategy: " + strategy.getId() + ")" : "")
                + " (Tier: " + equipmentTier + ")"), true);
        } else {
            // One message covers both an unknown name and a type that is not a combat unit.
            source.sendFailure(Component.literal("Failed to summon entity"));
        }
    }
}
