/*
 * Runs a tick-driven melee swing cycle for BaseCombatEntity mobs, using Better Combat weapon data
 * to choose attacks, time them and find what they hit. A caller starts a swing with performAttack,
 * which stores timings in the entity's BetterCombatState and sends the animation.
 * onEntityTickStart then counts the upswing down and, at zero, resolves the hit: it selects
 * targets with an oriented hitbox plus an angle and line-of-sight test, adds temporary damage
 * modifiers, hurts the targets and advances the combo. onEntityTickEnd keeps the dual-wielding
 * speed bonus and attack charge in step with the held items. Both hooks read and write the same
 * per-entity state, so each is expected once per tick, with the start hook running first.
 */
package minelio.hundred_years_war.main.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.bettercombat.BetterCombatMod;
import net.bettercombat.api.AttackHand;
import net.bettercombat.api.ComboState;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.client.collision.CollisionHelper;
import net.bettercombat.client.collision.OrientedBoundingBox;
import net.bettercombat.client.collision.WeaponHitBoxes;
import net.bettercombat.logic.TargetHelper;
import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BetterCombatState;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * Static-only helper; per-mob data lives in each entity's BetterCombatState, so the class itself
 * holds only the fixed modifier ids.
 */
final class BetterCombatCompatBridge {
    /**
     * Fixed ids let a modifier that was added in one call be found and removed by id in a later
     * call or tick.
     */
    private static final UUID DUAL_WIELDING_SPEED_MODIFIER_ID = UUID.fromString("6b364332-0dc4-11ed-861d-0242ac120002");
    private static final UUID COMBO_DAMAGE_MODIFIER_ID = UUID.fromString("6b364574-0dc4-11ed-861d-0242ac120002");
    private static final UUID DUAL_WIELDING_DAMAGE_MODIFIER_ID = UUID.fromString("6b364666-0dc4-11ed-861d-0242ac120002");
    private static final UUID SWEEPING_DAMAGE_MODIFIER_ID = UUID.fromString("6b364756-0dc4-11ed-861d-0242ac120002");

    private BetterCombatCompatBridge() {
    }

    /**
     * When inactive, only the speed bonus is stripped and the swing state stays frozen. The order
     * matters: the cooldown and lastAttackedTicks advance before the combo-reset check reads them,
     * and a weapon-swap cancel runs before the upswing can land, so a swapped-out weapon never
     * deals the pending hit.
     */
    static void onEntityTickStart(BaseCombatEntity entity, boolean active) {
        if (!active) {
            removeDualWieldingSpeedBoost(entity);
            return;
        }
        BetterCombatState state = entity.getBetterCombatState();
        startUpswingIfDelayed(state, entity);
        if (state.attackCooldownTicks > 0) {
            --state.attackCooldownTicks;
        }
        // Counts up without bound; performAttack sets it back to 0, and resetComboIfNeeded
        // compares it with comboResetTicks.
        ++state.lastAttackedTicks;
        cancelSwingIfNeeded(entity);
        attackFromUpswingIfNeeded(entity);
        resetComboIfNeeded(entity);
    }

    /**
     * Advances attack charge and checks for a change of main-hand item; the speed bonus is updated
     * first so this tick's attack speed already reflects the current hands.
     */
    static void onEntityTickEnd(BaseCombatEntity entity, boolean active) {
        BetterCombatState state = entity.getBetterCombatState();
        if (!active) {
            removeDualWieldingSpeedBoost(entity);
            return;
        }
        updateDualWieldingSpeedBoost(entity);
        ++state.attackStrengthTicker;
        ItemStack currentMainHand = entity.getMainHandItem();
        // matches also compares count and components, while isSameItem compares only the item
        // type. A durability change on the same sword refreshes the snapshot but keeps the charge;
        // swapping the sword for an axe restarts the charge from zero.
        if (!ItemStack.matches(state.lastMainHandItem, currentMainHand)) {
            if (!ItemStack.isSameItem(state.lastMainHandItem, currentMainHand)) {
                resetAttackStrengthTicker(entity);
            }
            // A copy is stored so later changes to the live stack cannot alter the snapshot used
            // for comparison.
            state.lastMainHandItem = currentMainHand.copy();
        }
    }

    /**
     * Treats a stack as a weapon only when the registry has attributes for it with at least one
     * attack defined.
     */
    static boolean isBetterCombatWeapon(ItemStack itemStack) {
        if (itemStack == null || itemStack.isEmpty()) {
            return false;
        }
        WeaponAttributes attributes = WeaponRegistry.getAttributes(itemStack);
        return attributes != null && attributes.attacks() != null && attributes.attacks().length > 0;
    }

