/*
 * Declares what a siege entity must provide to set a drop point and put a passenger down on the
 * ground there, with limits on distance and height and a check for each position. Implementers
 * must write every method except the hiding flag.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 支持卸载乘客的攻城实体接口
 */
public interface UnloadPassengerable {
    /**
     * 卸载目标
     */
    boolean hasUnloadTarget();

    Vec3 getUnloadTarget();

    void setUnloadTarget(Vec3 target);

    /**
     * 最大卸载距离
     */
    double getMaxUnloadDistance();

    /**
     * 卸载高度范围
     */
    double getUnloadHeightRange();

    /**
     * 执行卸载乘客到地面的逻辑
     *
     * @param passenger 要卸载的乘客实体
     */
    void unloadPassengerToGround(Entity passenger);

    /**
     * 判断在给定位置卸载是否安全
     *
     * @param pos 卸载目标位置
     */
    boolean canUnloadAtPosition(Vec3 pos);

    /**
     * 是否在卸载目标前短暂隐藏乘客
     * 默认返回 false
     */
    default boolean shouldBrieflyHidePassengerOnUnload() {
        // Implementers that want the passenger hidden must override this.
        return false;
    }
}
