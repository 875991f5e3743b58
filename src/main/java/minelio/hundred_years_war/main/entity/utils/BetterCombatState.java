package minelio.hundred_years_war.main.entity.utils;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * Per-entity Better Combat attack state, kept on each BaseCombatEntity and stepped by
 * BetterCombatCompatBridge once per entity tick: the current swing's upswing, cooldown and combo
 * timers, the delayed upswing action and the dual-wield speed flag.
 */
public class BetterCombatState {
    /** Ticks since the last item change, for the attack strength scale. */
    public int attackStrengthTicker;
    /** Snapshot of the main hand, to tell when the held item changes. */
    public ItemStack lastMainHandItem = ItemStack.EMPTY;
    /** Ticks left before the current swing can be followed by another. */
    public int attackCooldownTicks;
    /** Ticks of upswing left before the hit lands. */
    public int upswingTicks;
    /** The stack the current swing was started with. */
    public ItemStack upswingStack = ItemStack.EMPTY;
    /** Ticks to wait before the delayed upswing starts. */
    public int upswingDelayTicks;
    /** Start of an upswing held back by upswingDelayTicks; run once, then cleared. */
    public Runnable delayedUpswing;
    /** Applies the swing's damage to each target it hits. */
    public BiConsumer<Mob, Entity> customDamageApplicator;
    /** Ticks since the last attack, for the combo reset. */
    public int lastAttackedTicks;
    /** Idle ticks after which the combo resets. */
    public int comboResetTicks;
    /** The stack the last attack was made with; a different item resets the combo. */
    public ItemStack lastAttackedWithItemStack = ItemStack.EMPTY;
    /** Length of the last swing in ticks. */
    public float lastSwingDuration;
    /** Whether the dual-wield attack speed modifier is on the attribute. */
    public boolean dualWieldingSpeedBoostApplied;
}