    /**
     * Starts a swing but does not deal damage; the hit lands when upswingTicks reaches zero in a
     * later onEntityTickStart. It refuses while an upswing is pending, a cooldown is running, an
     * item is in use, or charge is below 1 minus the upswing rate. For example, a rate of 0.5
     * needs at least half charge.
     */
    static boolean performAttack(BaseCombatEntity entity, LivingEntity target) {
        AttackHand hand = getCurrentAttack(entity, entity.getComboCount());
        if (hand == null) {
            return false;
        }
        BetterCombatState state = entity.getBetterCombatState();
        float upswingRate = (float) getTotalUpswingRate(hand);
        if (state.upswingTicks > 0
                || state.attackCooldownTicks > 0
                || entity.isUsingItem()
                || getAttackStrengthScale(entity, 0.0F) < 1.0F - upswingRate) {
            return false;
        }
        entity.releaseUsingItem();
        // The applicator belongs to this swing and is cleared when the upswing finishes or the
        // swing is cancelled.
        state.customDamageApplicator = createDamageApplicator();
        state.lastAttackedTicks = 0;
        // Snapshot of the swinging weapon; cancelSwingIfNeeded aborts the swing if the main hand
        // stops matching it.
        state.upswingStack = entity.getMainHandItem().copy();
        // With attack speed 1.6 the delay is 20 / 1.6 = 12.5 ticks, raised to attack_interval_cap
        // if that is larger. The cooldown rounds to 13, an upswing rate of 0.5 gives round(6.25) =
        // 6 upswing ticks, and the combo window is 12.5 times combo_reset_rate.
        float attackCooldownTicksFloat = getAttackCooldownTicksCapped(entity);
        int attackCooldownTicks = Math.round(attackCooldownTicksFloat);
        state.comboResetTicks = Math.round(attackCooldownTicksFloat * BetterCombatMod.config.combo_reset_rate);
        // The floor of 1 makes the hit wait at least one tick, so the decrement in
        // attackFromUpswingIfNeeded reaches exactly zero.
        state.upswingTicks = Math.max(Math.round(attackCooldownTicksFloat * upswingRate), 1);
        state.lastSwingDuration = attackCooldownTicksFloat;
        state.attackCooldownTicks = attackCooldownTicks;
        String animationName = hand.attack().animation() == null ? "" : hand.attack().animation();
        // Hand id 2 means two-handed, 1 means off hand and 0 means main hand; playAttackParticle
        // uses the same encoding.
        int animatedHandId = hand.attributes().isTwoHanded() ? 2 : hand.isOffHand() ? 1 : 0;
        ServerPacketHandler.sendBetterCombatAttackAnimation(entity, animatedHandId, animationName, attackCooldownTicksFloat, upswingRate);
        return true;
    }

    static int getCurrentAttackCooldown(BaseCombatEntity entity) {
        return entity.getBetterCombatState().attackCooldownTicks;
    }

    /**
     * Falls back to the entity's own reach when the held item yields no Better Combat attack.
     */
    static double getCurrentAttackRange(BaseCombatEntity entity) {
        AttackHand attackHand = getCurrentAttack(entity, entity.getComboCount());
        return attackHand != null && attackHand.attributes() != null ? getAttackRange(entity, attackHand) : entity.getAttackReach();
    }

    /**
     * Goes through setComboCount so a sync packet is sent only when the count actually changes.
     */
    static void resetComboCount(BaseCombatEntity entity) {
        setComboCount(entity, 0);
    }

    /**
     * Uses the same hitbox and slice test as hit resolution, so an AI range check predicts whether
     * a swing would connect; without a weapon attack it uses a plain distance check.
     */
    static boolean isWithinAttackRange(BaseCombatEntity entity, LivingEntity target) {
        if (target == null) {
            return false;
        }
        AttackHand attackHand = getCurrentAttack(entity, entity.getComboCount());
        if (attackHand == null) {
            return isWithinDefaultRange(entity, target);
        }
        return isWithinAttackRange(entity, target, attackHand.attack(), getAttackRange(entity, attackHand));
    }

    /**
     * Both hands must hold registered weapons, and neither may be two-handed; one two-handed
     * weapon in either hand rules out dual wielding.
     */
    static boolean isDualWielding(LivingEntity entity) {
        WeaponAttributes mainAttributes = WeaponRegistry.getAttributes(entity.getMainHandItem());
        WeaponAttributes offAttributes = WeaponRegistry.getAttributes(entity.getOffhandItem());
        return mainAttributes != null && !mainAttributes.isTwoHanded()
                && offAttributes != null && !offAttributes.isTwoHanded();
    }

    static boolean isTwoHandedWielding(LivingEntity entity) {
        WeaponAttributes mainAttributes = WeaponRegistry.getAttributes(entity.getMainHandItem());
        return mainAttributes != null && mainAttributes.isTwoHanded();
    }

    /**
     * Keeps the configured multiplier within 0.2 to 1.0; cancelWeaponSwing uses it to size the
     * wind-down animation.
     */
    static float getTotalUpswingMultiplier() {
        return Mth.clamp(BetterCombatMod.config.getUpswingMultiplier(), 0.2F, 1.0F);
    }

    /**
     * Counts the delay down and runs the stored upswing once when it reaches zero, skipping it if
     * the mob is dying. The action is cleared in both cases, so it can never run twice.
     */
    private static void startUpswingIfDelayed(BetterCombatState state, BaseCombatEntity entity) {
        if (state.upswingDelayTicks <= 0) {
            return;
        }
        --state.upswingDelayTicks;
        if (state.upswingDelayTicks <= 0 && state.delayedUpswing != null) {
            if (!entity.isDeadOrDying()) {
                state.delayedUpswing.run();
            }
            state.delayedUpswing = null;
        }
    }

    /**
     * An empty snapshot means no swing is in progress, so nothing is cancelled between swings.
     */
    private static void cancelSwingIfNeeded(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        if (!state.upswingStack.isEmpty() && !ItemStack.matches(entity.getMainHandItem(), state.upswingStack)) {
            cancelWeaponSwing(entity);
        }
    }

    /**
     * The wind-down is the capped cooldown scaled by 1 minus half the upswing multiplier. For
     * example, 12.5 ticks with multiplier 1.0 gives round(6.25) = 6, and with 0.2 gives
     * round(11.25) = 11, never less than 1. Clearing the cooldown and upswing lets the next
     * performAttack start without waiting.
     */
    private static void cancelWeaponSwing(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        int downWind = Math.max(1, Math.round(getAttackCooldownTicksCapped(entity) * (1.0F - 0.5F * getTotalUpswingMultiplier())));
        ServerPacketHandler.sendBetterCombatAttackAnimationStop(entity, downWind);
        state.upswingStack = ItemStack.EMPTY;
        state.attackCooldownTicks = 0;
        state.upswingTicks = 0;
        state.upswingDelayTicks = 0;
        state.delayedUpswing = null;
        state.customDamageApplicator = null;
    }

    static void cancelCurrentAttack(BaseCombatEntity entity) {
        cancelWeaponSwing(entity);
    }

