// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.selector.EntitySelector: only what this mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed entity target: a player name, a UUID, or a selector (@s, @p, @n, @a, @r, @e) with its
 * limit, order and filters, resolved against a command source.
 */
public class EntitySelector {
    public static final int INFINITE = Integer.MAX_VALUE;

    /** How the matches are ordered before the limit is applied. */
    public enum Order {
        ARBITRARY, NEAREST, FURTHEST, RANDOM
    }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean worldLimited;
    private final Predicate<Entity> predicate;
    @Nullable private final Double minDistance;
    @Nullable private final Double maxDistance;
    private final Order order;
    private final boolean currentEntity;
    @Nullable private final String playerName;
    @Nullable private final UUID entityUUID;
    private final boolean usesSelector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean worldLimited, Predicate<Entity> predicate,
                          @Nullable Double minDistance, @Nullable Double maxDistance, Order order, boolean currentEntity,
                          @Nullable String playerName, @Nullable UUID entityUUID, boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.worldLimited = worldLimited;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public boolean isWorldLimited() {
        return worldLimited;
    }

    public boolean usesSelector() {
        return usesSelector;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) {
            throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) {
            return findPlayers(source);
        }
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(playerName);
            return player == null ? Collections.emptyList() : Collections.singletonList(player);
        }
        if (entityUUID != null) {
            if (server != null) {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityUUID);
                    if (entity != null) {
                        return Collections.singletonList(entity);
                    }
                }
            }
            return Collections.emptyList();
        }
        // The search always centres on the source's position. The game's selectors can move that
        // centre with the x, y and z options.
        Vec3 origin = source.getPosition();
        Predicate<Entity> filter = getPredicate(origin);
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && filter.test(self) ? Collections.singletonList(self) : Collections.emptyList();
        }
        List<Entity> found = new ArrayList<>();
        if (worldLimited || server == null) {
            if (source.getLevel() != null) {
                addEntities(found, source.getLevel(), filter);
            }
        } else {
            for (ServerLevel level : server.getAllLevels()) {
                addEntities(found, level, filter);
            }
        }
        return sortAndLimit(origin, found);
    }

    private static void addEntities(List<Entity> found, ServerLevel level, Predicate<Entity> filter) {
        for (Entity entity : level.getAllEntities()) {
            if (filter.test(entity)) {
                found.add(entity);
            }
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw players.isEmpty() ? EntityArgument.NO_PLAYERS_FOUND.create() : EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        }
        return players.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(playerName);
            return player == null ? Collections.emptyList() : Collections.singletonList(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(entityUUID);
            return player == null ? Collections.emptyList() : Collections.singletonList(player);
        }
        Vec3 origin = source.getPosition();
        Predicate<Entity> filter = getPredicate(origin);
        if (currentEntity) {
            ServerPlayer self = source.getPlayer();
            return self != null && filter.test(self) ? Collections.singletonList(self) : Collections.emptyList();
        }
        List<ServerPlayer> found = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if ((!worldLimited || player.level() == source.getLevel()) && filter.test(player)) {
                    found.add(player);
                }
            }
        }
        return sortAndLimit(origin, found);
    }

    private Predicate<Entity> getPredicate(Vec3 origin) {
        Predicate<Entity> result = predicate;
        if (minDistance != null || maxDistance != null) {
            double min = minDistance == null ? 0.0 : minDistance;
            double max = maxDistance == null ? Double.MAX_VALUE : maxDistance;
            result = result.and(entity -> {
                double distanceSqr = entity.distanceToSqr(origin);
                return distanceSqr >= min * min && distanceSqr <= max * max;
            });
        }
        return result;
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 origin, List<T> entities) {
        if (entities.size() > 1) {
            switch (order) {
                case NEAREST -> entities.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(origin)));
                case FURTHEST -> entities.sort(Comparator.comparingDouble((T entity) -> entity.distanceToSqr(origin)).reversed());
                case RANDOM -> Collections.shuffle(entities);
                default -> {
                }
            }
        }
        return entities.size() > maxResults ? new ArrayList<>(entities.subList(0, maxResults)) : entities;
    }
}
