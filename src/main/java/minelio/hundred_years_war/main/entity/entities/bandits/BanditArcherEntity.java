/*
 * Makes a bandit version of the archer that keeps ArcherEntity's behaviour but replaces its stats,
 * loadout and scroll. Its bow and empty off hand are fixed, it has seven skins, and equipment
 * replacement is switched off.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditArcherEntity extends ArcherEntity {
    /**
     * 基础攻击距离，同时用作跟随范围
     */
    private static final float ATTACK_REACH = 100.0f;
    /**
     * 基础移动速度
     */
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Registered as a separate ranged-damage attribute, so arrow damage does not come from the 1.0
     * melee ATTACK_DAMAGE.
     */
    private static final double BASE_RANGED_ATTACK_DAMAGE = 2.0;
    public BanditArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * 强盗弓箭手的基础属性
     */
    public static AttributeSupplier.Builder createBanditArcherAttributes() {
        // ATTACK_REACH of 100 is reused as FOLLOW_RANGE, so targets are tracked and attacked out
        // to the same 100-block distance.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, (double)ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, (double)MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, (double)ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE)
                ;
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // The off hand is set to EMPTY explicitly, so no inherited off-hand item stays alongside
        // the bow.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Always the same scroll, with no check of equipment level.
        return HywItemRegistry.SCROLL_BANDIT_ARCHER.get();
    }

    @Override
    public int getSkinCounts(){return 7;}

    @Override
    protected boolean allowEquipmentReplacement() {
        // Returning false stops this unit from swapping out its fixed bow loadout.
        return false;
    }
}
