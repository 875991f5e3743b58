/*
 * Defines a slow, heavily armored bandit with an iron axe and a shield. It exposes its shield use
 * mode through a ShieldModeAction, which is created in initCustomActions and updated to the
 * current mode every time getActions is read. While an item is in use on the server, it lowers its
 * base movement speed, and each level-up raises its health and damage. Its combat timings are
 * longer than the raider's: a 14-tick animation and a 16-tick cooldown.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ShieldModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditShieldAxemanEntity extends BaseCombatEntity implements UseShield, HeavyUnit, CounterRanged {
    private static final float ATTACK_REACH = 2.2F;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * This field stays null until initCustomActions runs, which is why getActions checks for null.
     */
    private ShieldModeAction shieldModeAction;

    public BanditShieldAxemanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createShieldAxemanAttributes() {
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 15.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 14;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 16;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.4;
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.7));
        // The look range of 4 blocks is shorter than the raider's 6.
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    protected void initCustomActions() {
        // The action starts with the shield mode that is current when actions are initialised.
        this.shieldModeAction = new ShieldModeAction(this.getShieldUseMode().getId());
        this.getActions().add(shieldModeAction);
    }

    @Override
    public List<Action> getActions() {
        if (this.shieldModeAction != null) {
            // The state index is refreshed on every read, so callers see the current shield mode
            // even if it changed after initialisation.
            this.shieldModeAction.setStateIndex(this.getShieldUseMode().getId());
        }
        return super.getActions();
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && this.isUsingItem()) {
            // Each server tick while an item is in use, the base speed is set to 0.28 × 0.85 =
            // 0.238.
            this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED * 0.85f);
        }
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    /**
     * Each level-up adds 2 to base max health and heals 2, so current health rises with the cap.
     * It also adds 0.4 to base damage. For example, after three level-ups the base values are 26
     * health and 2.2 damage.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 2.0);
            this.heal(2.0f);
        }
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.4);
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_SHIELD_AXEMAN_1.get();
    }

    @Override
    public int getSkinCounts() {
        return 4;
    }
}
