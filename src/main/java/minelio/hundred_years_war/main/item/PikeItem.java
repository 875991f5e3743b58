/*
 * Declares a SwordItem subtype that stores an extra attack reach value beside the usual tier and
 * attribute setup. The constructor builds its attributes with SwordItem.createAttributes from the
 * tier and the damage and speed modifiers, and getAttackReach returns the stored reach to callers.
 * appendHoverText only defers to the parent.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;

/**
 * 长矛物品
 * 拥有比普通剑更大的攻击距离
 */
public class PikeItem extends SwordItem {
    
    /**
     * Set once in the constructor and not checked for range.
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
    public PikeItem(Tier pTier, int pAttackDamageModifier, float pAttackSpeedModifier, float pAttackReach, Item.Properties pProperties) {
        // The attributes are attached to pProperties inside the super call itself, since no
        // statement can run before super; reach is not part of these attributes.
        super(pTier, pProperties.attributes(SwordItem.createAttributes(pTier, pAttackDamageModifier, pAttackSpeedModifier)));
        this.attackReach = pAttackReach;
    }
    
    /**
     * 获取攻击距离
     */
    public float getAttackReach() {
        return attackReach;
    }

    @Override
    public void appendHoverText(ItemStack pStack, Item.TooltipContext pContext, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.appendHoverText(pStack, pContext, pTooltipComponents, pIsAdvanced);
    }
}
