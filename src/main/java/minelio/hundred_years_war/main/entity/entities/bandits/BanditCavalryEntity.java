/*
 * Makes a bandit version of the mounted light lancer, keeping its riding and charge logic but with
 * its own stats, a shield and an iron pike as its charge weapon. It always uses the same scroll,
 * has seven skins and does not allow equipment replacement.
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

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditCavalryEntity extends MountedLightLancerRiderEntity {
    /**
     * 基础攻击距离
     */
    private static final float ATTACK_REACH = 3.0f;
    /**
     * 基础移动速度
     */
    private static final float MOVEMENT_SPEED = 0.35f;
    public BanditCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditCavalryAttributes() {
        // Follow range is 30, higher than the infantry, with 0.35 speed and a reach of 3.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, (double)30)
                .add(Attributes.MOVEMENT_SPEED, (double)MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.5)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, (double)ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // The main weapon comes from the inherited default, while the charge weapon comes from the
        // override below. The unit starts out holding its main weapon rather than the pike.
        this.setMainWeapon(this.getDefaultMainWeapon());
        this.setChargeWeapon(this.getDefaultChargeWeapon());
        this.setUsingChargeWeapon(false);
        // A shield fills the off hand.
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        // Replaces the inherited charge weapon with an iron pike.
        return new ItemStack(HywItemRegistry.IRON_PIKE.get());
    }

    @Override
    public Item getScrollType() {
        // Always the level-1 bandit cavalry scroll.
        return HywItemRegistry.SCROLL_BANDIT_CAVALRY_1.get();
    }

    @Override
    public int getSkinCounts(){return 7;}

    @Override
    protected boolean allowEquipmentReplacement() {
        // Returning false keeps this fixed loadout from being swapped out.
        return false;
    }
}
