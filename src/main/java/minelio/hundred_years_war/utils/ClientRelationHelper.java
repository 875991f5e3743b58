/*
 * Keeps a client-side cache of two UUID sets, hostile and shared-control, and answers what
 * relation an entity has to the local player from them. The update methods replace a set's whole
 * contents rather than merging, and clearRelations empties both, so a lookup reads only what was
 * last stored. Only BaseCombatEntity instances are classified; anything else is NEUTRAL.
 */
package minelio.hundred_years_war.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

/**
 * 客户端关系查询辅助类
 * 管理客户端的敌对和共享控制缓存，提供关系查询方法
 */
@Environment(EnvType.CLIENT)
public class ClientRelationHelper {
    private static ClientRelationHelper instance;
    
    private final Set<UUID> enemyEntityUUIDs = new HashSet<>();
    private final Set<UUID> sharedControlEntityUUIDs = new HashSet<>();
    
    private ClientRelationHelper() {}
    
    public static ClientRelationHelper getInstance() {
        if (instance == null) {
            instance = new ClientRelationHelper();
        }
        return instance;
    }
    
    /**
     * 清空所有关系数据
     */
    public void clearRelations() {
        enemyEntityUUIDs.clear();
        sharedControlEntityUUIDs.clear();
    }
    
    /**
     * 更新敌对关系缓存
     */
    public void updateEnemyRelations(Set<UUID> enemyUUIDs) {
        enemyEntityUUIDs.clear();
        enemyEntityUUIDs.addAll(enemyUUIDs);
    }
    
    /**
     * 更新共享控制关系缓存
     */
    public void updateSharedControlRelations(Set<UUID> sharedControlUUIDs) {
        sharedControlEntityUUIDs.clear();
        sharedControlEntityUUIDs.addAll(sharedControlUUIDs);
    }
    
    /**
     * 查询与当前玩家的关系类型
     */
    public RelationSystem.RelationType getRelationWithPlayer(class_1297 entity) {
        if (entity instanceof BaseCombatEntity) {
            BaseCombatEntity baseCombatEntity = (BaseCombatEntity) entity;
            UUID entityUUID = baseCombatEntity.method_6139();
            
            // 优先检查敌对关系
            if (enemyEntityUUIDs.contains(entityUUID)||entityUUID==null) {
                return RelationSystem.RelationType.HOSTILE;
            }
            
            // 检查共享控制关系（友军）
            if (sharedControlEntityUUIDs.contains(entityUUID) || entityUUID.equals(class_310.method_1551().field_1724.method_5667())) {
                return RelationSystem.RelationType.CONTROL;
            }
        }

        return RelationSystem.RelationType.NEUTRAL;
    }
}
