package minelio.hundred_years_war.item;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1832;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/**
 * 长矛物品
 * 拥有比普通剑更大的攻击距离
 */
public class PikeItem extends class_1829 {
    
    /**
     * Reach in blocks, fixed at construction. This class only stores it and returns it through
     * getAttackReach.
     */
    private final float attackReach;
    
    /**
     * 创建一个新的长矛
     * 
     * @param pTier 材料等级
     * @param pAttackDamageModifier 攻击伤害修正
     * @param pAttackSpeedModifier 攻击速度修正
     * @param pAttackReach 攻击距离(格数)
     * @param pProperties 物品属性
     */
    public PikeItem(class_1832 pTier, int pAttackDamageModifier, float pAttackSpeedModifier, float pAttackReach, class_1792.class_1793 pProperties) {
        super(pTier, pAttackDamageModifier, pAttackSpeedModifier, pProperties);
        this.attackReach = pAttackReach;
    }
    
    /**
     * 获取攻击距离
     */
    public float getAttackReach() {
        return attackReach;
    }

    @Override
    public void method_7851(class_1799 pStack, class_1937 pLevel, List<class_2561> pTooltipComponents, class_1836 pIsAdvanced) {
        super.method_7851(pStack, pLevel, pTooltipComponents, pIsAdvanced);
    }
}
