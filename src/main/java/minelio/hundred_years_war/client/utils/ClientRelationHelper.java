/*
 * Caches, in a lazily created singleton, which owner UUIDs the server reports as enemies and which
 * as shared-control. It classifies entities against the local player from those two sets. Each
 * update replaces a set wholesale rather than merging into it.
 */
package minelio.hundred_years_war.client.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 客户端关系缓存。
 */
public class ClientRelationHelper {

    private static ClientRelationHelper instance;
    private final Set<UUID> enemyEntityUUIDs = new HashSet<>();
    private final Set<UUID> sharedControlEntityUUIDs = new HashSet<>();

    private ClientRelationHelper() {
    }

    public static ClientRelationHelper getInstance() {
        if (instance == null) {
            instance = new ClientRelationHelper();
        }
        return instance;
    }

    public void clearRelations() {
        enemyEntityUUIDs.clear();
        sharedControlEntityUUIDs.clear();
    }

    public void updateEnemyRelations(Set<UUID> enemyUUIDs) {
        enemyEntityUUIDs.clear();
        enemyEntityUUIDs.addAll(enemyUUIDs);
    }

    public void updateSharedControlRelations(Set<UUID> sharedControlUUIDs) {
        sharedControlEntityUUIDs.clear();
        sharedControlEntityUUIDs.addAll(sharedControlUUIDs);
    }

    /**
     * 获取实体与当前玩家的关系类型。
     */
    public RelationSystem.RelationType getRelationWithPlayer(Entity entity) {
        // Only BaseCombatSupport entities are classified by owner. Every other entity is NEUTRAL,
        // as is any entity while there is no local player.
        if (entity instanceof BaseCombatSupport support) {
            UUID entityUUID = support.getOwnerUUID();
            if(Minecraft.getInstance().player == null){
                return RelationSystem.RelationType.NEUTRAL;
            }

            // An ownerless entity counts as hostile, and enemy membership wins over shared
            // control. This test must stay before the equals below, which would throw on a null
            // UUID.
            if(enemyEntityUUIDs.contains(entityUUID) || entityUUID == null){
                return RelationSystem.RelationType.HOSTILE;
            }

            // Ownership by the local player, or by anyone in the shared-control set, gives
            // CONTROL; owners in neither set fall through to NEUTRAL.
            if(sharedControlEntityUUIDs.contains(entityUUID) || entityUUID.equals(Minecraft.getInstance().player.getUUID())){
                return RelationSystem.RelationType.CONTROL;
            }
        }

        return RelationSystem.RelationType.NEUTRAL;
    }

}
