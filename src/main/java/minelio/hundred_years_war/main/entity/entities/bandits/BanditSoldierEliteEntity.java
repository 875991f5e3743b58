/*
 * Defines an elite bandit built on ShieldmanEntity. It inherits the shield handling from that
 * class while supplying its own attribute set, sword-and-shield default gear, scroll item and skin
 * count. It also turns off equipment replacement.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 精英土匪士兵实体类
 * 继承自盾兵实体
 */
public class BanditSoldierEliteEntity extends ShieldmanEntity {

    /**
     * Reach of 2.0 is shorter than the 2.5 used by the bandit soldier and the raider.
     */
    private static final float ATTACK_REACH = 2.0f;
    private static final float MOVEMENT_SPEED = 0.28f;

    /**
     * 构造方法
     *
     * @param entityType 实体类型
     * @param world      世界对象
     */
    public BanditSoldierEliteEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * 创建实体属性
     */
    public static AttributeSupplier.Builder createEliteBanditSoldierAttributes() {
        // The builder starts from createMobAttributes rather than a parent entity's builder. Its
        // attributes are that base set plus the values listed here: 30 health and 15 armor.
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 15.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // 装备铁剑
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // 装备盾牌
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_ELITE_BANDIT_SOLDIER_1.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports 4, the same count as the shield axeman.
        return 4;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }
}