    /**
     * At zero the hit is resolved, and clearing the snapshot and applicator ends the swing;
     * attackCooldownTicks keeps running on its own.
     */
    private static void attackFromUpswingIfNeeded(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        if (state.upswingTicks <= 0) {
            return;
        }
        --state.upswingTicks;
        if (state.upswingTicks == 0) {
            performResolvedAttack(entity);
            state.upswingStack = ItemStack.EMPTY;
            state.customDamageApplicator = null;
        }
    }

    /**
     * The attack is selected again at hit time from the current combo count and hands, and charge
     * is checked again. A successful hit resets the charge and applies equipment wear, while an
     * early return leaves both untouched.
     */
    private static void performResolvedAttack(BaseCombatEntity entity) {
        AttackHand hand = getCurrentAttack(entity, entity.getComboCount());
        if (hand == null) {
            return;
        }
        WeaponAttributes.Attack attack = hand.attack();
        double upswingRate = getTotalUpswingRate(hand);
        if (getAttackStrengthScale(entity, 0.0F) < 1.0 - upswingRate) {
            return;
        }
        // The intended target is passed so getInitialTargets can add it without the enemy-relation
        // check that other bystanders must pass.
        LivingEntity intendedTarget = entity.getHywTarget();
        List<Entity> targets = findAttackTargets(entity, intendedTarget, attack, getAttackRange(entity, hand));
        processAttack(entity, entity.getComboCount(), targets, entity.getBetterCombatState().customDamageApplicator, hand);
        resetAttackStrengthTicker(entity);
        entity.applyCompatAttackEquipmentWear();
    }

    /**
     * Two rules reset the combo. By time: once lastAttackedTicks passes comboResetTicks, for
     * example on the seventh tick after a swing when the window is 6. By weapon: when the next hit
     * is a main-hand hit and the main-hand item type differs from the one last swung.
     */
    private static void resetComboIfNeeded(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        if (state.lastAttackedTicks > state.comboResetTicks && entity.getComboCount() > 0) {
            setComboCount(entity, 0);
        }
        if (!shouldAttackWithOffHand(entity, entity.getComboCount())
                && !state.lastAttackedWithItemStack.isEmpty()
                && !ItemStack.isSameItem(state.lastAttackedWithItemStack, entity.getMainHandItem())) {
            setComboCount(entity, 0);
        }
    }

    /**
     * Touches the attribute only when the dual-wielding state changes. Removing first keeps the
     * modifier from stacking. A configured multiplier of 1.2 adds +0.2 of base attack speed, while
     * 1.0 adds nothing but still marks the bonus as applied.
     */
    private static void updateDualWieldingSpeedBoost(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        boolean shouldApply = isDualWielding(entity);
        if (shouldApply == state.dualWieldingSpeedBoostApplied) {
            return;
        }
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(AttributeModifierIdUtil.id(DUAL_WIELDING_SPEED_MODIFIER_ID));
            if (shouldApply) {
                double multiplier = BetterCombatMod.config.dual_wielding_attack_speed_multiplier - 1.0F;
                if (multiplier != 0.0) {
                    attackSpeed.addTransientModifier(new AttributeModifier(
                            AttributeModifierIdUtil.id(DUAL_WIELDING_SPEED_MODIFIER_ID),
                            multiplier,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                }
            }
        }
        // The flag is updated even when the mob has no attack-speed attribute, so the change is
        // not retried every tick.
        state.dualWieldingSpeedBoostApplied = shouldApply;
    }

    /**
     * Used whenever the mob is inactive; does nothing if no bonus was recorded.
     */
    private static void removeDualWieldingSpeedBoost(BaseCombatEntity entity) {
        BetterCombatState state = entity.getBetterCombatState();
        if (!state.dualWieldingSpeedBoostApplied) {
            return;
        }
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(AttributeModifierIdUtil.id(DUAL_WIELDING_SPEED_MODIFIER_ID));
        }
        state.dualWieldingSpeedBoostApplied = false;
    }

