package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DesertRaiderCommanderEntity extends DesertRaiderWarriorEntity {
    private static final float MOVEMENT_SPEED = 0.285f;
    private static final float ATTACK_REACH = 2.35f;
    private static final double AURA_RANGE = 20.0D;
    private static final int AURA_INTERVAL_TICKS = 40;

    /**
     * Private and not written to NBT here, so it restarts at 0 after loading and the first pulse
     * comes 40 ticks later.
     */
    private int auraTick = 0;

    public DesertRaiderCommanderEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    public static AttributeSupplier.Builder createDesertRaiderCommanderAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 1.4D)
            .add(Attributes.ARMOR, 15.0D)
            .add(Attributes.MAX_HEALTH, 60.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.05D)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.level().isClientSide) {
            this.auraTick++;
            if (this.auraTick >= AURA_INTERVAL_TICKS) {
                this.auraTick = 0;
                this.applyAura();
            }
        }
    }

    private void applyAura() {
        // inflate grows the box by 20 on every side, so the area is a box rather than a sphere and
        // reaches farther on diagonals.
        AABB area = this.getBoundingBox().inflate(AURA_RANGE);
        List<LivingEntity> allies = this.level().getEntitiesOfClass(
            LivingEntity.class,
            area,
            target -> target != this && ServerRelationHelper.isFriendlyRelation(this, target)
        );

        for (LivingEntity ally : allies) {
            // A duration of 60 exceeds the 40-tick interval, so allies in range keep the effects
            // without gaps and keep them for up to 3 seconds after leaving. Amplifier 0 is level
            // I, and the flags hide particles while still showing the icon.
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, false, false, true));
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, false, false, true));
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_COMMANDER.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }
}
