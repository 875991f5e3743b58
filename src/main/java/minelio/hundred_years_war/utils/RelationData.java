/*
 * Abstract base that holds one owner UUID, set by the constructor and still reassignable by
 * subclasses through the protected field; subclasses write their data to a class_2487 and read it
 * back from one.
 */
package minelio.hundred_years_war.utils;

import java.util.UUID;

import net.minecraft.class_2487;

/**
 * 关系数据基类
 * 定义关系数据的基本结构和操作
 */
public abstract class RelationData {
    // 实体UUID（玩家或动物主人）
    protected UUID uuid;
    
    /**
     * 构造函数
     */
    public RelationData(UUID uuid) {
        this.uuid = uuid;
    }
    
    /**
     * 获取实体UUID
     */
    public UUID getUUID() {
        return uuid;
    }
    
    /**
     * 创建NBT数据
     */
    public abstract class_2487 saveToNbt();
    
    /**
     * 从NBT数据加载
     */
    public abstract void loadFromNbt(class_2487 nbt);
}
