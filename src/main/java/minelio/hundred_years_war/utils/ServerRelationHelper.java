/*
 * Answers relation questions between two entities by reducing each one to an owner UUID: a
 * class_1657 stands for itself, a BaseCombatSupport for its method_6139 owner, and anything else
 * resolves to null. The pair is then looked up with RelationSystem.getRelation, which takes a
 * direction. The enemy check accepts a hostile setting in either direction, while the neutral and
 * friendly checks read only entity1's owner's setting toward entity2's owner, so isEnemyRelation
 * and isFriendlyRelation can both be true for the same pair. hasControlOver reads the entity
 * owner's setting toward the player.
 */
package minelio.hundred_years_war.utils;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import minelio.hundred_years_war.entity.utils.BaseCombatSupport;

/**
 * 服务器端实体关系判断工具类
 * 仅在服务器端使用，不包含任何客户端渲染相关代码
 * 专门为实体提供关系判断功能
 */
public class ServerRelationHelper {
    
    /**
     * 检查两个实体是否为敌对关系（服务器端逻辑）
     * 
     * @param entity1 实体1
     * @param entity2 实体2
     * @return 如果两个实体是敌对关系返回true
     */
    public static boolean isEnemyRelation(class_1297 entity1, class_1297 entity2) {
        // Non-class_1309 entities are never enemies, while isNeutralRelation returns true for the
        // same input.
        if (!(entity1 instanceof class_1309) || !(entity2 instanceof class_1309)) {
            return false;
        }
        
        // 获取有效的实体UUID（玩家直接用自己的UUID，动物用主人的UUID）
        UUID uuid1 = null;
        // A class_1309 that is neither class_1657 nor BaseCombatSupport, or a BaseCombatSupport
        // whose method_6139 is null, leaves its UUID null.
        if (entity1 instanceof class_1657) {
            uuid1 = entity1.method_5667();
        } else if (entity1 instanceof BaseCombatSupport) {
            uuid1 = ((BaseCombatSupport) entity1).method_6139(); // 使用主人的UUID
        }
        
        UUID uuid2 = null;
        if (entity2 instanceof class_1657) {
            uuid2 = entity2.method_5667();
        } else if (entity2 instanceof BaseCombatSupport) {
            uuid2 = ((BaseCombatSupport) entity2).method_6139(); // 使用主人的UUID
        }
        
        // 处理无法确定UUID的情况
        if (uuid1 == null && uuid2 == null) {
            return false; // 两个都无法找到UUID，使用安全默认值
        }
        
        if (uuid1 == null || uuid2 == null) {
            // One unresolved side counts as hostile, so an ownerless BaseCombatSupport against a
            // player returns true, while two unresolved sides return false.
            return true; // 只有一个找不到UUID，默认为敌对关系
        }
        
        // 同一个主人的实体不是敌对关系
        if (uuid1.equals(uuid2)) {
            // A shared owner, including a player and their own BaseCombatSupport, is never
            // hostile, whatever relations are stored.
            return false;
        }
        
        // 获取两个主人之间的关系
        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        // Both directions are fetched. Example: A toward B FRIENDLY and B toward A HOSTILE still
        // gives true.
        RelationSystem.RelationType relation2 = RelationSystem.getRelation(uuid2, uuid1);
        
        // 如果任一方设置为敌对，则为敌对关系
        return relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE;
    }
    
    /**
     * 检查玩家对实体的控制权（服务器端逻辑）
     * 
     * @param player 玩家
     * @param entity 实体
     * @return 如果玩家有控制权返回true
     */
    public static boolean hasControlOver(class_1657 player, class_1297 entity) {
        // 创造模式玩家拥有全部控制权
        if (player.method_7337()) {
            // method_7337 is checked before the entity type, so when it is true it grants control
            // over any entity, including ones that are not BaseCombatSupport.
            return true;
        }
        
        if (!(entity instanceof BaseCombatSupport)) {
            return false;
        }
        
        UUID playerUUID = player.method_5667();
        BaseCombatSupport equipmentEntity = (BaseCombatSupport) entity;
        UUID entityOwnerUUID = equipmentEntity.method_6139();
        
        // 如果是自己的实体，总是有控制权
        if (entityOwnerUUID != null && entityOwnerUUID.equals(playerUUID)) {
            return true;
        }
        
        // 如果实体没有主人，无法控制
        if (entityOwnerUUID == null) {
            return false;
        }
        
        // 检查通过关系系统获得的控制权（实体主人对玩家设置为控制关系）
        RelationSystem.RelationType ownerToPlayer = RelationSystem.getRelation(entityOwnerUUID, playerUUID);
        
        // Only the owner's setting toward the player counts; the player marking the owner as
        // CONTROL grants nothing.
        return ownerToPlayer == RelationSystem.RelationType.CONTROL;
    }
    
