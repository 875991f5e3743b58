/*
 * A hound combat mob built on BaseCombatEntity that adds wander and look goals, supplies fixed
 * attack timings and damage modifiers, and can be given a lifetime. When a lifetime is set, each
 * server tick counts it down, and at zero the hound puffs cloud particles and removes itself. With
 * the default of -1 it stays until killed by other means.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditWarHoundEntity extends BaseCombatEntity implements LightUnit, CounterLight {
    private static final float ATTACK_REACH = 1.8f;
    private static final float MOVEMENT_SPEED = 0.28f;

    // Remaining ticks before the hound is dismissed; negative means unlimited.
    private int lifetimeTicks = -1;

    public BanditWarHoundEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createBanditWarHoundAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 5)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 8;
    }

    @Override
    public double getLightDamageModifier() {
        return 1.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8;
    }

    @Override
    public void tick() {
        super.tick();
        // Trace for setTemporaryLifetime(3): server ticks leave 2, then 1, then 0, and the hound
        // is discarded on the third tick. A value of 0 drops to -1 on the next tick and still
        // passes the <= 0 check, so it is discarded at once.
        if (!level().isClientSide && lifetimeTicks >= 0) {
            lifetimeTicks--;
            if (lifetimeTicks <= 0) {
                // Particles are sent before discard() so the position still belongs to a live
                // entity.
                spawnDismissParticles();
                discard();
            }
        }
    }

    private void spawnDismissParticles() {
        // sendParticles exists only on ServerLevel, so this does nothing on a client level.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 6, 0.2, 0.0, 0.2, 0.01);
        }
    }

    /**
     * Any negative value turns the countdown off, and a later call replaces the remaining time
     * rather than adding to it.
     */
    public void setTemporaryLifetime(int ticks) {
        this.lifetimeTicks = ticks;
    }

    public boolean hasLimitedLifetime() {
        return lifetimeTicks >= 0;
    }

    public boolean isHoundSitting() {
        return false;
    }

    /**
     * True whenever a target is held, so it switches with targeting and has no state of its own.
     */
    public boolean isEnraged() {
        return this.getHywTarget() != null;
    }


    @Override
    protected void registerGoals() {
        // These are added before the superclass goals. In the goal selector a lower number has
        // higher priority, so goals below 5 can override them.
        goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.9D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_WAR_HOUND_1.get();
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    /**
     * Grows with age without wrapping, e.g. tickCount 10 and partialTick 0.5 give 3.15. Callers
     * need a periodic function to turn this into a swing.
     */
    public float getTailAnimation(float partialTick) {
        return (this.tickCount + partialTick) * 0.3f;
    }

}
