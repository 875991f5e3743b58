package minelio.hundred_years_war.main.item;

/**
 * 冲撞伤害提供器接口
 * 为不同武器提供不同的冲撞伤害值
 */
public interface ChargeDamageProvider {
    /**
     * 获取冲撞伤害值
     * 
     * @param armorTier 等级
     * @return 冲撞伤害值
     */
    float getChargeDamage(int armorTier);
}