    /**
     * 检查两个实体是否为中立关系（服务器端逻辑）
     * 
     * @param entity1 实体1
     * @param entity2 实体2
     * @return 如果两个实体是中立关系返回true
     */
    public static boolean isNeutralRelation(class_1297 entity1, class_1297 entity2) {
        // 非生物实体视为中立
        if (!(entity1 instanceof class_1309) || !(entity2 instanceof class_1309)) {
            // Unlike the enemy and friendly checks, a non-living entity on either side returns
            // true here.
            return true;
        }
        
        // 获取有效的实体UUID（玩家直接用自己的UUID，动物用主人的UUID）
        UUID uuid1 = null;
        if (entity1 instanceof class_1657) {
            uuid1 = entity1.method_5667();
        } else if (entity1 instanceof BaseCombatSupport) {
            uuid1 = ((BaseCombatSupport) entity1).method_6139();
        }
        
        UUID uuid2 = null;
        if (entity2 instanceof class_1657) {
            uuid2 = entity2.method_5667();
        } else if (entity2 instanceof BaseCombatSupport) {
            uuid2 = ((BaseCombatSupport) entity2).method_6139();
        }
        
        // 处理无法确定UUID的情况
        if (uuid1 == null && uuid2 == null) {
            return false; // 两个都无法找到UUID，不是中立关系
        }
        
        if (uuid1 == null || uuid2 == null) {
            // Any unresolved owner makes the pair not neutral, which differs from the enemy check,
            // where one unresolved side gives true.
            return false; // 只有一个找不到UUID，不是中立关系
        }
        
        // 同一个主人的实体不是中立关系
        if (uuid1.equals(uuid2)) {
            // Past this point only uuid1's relation to uuid2 is read. With A toward B NEUTRAL and
            // B toward A HOSTILE, (a, b) is neutral, and isEnemyRelation is true for the same
            // pair.
            return false;
        }
        
        // 获取两个主人之间的关系
        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        
        // 如果关系为中立，则为中立关系
        return relation1 == RelationSystem.RelationType.NEUTRAL;
    }
    
    /**
     * 检查两个实体是否为友好关系（服务器端逻辑）
     * 
     * @param entity1 实体1
     * @param entity2 实体2
     * @return 如果两个实体是友好关系返回true
     */
    public static boolean isFriendlyRelation(class_1297 entity1, class_1297 entity2) {
        if (!(entity1 instanceof class_1309) || !(entity2 instanceof class_1309)) {
            return false;
        }
        
        // 获取有效的实体UUID（玩家直接用自己的UUID，动物用主人的UUID）
        UUID uuid1 = null;
        if (entity1 instanceof class_1657) {
            uuid1 = entity1.method_5667();
        } else if (entity1 instanceof BaseCombatSupport) {
            uuid1 = ((BaseCombatSupport) entity1).method_6139();
        }
        
        UUID uuid2 = null;
        if (entity2 instanceof class_1657) {
            uuid2 = entity2.method_5667();
        } else if (entity2 instanceof BaseCombatSupport) {
            uuid2 = ((BaseCombatSupport) entity2).method_6139();
        }
        
        // 处理无法确定UUID的情况
        if (uuid1 == null && uuid2 == null) {
            return false; // 两个都无法找到UUID，不是友好关系
        }
        
        if (uuid1 == null || uuid2 == null) {
            return false; // 只有一个找不到UUID，不是友好关系
        }
        
        // 同一个主人的实体不是友好关系
        if (uuid1.equals(uuid2)) {
            // Only uuid1's view is read, so swapping the arguments can change the result. With A
            // toward B FRIENDLY and B toward A NEUTRAL, (a, b) is friendly and (b, a) is not.
            return false;
        }
        
        // 获取两个主人之间的关系
        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        
        // 如果关系为友好，则为友好关系
        return relation1 == RelationSystem.RelationType.FRIENDLY;
    }
}
