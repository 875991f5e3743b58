/*
 * Reacts to the death of a combat entity by telling the responsible player that the matching
 * protected item is unlocked. It looks up the dead entity's type id in SpoilerProtectionRegistry.
 * Only when an unlock item exists does it resolve the killer, which may be a player directly, the
 * owner of a combat entity, or the shooter behind a projectile. It then sends the unlock packet to
 * that one player.
 */
package minelio.hundred_years_war.main.spoiler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public final class SpoilerProtectionServer {
    public static void handleProtectedEntityKilled(BaseCombatEntity killedEntity, DamageSource damageSource) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(killedEntity.getType());
        ResourceLocation unlockItemId = SpoilerProtectionRegistry.getUnlockItemForKilledEntity(entityId);
        // Entities that unlock nothing return here, before any killer lookup.
        if (unlockItemId == null) {
            return;
        }
        ServerPlayer killer = findKillingPlayer(damageSource);
        // Nothing is sent when no player is found, for example for a death from the environment,
        // an unowned mob, or an owner who is offline.
        if (killer == null) {
            return;
        }
        ServerPacketHandler.sendSpoilerUnlock(killer, unlockItemId);
    }

    private static ServerPlayer findKillingPlayer(DamageSource damageSource) {
        Entity sourceEntity = damageSource.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }
        if (sourceEntity instanceof BaseCombatEntity baseCombatEntity) {
            return findOwnerPlayer(baseCombatEntity);
        }
        // Projectile owners are resolved only one level deep, either to a player shooter or to a
        // combat-entity shooter's owner; longer ownership chains are not followed.
        if (sourceEntity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer ownerPlayer) {
                return ownerPlayer;
            }
            if (owner instanceof BaseCombatEntity ownerEntity) {
                return findOwnerPlayer(ownerEntity);
            }
        }
        return null;
    }

    private static ServerPlayer findOwnerPlayer(BaseCombatEntity entity) {
        // A missing owner UUID or a client-side level gives null. Otherwise the owner is looked up
        // among the server's online players, and an absent player also gives null.
        if (entity.getOwnerUUID() == null || entity.level().isClientSide()) {
            return null;
        }
        return entity.getServer() == null
                ? null
                : entity.getServer().getPlayerList().getPlayer(entity.getOwnerUUID());
    }

    private SpoilerProtectionServer() {
    }
}
