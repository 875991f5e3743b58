/*
 * Defines a pike-and-shield melee unit that poisons any living target it hits. Its attributes come
 * from its own builder, which WoodElfSiegeEngineerEntity also reuses. Default gear is a wooden
 * pike and a shield with no armour.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class WoodElfWarriorEntity extends SpearManEntity implements UseShield {

    /**
     * Melee reach of 4, written into HywAttributes.ATTACK_REACH.
     */
    private static final float ATTACK_REACH = 4.0f;
    private static final float MOVEMENT_SPEED = 0.28f;

    public WoodElfWarriorEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Follow range is 20 blocks, against the archer's 100, with 50 health and 15 armour.
     */
    public static AttributeSupplier.Builder createWoodElfWarriorAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 15.0)
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.WOODEN_PIKE.get()));
        // Shield in the off hand; the class also implements UseShield.
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        boolean success =  super.doHurtTarget(entity);
        if (success && entity instanceof LivingEntity livingEntity){
            livingEntity.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
        }
        return success;
    }


    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_WOOD_ELF_WARRIOR_2.get();
    }

    @Override
    public int getSkinCounts() {
        // Three skins, as for the other wood elf units.
        return 3;
    }

    @Override
    protected boolean allowEquipmentReplacement(){
        return false;
    }
}