    /**
     * Runs only on the server. Damage modifiers for combo, dual wielding and sweeping are added
     * before the target loop and removed after it, so doHurtTarget sees the boosted damage only
     * for this one swing. The combo advances even when no target is hurt.
     */
    private static void processAttack(BaseCombatEntity entity, int comboCount, List<Entity> targets,
                                      @Nullable BiConsumer<Mob, Entity> damageApplicator, AttackHand hand) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        WeaponAttributes.Attack attack = hand.attack();
        WeaponAttributes attributes = hand.attributes();
        Multimap<Holder<Attribute>, AttributeModifier> comboAttributes = null;
        Multimap<Holder<Attribute>, AttributeModifier> dualWieldingAttributes = null;
        Multimap<Holder<Attribute>, AttributeModifier> sweepingModifiers = HashMultimap.create();
        if (attributes != null && attack != null) {
            comboAttributes = HashMultimap.create();
            // A damageMultiplier of 1.3 becomes +0.3 of base attack damage for this combo step.
            double comboMultiplier = attack.damageMultiplier() - 1.0;
            comboAttributes.put(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                    AttributeModifierIdUtil.id(COMBO_DAMAGE_MODIFIER_ID),
                    comboMultiplier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            entity.getAttributes().addTransientAttributeModifiers(comboAttributes);
            // Dual-wielding damage multiplies the total; no modifier is added when the factor is
            // exactly 1.
            float dualWieldingMultiplier = getDualWieldingAttackDamageMultiplier(entity, hand) - 1.0F;
            if (dualWieldingMultiplier != 0.0F) {
                dualWieldingAttributes = HashMultimap.create();
                dualWieldingAttributes.put(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        AttributeModifierIdUtil.id(DUAL_WIELDING_DAMAGE_MODIFIER_ID),
                        dualWieldingMultiplier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                entity.getAttributes().addTransientAttributeModifiers(dualWieldingAttributes);
            }
            // Swaps the main-hand item's modifiers for the off-hand item's, so the damage reflects
            // the off-hand weapon; the swap is undone after the loop.
            if (hand.isOffHand()) {
                setAttributesForOffHandAttack(entity, true);
            }
            playSwingSound(serverLevel, entity, attack.swingSound());
            playAttackParticle(entity, hand);
            if (BetterCombatMod.config.allow_reworked_sweeping && targets.size() > 1) {
                // The penalty grows per extra target up to the configured count. With penalty 0.5,
                // count 4 and three targets: 1 - 0.5 / 4 * 2 = 0.75, a -0.25 total modifier; ten
                // targets hit the cap at 1 - 0.5 = 0.5.
                double multiplier = 1.0 - BetterCombatMod.config.reworked_sweeping_maximum_damage_penalty
                        / BetterCombatMod.config.reworked_sweeping_extra_target_count
                        * Math.min(BetterCombatMod.config.reworked_sweeping_extra_target_count, targets.size() - 1);
                int sweepingLevel = EnchantmentCompat.getEnchantmentLevel(hand.itemStack(), Enchantments.SWEEPING_EDGE);
                double sweepingSteps = 0;
                multiplier += sweepingLevel * sweepingSteps;
                // Capping at 1.0 keeps the sweeping modifier from ever raising damage.
                multiplier = Math.min(multiplier, 1.0);
                sweepingModifiers.put(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        AttributeModifierIdUtil.id(SWEEPING_DAMAGE_MODIFIER_ID),
                        multiplier - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                entity.getAttributes().addTransientAttributeModifiers(sweepingModifiers);
                // Effects play for any weapon unless the config limits them to swords.
                boolean playEffects = !BetterCombatMod.config.reworked_sweeping_sound_and_particles_only_for_swords
                        || hand.itemStack().getItem() instanceof SwordItem;
                if (BetterCombatMod.config.reworked_sweeping_plays_sound && playEffects) {
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.PLAYER_ATTACK_SWEEP, entity.getSoundSource(), 1.0F, 1.0F);
                }
                if (BetterCombatMod.config.reworked_sweeping_emits_particles && playEffects) {
                    sweepAttack(entity);
                }
            }
        }
        // Skips the attacker itself, its vehicle unless that mount may be attacked, marker armor
        // stands, dropped items, experience orbs, arrows, and targets for which friendly collision
        // is ignored. Each remaining target is hurt through the swing's applicator or, without
        // one, directly.
        for (Entity target : targets) {
            if (target == null || target == entity || (target.equals(entity.getVehicle()) && !TargetHelper.isAttackableMount(target))) {
                continue;
            }
            if (target instanceof ArmorStand armorStand && armorStand.isMarker()) {
                continue;
            }
            if (target instanceof ItemEntity || target instanceof ExperienceOrb || target instanceof AbstractArrow
                    || ServerRelationHelper.shouldIgnoreFriendlyCollision(entity, target)) {
                continue;
            }
            if (damageApplicator != null) {
                damageApplicator.accept(entity, target);
            } else {
                entity.doHurtTarget(target);
            }
        }
        entity.setNoActionTime(0);
        // Removal mirrors the additions; the off-hand swap happened only in the same branch, so it
        // is undone under the same condition.
        if (comboAttributes != null) {
            entity.getAttributes().removeAttributeModifiers(comboAttributes);
            if (hand.isOffHand()) {
                setAttributesForOffHandAttack(entity, false);
            }
        }
        if (dualWieldingAttributes != null) {
            entity.getAttributes().removeAttributeModifiers(dualWieldingAttributes);
        }
        if (!sweepingModifiers.isEmpty()) {
            entity.getAttributes().removeAttributeModifiers(sweepingModifiers);
        }
        // Only main-hand attacks record their item, which the weapon-change rule in
        // resetComboIfNeeded compares against.
        if (!hand.isOffHand()) {
            entity.getBetterCombatState().lastAttackedWithItemStack = hand.itemStack().copy();
        }
        setComboCount(entity, comboCount + 1);
    }

    /**
     * Nothing is played if the sound id is absent from the registry. A pitch of 1.0 with
     * randomness 0.1 is picked uniformly from 0.9 to 1.1, and the hearing range comes from the
     * sound event at the given volume.
     */
    private static void playSwingSound(ServerLevel level, BaseCombatEntity entity, WeaponAttributes.Sound sound) {
        if (sound == null) {
            return;
        }
        SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(sound.id()));
        if (soundEvent == null) {
            return;
        }
        float pitch = sound.randomness() > 0.0F
                ? Mth.lerp(entity.getRandom().nextFloat(), sound.pitch() - sound.randomness(), sound.pitch() + sound.randomness())
                : sound.pitch();
        float distance = soundEvent.getRange(sound.volume());
        ServerPacketHandler.sendBetterCombatAttackSound(level, entity, sound.id(), sound.volume(), pitch, entity.getRandom().nextLong(), distance);
    }

    /**
     * Sends nothing when the attack has no animation name; the range is sent so the effect can
     * match the reach.
     */
    private static void playAttackParticle(BaseCombatEntity entity, AttackHand hand) {
        if (hand == null || hand.attack() == null || hand.attributes() == null) {
            return;
        }
        String animationName = hand.attack().animation() == null ? "" : hand.attack().animation();
        if (animationName.isEmpty()) {
            return;
        }
        int animatedHandId = hand.attributes().isTwoHanded() ? 2 : hand.isOffHand() ? 1 : 0;
        ServerPacketHandler.sendBetterCombatAttackParticle(entity, animatedHandId, animationName, (float) getAttackRange(entity, hand));
    }

    /**
     * Places the particle one block ahead of the mob in its facing direction at half its height. A
     * count of 0 makes sendParticles use the offset arguments as a direction instead of a spread.
     */
    private static void sweepAttack(BaseCombatEntity entity) {
        double xOffset = -Mth.sin(entity.getYRot() * 0.017453292F);
        double zOffset = Mth.cos(entity.getYRot() * 0.017453292F);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, entity.getX() + xOffset, entity.getY(0.5), entity.getZ() + zOffset,
                    0, xOffset, 0.0, zOffset, 0.0);
        }
    }

    /**
     * Precedence reads as (neither BaseCombatEntity nor Player) or enemy relation, so plain mobs
     * are always hurt, while combat entities and players are hurt only when hostile.
     */
    private static BiConsumer<Mob, Entity> createDamageApplicator() {
        return (mob, entityTarget) -> {
            if ((!(entityTarget instanceof BaseCombatEntity)) && !(entityTarget instanceof Player) || ServerRelationHelper.isEnemyRelation(mob, entityTarget)) {
                mob.doHurtTarget(entityTarget);
            }
        };
    }

    /**
     * When dual wielding, odd combo counts use the off hand, and each hand walks its own attack
     * list. Combos 0, 1, 2, 3, 4 map to main index 0, off index 0, main 1, off 1, main 2, because
     * the off hand subtracts one before halving.
     */
    @Nullable
    private static AttackHand getCurrentAttack(LivingEntity entity, int comboCount) {
        if (isDualWielding(entity)) {
            boolean isOffHand = shouldAttackWithOffHand(entity, comboCount);
            ItemStack itemStack = isOffHand ? entity.getOffhandItem() : entity.getMainHandItem();
            WeaponAttributes attributes = WeaponRegistry.getAttributes(itemStack);
            if (attributes == null || attributes.attacks() == null) {
                return null;
            }
            int handSpecificComboCount = (isOffHand && comboCount > 0 ? comboCount - 1 : comboCount) / 2;
            AttackSelection selection = selectAttack(handSpecificComboCount, attributes, entity, isOffHand);
            if (selection == null) {
                return null;
            }
            return new AttackHand(selection.attack(), selection.comboState(), isOffHand, attributes, itemStack);
        }
        ItemStack itemStack = entity.getMainHandItem();
        WeaponAttributes attributes = WeaponRegistry.getAttributes(itemStack);
        if (attributes == null || attributes.attacks() == null) {
            return null;
        }
        AttackSelection selection = selectAttack(comboCount, attributes, entity, false);
        if (selection == null) {
            return null;
        }
        return new AttackHand(selection.attack(), selection.comboState(), false, attributes, itemStack);
    }

    /**
     * Attacks whose conditions fail are dropped before cycling, so the combo length depends on the
     * current hands and mount. With three usable attacks and combo 4, index 4 % 3 = 1 and
     * ComboState(2, 3), since positions are 1-based. A negative count is treated as 0.
     */
    @Nullable
    private static AttackSelection selectAttack(int comboCount, WeaponAttributes attributes, LivingEntity entity, boolean isOffHandAttack) {
        WeaponAttributes.Attack[] attacks = Arrays.stream(attributes.attacks())
                .filter(attack -> attack.conditions() == null
                        || attack.conditions().length == 0
                        || evaluateConditions(attack.conditions(), entity, isOffHandAttack))
                .toArray(WeaponAttributes.Attack[]::new);
        if (attacks.length == 0) {
            return null;
        }
        if (comboCount < 0) {
            comboCount = 0;
        }
        int index = comboCount % attacks.length;
        return new AttackSelection(attacks[index], new ComboState(index + 1, attacks.length));
    }

    /**
     * Every condition must pass; callers already treat a null or empty condition list as passing.
     */
    private static boolean evaluateConditions(WeaponAttributes.Condition[] conditions, LivingEntity entity, boolean isOffHandAttack) {
        return Arrays.stream(conditions).allMatch(condition -> evaluateCondition(condition, entity, isOffHandAttack));
    }

    /**
     * A null condition passes. Same-weapon checks compare item types, and same-category checks
     * need a non-empty main-hand category equal to the off-hand one.
     */
    private static boolean evaluateCondition(WeaponAttributes.Condition condition, LivingEntity entity, boolean isOffHandAttack) {
        if (condition == null) {
            return true;
        }
        return switch (condition) {
            case NOT_DUAL_WIELDING -> !isDualWielding(entity);
            case DUAL_WIELDING_ANY -> isDualWielding(entity);
            case DUAL_WIELDING_SAME -> isDualWielding(entity)
                    && entity.getMainHandItem().getItem() == entity.getOffhandItem().getItem();
            case DUAL_WIELDING_SAME_CATEGORY -> {
                if (!isDualWielding(entity)) {
                    yield false;
                }
                WeaponAttributes mainAttributes = WeaponRegistry.getAttributes(entity.getMainHandItem());
                WeaponAttributes offAttributes = WeaponRegistry.getAttributes(entity.getOffhandItem());
                yield mainAttributes != null && offAttributes != null
                        && mainAttributes.category() != null
                        && !mainAttributes.category().isEmpty()
                        && mainAttributes.category().equals(offAttributes.category());
            }
            case NO_OFFHAND_ITEM -> entity.getOffhandItem().isEmpty();
            case OFF_HAND_SHIELD -> {
                ItemStack offhandStack = entity.getOffhandItem();
                yield !offhandStack.isEmpty() && offhandStack.getItem() instanceof ShieldItem;
            }
            case MAIN_HAND_ONLY -> !isOffHandAttack;
            case OFF_HAND_ONLY -> isOffHandAttack;
            case MOUNTED -> entity.getVehicle() != null;
            case NOT_MOUNTED -> entity.getVehicle() == null;
        };
    }

    /**
     * In Java -1 % 2 is -1, so a negative count never selects the off hand.
     */
    private static boolean shouldAttackWithOffHand(LivingEntity entity, int comboCount) {
        return isDualWielding(entity) && comboCount % 2 == 1;
    }

    /**
     * Returns 1 when not dual wielding, which makes processAttack skip the dual-wielding modifier.
     */
    private static float getDualWieldingAttackDamageMultiplier(LivingEntity entity, AttackHand hand) {
        if (!isDualWielding(entity)) {
            return 1.0F;
        }
        return hand.isOffHand()
                ? BetterCombatMod.config.dual_wielding_off_hand_damage_multiplier
                : BetterCombatMod.config.dual_wielding_main_hand_damage_multiplier;
    }

    /**
     * The cap is a floor: with a cap of 5 and a natural delay of 3.3 ticks, the swing takes 5
     * ticks.
     */
    private static float getAttackCooldownTicksCapped(LivingEntity entity) {
        return Math.max(getCurrentItemAttackStrengthDelay(entity), BetterCombatMod.config.attack_interval_cap);
    }

    /**
     * Charge is elapsed ticks over the weapon's delay, clamped to 0 to 1. Six ticks into a
     * 12.5-tick delay gives 0.48; callers here pass a partial tick of 0.
     */
    private static float getAttackStrengthScale(BaseCombatEntity entity, float partialTick) {
        BetterCombatState state = entity.getBetterCombatState();
        return Mth.clamp((state.attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(entity), 0.0F, 1.0F);
    }

    private static void resetAttackStrengthTicker(BaseCombatEntity entity) {
        entity.getBetterCombatState().attackStrengthTicker = 0;
    }

    /**
     * The delay is 20 / attack speed ticks, so speed 4 gives 5 ticks. Without an attack-speed
     * attribute, the value is rebuilt from the attribute default and the main-hand item's
     * modifiers.
     */
    private static float getCurrentItemAttackStrengthDelay(LivingEntity entity) {
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        double attackSpeedValue;
        if (attackSpeed != null) {
            attackSpeedValue = attackSpeed.getValue();
        } else {
            Collection<AttributeModifier> speedModifiers = getAttributeModifiers(entity.getMainHandItem(), EquipmentSlot.MAINHAND)
                    .get(Attributes.ATTACK_SPEED);
            attackSpeedValue = calculateAttributeValue(Attributes.ATTACK_SPEED.value(), Attributes.ATTACK_SPEED.value().getDefaultValue(), speedModifiers);
        }
        return (float) (1.0 / attackSpeedValue * 20.0);
    }

    /**
     * Applies modifiers in three passes: flat additions, then base multipliers on that sum, then
     * compounding total multipliers. Base 4 with +2, +0.5 base and +0.1 total gives 6, then 9,
     * then 9.9, after which sanitizeValue applies the attribute's bounds.
     */
    private static double calculateAttributeValue(Attribute attribute, double baseValue, Collection<AttributeModifier> modifiers) {
        double additive = baseValue;
        for (AttributeModifier modifier : modifiers.stream()
                .filter(modifier -> modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
                .toList()) {
            additive += modifier.amount();
        }
        double multipliedBase = additive;
        for (AttributeModifier modifier : modifiers.stream()
                .filter(modifier -> modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                .toList()) {
            multipliedBase += additive * modifier.amount();
        }
        double multipliedTotal = multipliedBase;
        for (AttributeModifier modifier : modifiers.stream()
                .filter(modifier -> modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                .toList()) {
            multipliedTotal *= 1.0 + modifier.amount();
        }
        return attribute.sanitizeValue(multipliedTotal);
    }

    /**
     * Keeps the weapon's upswing rate within 0.2 to 1.0 before it gates charge and sizes the
     * upswing.
     */
    private static double getTotalUpswingRate(AttackHand hand) {
        return Mth.clamp(hand.upswingRate(), 0.2, 1.0);
    }

    /**
     * A non-zero explicit attackRange wins; otherwise reach plus rangeBonus is used. A positive
     * per-attack multiplier scales it, and non-positive ones are ignored. Reach 3, bonus 0.5 and
     * multiplier 1.2 give 4.2, and the result is never negative.
     */
    private static double getAttackRange(BaseCombatEntity entity, AttackHand hand) {
        if (hand == null || hand.attributes() == null) {
            return entity.getAttackReach();
        }
        WeaponAttributes attributes = hand.attributes();
        double range = attributes.attackRange() != 0.0 ? attributes.attackRange() : entity.getAttackReach() + attributes.rangeBonus();
        if (hand.attack() != null && hand.attack().rangeMultiplier() > 0.0) {
            range *= (double) hand.attack().rangeMultiplier();
        }
        return Math.max(range, 0.0);
    }

    /**
     * Both stacks are read for the main-hand slot, so the off-hand weapon contributes the
     * modifiers it would give when held in the main hand.
     */
    private static void setAttributesForOffHandAttack(LivingEntity entity, boolean useOffHand) {
        ItemStack mainHandStack = entity.getMainHandItem();
        ItemStack offHandStack = entity.getOffhandItem();
        ItemStack remove = useOffHand ? mainHandStack : offHandStack;
        ItemStack add = useOffHand ? offHandStack : mainHandStack;
        if (!remove.isEmpty()) {
            entity.getAttributes().removeAttributeModifiers(getAttributeModifiers(remove, EquipmentSlot.MAINHAND));
        }
        if (!add.isEmpty()) {
            entity.getAttributes().addTransientAttributeModifiers(getAttributeModifiers(add, EquipmentSlot.MAINHAND));
        }
    }

    /**
     * Collects the stack's modifiers for the given slot into a multimap that the attribute map can
     * add or remove in one call.
     */
    private static Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(ItemStack stack, EquipmentSlot slot) {
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = HashMultimap.create();
        stack.forEachModifier(slot, modifiers::put);
        return modifiers;
    }

    /**
     * A cheap box search gathers candidates, then the precise hitbox and slice test filters them,
     * all measured from one shoulder-level origin.
     */
    private static List<Entity> findAttackTargets(LivingEntity entity, @Nullable Entity intendedTarget,
                                                  WeaponAttributes.Attack attack, double attackRange) {
        Vec3 origin = getInitialTracingPoint(entity);
        List<Entity> candidates = getInitialTargets(entity, intendedTarget, attackRange);
        return candidates.stream()
                .filter(target -> isTargetWithinAttackShape(entity, target, attack, attackRange, origin))
                .collect(Collectors.toList());
    }

    /**
     * The origin sits below the eyes by 15% of the scaled height: a 1.8-block mob at scale 1
     * traces from 0.27 below its eyes.
     */
    private static Vec3 getInitialTracingPoint(LivingEntity entity) {
        double shoulderHeight = entity.getBbHeight() * 0.15 * entity.getScale();
        return entity.getEyePosition().subtract(0.0, shoulderHeight, 0.0);
    }

    /**
     * The search box reaches range times target_search_range_multiplier plus one block around the
     * mob. The intended target is excluded from the first filter, so it is never added twice, and
     * is then re-added without the enemy check if it was found in the box, is attackable and is
     * not friendly-ignored.
     */
    private static List<Entity> getInitialTargets(LivingEntity entity, @Nullable Entity intendedTarget, double attackRange) {
        AABB box = entity.getBoundingBox().inflate(attackRange * BetterCombatMod.config.target_search_range_multiplier + 1.0);
        List<Entity> detectedEntities = entity.level().getEntities(entity, box, candidate -> !candidate.isSpectator() && candidate.isPickable());
        List<Entity> targetableEntities = detectedEntities.stream()
                .filter(candidate -> candidate != entity
                        && candidate != intendedTarget
                        && candidate.isAttackable()
                        && (!candidate.equals(entity.getVehicle()) || TargetHelper.isAttackableMount(candidate))
                        && !ServerRelationHelper.shouldIgnoreFriendlyCollision(entity, candidate)
                        && ServerRelationHelper.isEnemyRelation(entity, candidate))
                .collect(Collectors.toList());
        if (intendedTarget != null && detectedEntities.contains(intendedTarget) && intendedTarget.isAttackable()
                && !ServerRelationHelper.shouldIgnoreFriendlyCollision(entity, intendedTarget)) {
            targetableEntities.add(intendedTarget);
        }
        return targetableEntities;
    }

    /**
     * Yaw is aimed at the target, and each candidate pitch is tried; the target counts as hit if
     * any pitch gives both a box intersection and a pass of the slice test.
     */
    private static boolean isTargetWithinAttackShape(LivingEntity entity, Entity target, WeaponAttributes.Attack attack,
                                                     double attackRange, Vec3 origin) {
        float yaw = getAttackYaw(entity, target, origin);
        for (float pitch : getAttackPitchCandidates(entity, target, origin)) {
            OrientedBoundingBox obb = createAttackHitbox(attack, attackRange, origin, pitch, yaw);
            if (intersects(obb, target) && withinRadialSlice(origin, obb.axisZ, attackRange, attack.angle(), target, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attacks wider than 180 degrees stay centred on the origin; others are pushed forward by half
     * their depth so the box starts at the origin. updateVertex runs after the shift so the
     * corners match the final position.
     */
    private static OrientedBoundingBox createAttackHitbox(WeaponAttributes.Attack attack, double attackRange, Vec3 origin, float pitch, float yaw) {
        boolean isSpinAttack = attack.angle() > 180.0;
        Vec3 size = WeaponHitBoxes.createHitbox(attack.hitbox(), attackRange, isSpinAttack);
        OrientedBoundingBox obb = new OrientedBoundingBox(origin, size, pitch, yaw);
        if (!isSpinAttack) {
            obb = obb.offsetAlongAxisZ(size.z / 2.0);
        }
        obb.updateVertex();
        return obb;
    }

    /**
     * Subtracting 90 degrees from atan2(z, x) gives Minecraft yaw, where 0 faces +Z: a target
     * straight along +Z gives 90 - 90 = 0, and one along -X gives 90. A target directly above or
     * below falls back to the mob's own yaw.
     */
    private static float getAttackYaw(LivingEntity entity, Entity target, Vec3 origin) {
        Vec3 direction = target.position().subtract(origin);
        if (direction.horizontalDistanceSqr() <= 1.0E-6) {
            return entity.getYRot();
        }
        return (float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0);
    }

    /**
     * The mob's current look pitch is tried first, then the pitch toward each sample point, so
     * tall or offset targets can still be reached.
     */
    private static List<Float> getAttackPitchCandidates(LivingEntity entity, Entity target, Vec3 origin) {
        List<Float> pitchCandidates = new ArrayList<>();
        addDistinctPitch(pitchCandidates, entity.getXRot());
        for (Vec3 samplePoint : getTargetSamplePoints(target, origin)) {
            addDistinctPitch(pitchCandidates, computePitch(origin, samplePoint));
        }
        return pitchCandidates;
    }

    /**
     * Pitches within 1 degree of one already listed are dropped to avoid testing nearly identical
     * boxes.
     */
    private static void addDistinctPitch(List<Float> pitchCandidates, float pitch) {
        float clampedPitch = Mth.clamp(pitch, -90.0F, 90.0F);
        for (float existingPitch : pitchCandidates) {
            if (Math.abs(Mth.wrapDegrees(existingPitch - clampedPitch)) <= 1.0F) {
                return;
            }
        }
        pitchCandidates.add(clampedPitch);
    }

    /**
     * The sign is flipped because Minecraft pitch is positive when looking down: dy = -1 over 1
     * horizontal gives -45 from atan2, returned as 45.
     */
    private static float computePitch(Vec3 origin, Vec3 targetPosition) {
        double dx = targetPosition.x - origin.x;
        double dz = targetPosition.z - origin.z;
        double dy = targetPosition.y - origin.y;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(dy, horizontal));
    }

    /**
     * The target box is widened by its pick radius; if the box test fails, any sample point inside
     * the hitbox still counts as a hit.
     */
    private static boolean intersects(OrientedBoundingBox obb, Entity target) {
        AABB targetBounds = target.getBoundingBox().inflate(target.getPickRadius());
        if (obb.intersects(targetBounds)) {
            return true;
        }
        for (Vec3 samplePoint : getTargetSamplePoints(target, null)) {
            if (obb.contains(samplePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance is measured to the nearest point of the target's box, not its centre. An attack
     * angle of 90 allows 45 degrees either side, and 0 skips the angle check. Unless walls are
     * allowed, a clear ray to the nearest point or to any sample point is required.
     */
    private static boolean withinRadialSlice(Vec3 origin, Vec3 orientation, double attackRange, double attackAngle,
                                             Entity target, LivingEntity attacker) {
        double maxAngleDiff = Mth.clamp(attackAngle, 0.0, 360.0) / 2.0;
        Vec3 distanceVector = CollisionHelper.distanceVector(origin, target.getBoundingBox());
        if (distanceVector.length() > attackRange) {
            return false;
        }
        List<Vec3> samplePoints = getTargetSamplePoints(target, origin);
        boolean withinAngle = attackAngle == 0.0 || isWithinAttackAngle(distanceVector, orientation, maxAngleDiff);
        if (!withinAngle) {
            for (Vec3 samplePoint : samplePoints) {
                if (isWithinAttackAngle(samplePoint.subtract(origin), orientation, maxAngleDiff)) {
                    withinAngle = true;
                    break;
                }
            }
        }
        if (!withinAngle) {
            return false;
        }
        if (BetterCombatMod.config.allow_attacking_thru_walls) {
            return true;
        }
        if (rayContainsNoObstacle(origin, origin.add(distanceVector), attacker)) {
            return true;
        }
        for (Vec3 samplePoint : samplePoints) {
            if (rayContainsNoObstacle(origin, samplePoint, attacker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only block collision shapes stop the ray; fluids are ignored.
     */
    private static boolean rayContainsNoObstacle(Vec3 start, Vec3 end, LivingEntity attacker) {
        BlockHitResult hit = attacker.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                attacker));
        return hit.getType() != HitResult.Type.BLOCK;
    }

    /**
     * A near-zero vector means the origin is at or inside the target, which always counts as
     * within the angle.
     */
    private static boolean isWithinAttackAngle(Vec3 vector, Vec3 orientation, double maxAngleDiff) {
        return vector.lengthSqr() <= 1.0E-6 || CollisionHelper.angleBetween(vector, orientation) <= maxAngleDiff;
    }

    /**
     * Builds up to five points: the point nearest the origin, when one is given, plus the centre,
     * lower, eye-level and upper points on the target's own column. For a 2-block-tall box, lower
     * and upper sit 0.5 inside each end; the inset is never under 0.125, and height is treated as
     * at least 0.25.
     */
    private static List<Vec3> getTargetSamplePoints(Entity target, @Nullable Vec3 origin) {
        AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
        List<Vec3> samplePoints = new ArrayList<>(5);
        if (origin != null) {
            addDistinctSamplePoint(samplePoints, closestPointOnBounds(origin, bounds));
        }
        double sampleX = Mth.clamp(target.getX(), bounds.minX, bounds.maxX);
        double sampleZ = Mth.clamp(target.getZ(), bounds.minZ, bounds.maxZ);
        double height = Math.max(bounds.getYsize(), 0.25);
        double lowerY = Math.min(bounds.maxY, bounds.minY + Math.max(0.125, height * 0.25));
        double upperY = Math.max(bounds.minY, bounds.maxY - Math.max(0.125, height * 0.25));
        double eyeY = target instanceof LivingEntity livingEntity
                ? Mth.clamp(livingEntity.getEyeY(), bounds.minY, bounds.maxY)
                : bounds.getCenter().y;
        addDistinctSamplePoint(samplePoints, bounds.getCenter());
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, lowerY, sampleZ));
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, eyeY, sampleZ));
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, upperY, sampleZ));
        return samplePoints;
    }

    /**
     * Points closer than 0.01 blocks, a squared distance of 1e-4, to an existing one are dropped.
     */
    private static void addDistinctSamplePoint(List<Vec3> samplePoints, Vec3 candidate) {
        for (Vec3 existingPoint : samplePoints) {
            if (existingPoint.distanceToSqr(candidate) <= 1.0E-4) {
                return;
            }
        }
        samplePoints.add(candidate);
    }

    /**
     * Clamping each axis separately gives the point of the box nearest to the origin.
     */
    private static Vec3 closestPointOnBounds(Vec3 origin, AABB bounds) {
        return new Vec3(Mth.clamp(origin.x, bounds.minX, bounds.maxX),
                Mth.clamp(origin.y, bounds.minY, bounds.maxY),
                Mth.clamp(origin.z, bounds.minZ, bounds.maxZ));
    }

    /**
     * Uses the same shoulder origin as findAttackTargets so range checks and hits agree.
     */
    private static boolean isWithinAttackRange(LivingEntity entity, Entity target, WeaponAttributes.Attack attack, double attackRange) {
        Vec3 origin = getInitialTracingPoint(entity);
        return isTargetWithinAttackShape(entity, target, attack, attackRange, origin);
    }

    /**
     * Compares squared values to avoid a square root: reach 3 allows a squared distance up to 9.
     */
    private static boolean isWithinDefaultRange(BaseCombatEntity entity, LivingEntity target) {
        double distanceSq = entity.distanceToSqr(target);
        float attackReach = entity.getAttackReach();
        return distanceSq <= attackReach * attackReach;
    }

    /**
     * The packet is sent only on an actual change, so repeated resets to 0 cost nothing.
     */
    private static void setComboCount(BaseCombatEntity entity, int comboCount) {
        if (entity.getComboCount() != comboCount) {
            entity.setComboCount(comboCount);
            ServerPacketHandler.sendBetterCombatComboSync(entity, comboCount);
        }
    }

    /**
     * Pairs the chosen attack with its 1-based position and the number of usable attacks.
     */
    private record AttackSelection(WeaponAttributes.Attack attack, ComboState comboState) {
    }
}
