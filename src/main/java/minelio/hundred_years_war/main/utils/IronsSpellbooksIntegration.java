/*
 * Bridges NPCs and equipment to the irons_spellbooks mod only through names looked up at run time:
 * the public methods that need it first run a one-time lookup of that mod's classes, methods,
 * field, constructor and enum constants, then call through the cached handles, returning fixed
 * defaults when the mod is missing or a lookup fails. A mob cast goes through startMobSpellCast,
 * tickMobSpellCast each tick, then finishMobSpellCast or cancelMobSpellCast, all acting on the
 * caster's magic data. applyConfiguredSpellContainer writes rolled spells onto items, and
 * appendEquippedSpells reads them back as SpellPoolEntry lists. Fixed id sets sort spells into
 * NPC-usable and support roles.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import minelio.hundred_years_war.main.entity.utils.json.EquipmentSpellContainerData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentSpellData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentWeightedSpellData;

public final class IronsSpellbooksIntegration {
    /**
     * Debug output goes through HywLogger.ironMageInfo with this logger; hard failures are also
     * printed to standard error.
     */
    private static final Logger LOGGER = HywLogger.LOGGER;
    /**
     * Checked against the mod list and used as the namespace for the item-id tests in
     * isMainhandMagicItem and isStaffArmPoseItem.
     */
    private static final String MOD_ID = "irons_spellbooks";
    /**
     * Set on the first ensureInitialized call before any lookup runs, so a failed lookup is not
     * retried for the rest of the run.
     */
    private static boolean initialized;
    /**
     * True only when the mod is listed and every required lookup in ensureInitialized succeeded;
     * each public method that uses a cached handle checks it first.
     */
    private static boolean modLoaded;
    /**
     * Ids that isNpcUsableMobSpell rejects; every other non-null id counts as usable by an NPC.
     */
    private static final Set<String> NPC_UNSAFE_SPELL_IDS = Set.of(
            "irons_spellbooks:pocket_dimension",
            "irons_spellbooks:portal",
            "irons_spellbooks:recall",
            "irons_spellbooks:spectral_hammer",
            "irons_spellbooks:summon_ender_chest",
            "irons_spellbooks:touch_dig"
    );
    /**
     * When a target is given, these spells get target-entity cast data built from that target
     * before the cast starts (see configureMobSpellTargetData).
     */
    private static final Set<String> TARGETED_SUPPORT_SPELL_IDS = Set.of(
            "irons_spellbooks:blessing_of_life",
            "irons_spellbooks:healing_circle",
            "irons_spellbooks:haste"
    );
    /**
     * Subset of the targeted set whose cast data is written only before the pre-cast check and not
     * again after it, so whatever the check stored is kept.
     */
    private static final Set<String> TARGETED_SUPPORT_SPELL_IDS_WITH_CUSTOM_CAST_DATA = Set.of(
            "irons_spellbooks:haste"
    );
    /**
     * Together with the targeted, area and self-buff sets, this set makes up isSupportSpellId.
     */
    private static final Set<String> SELF_HEALING_SUPPORT_SPELL_IDS = Set.of(
            "irons_spellbooks:heal",
            "irons_spellbooks:greater_heal"
    );
    private static final Set<String> AREA_SUPPORT_SPELL_IDS = Set.of(
            "irons_spellbooks:cleanse",
            "irons_spellbooks:cloud_of_regeneration",
            "irons_spellbooks:fortify"
    );
    /**
     * Self-buff spells count only toward isSupportSpellId; no public method tests this set on its
     * own.
     */
    private static final Set<String> SELF_BUFF_SUPPORT_SPELL_IDS = Set.of(
            "irons_spellbooks:angel_wing",
            "irons_spellbooks:echoing_strikes",
            "irons_spellbooks:invisibility",
            "irons_spellbooks:oakskin"
    );
    /**
     * Each id here also appears in the targeted, self-healing or area set; this set only answers
     * isHealingSupportMobSpell and is not consulted by isSupportSpellId.
     */
    private static final Set<String> HEALING_SUPPORT_SPELL_IDS = Set.of(
            "irons_spellbooks:blessing_of_life",
            "irons_spellbooks:cloud_of_regeneration",
            "irons_spellbooks:greater_heal",
            "irons_spellbooks:heal",
            "irons_spellbooks:healing_circle"
    );

    /**
     * Handles filled by ensureInitialized. They stay null when the mod is absent and may be only
     * partly filled if a later lookup failed; in both cases modLoaded is false, which keeps the
     * public methods from using them.
     */
    private static Method spellRegistryGetSpellMethod;
    private static Method magicDataGetPlayerMagicDataMethod;
    private static Method magicDataGetSyncedDataMethod;
    private static Method magicDataGetAdditionalCastDataMethod;
    private static Method magicDataSetAdditionalCastDataMethod;
    private static Method magicDataHandleCastDurationMethod;
    private static Method magicDataGetCastDurationRemainingMethod;
    private static Method magicDataInitiateCastMethod;
    private static Method magicDataGetPlayerCooldownsMethod;
    private static Method abstractSpellGetEffectiveCastTimeMethod;
    private static Method abstractSpellGetSpellCooldownMethod;
    private static Method abstractSpellOnServerPreCastMethod;
    private static Method abstractSpellOnClientPreCastMethod;
    private static Method abstractSpellOnServerCastTickMethod;
    private static Method abstractSpellOnCastMethod;
    private static Method abstractSpellOnServerCastCompleteMethod;
    private static Method abstractSpellCheckPreCastConditionsMethod;
    private static Method abstractSpellShouldAIStopCastingMethod;
    private static Method abstractSpellGetCastStartAnimationMethod;
    private static Method abstractSpellGetCastFinishAnimationMethod;
    private static Method abstractSpellGetCastTypeMethod;
    private static Method abstractSpellGetEmptyCastDataMethod;
    private static Method abstractSpellGetSpellIdMethod;
    private static Method abstractSpellGetMaxLevelMethod;
    private static Method playerCooldownsIsOnCooldownMethod;
    private static Method playerCooldownsAddCooldownMethod;
    private static Method playerCooldownsTickMethod;
    private static Method playerCooldownsGetSpellCooldownsMethod;
    private static Method spellContainerGetMethod;
    private static Method spellContainerCreateMethod;
    private static Method spellContainerSetMethod;
    private static Method spellContainerMutableCopyMethod;
    private static Method spellContainerGetActiveSpellsMethod;
    private static Method spellContainerMutableSetImprovedMethod;
    private static Method spellContainerMutableAddSpellAtIndexMethod;
    private static Method spellContainerMutableAddSpellMethod;
    private static Method spellContainerMutableToImmutableMethod;
    private static Method spellSlotGetSpellMethod;
    private static Method spellSlotGetLevelMethod;
    private static Method animationHolderGetForPlayerMethod;
    private static Method spellBookGetMaxSpellSlotsMethod;
    private static Method cooldownInstanceGetCooldownRemainingMethod;
    private static Method cooldownInstanceGetSpellCooldownMethod;
    /**
     * Public boolean field on the animation holder, read by isSpellCastFinishAnimationPass.
     */
    private static Field animationHolderIsPassField;
    /**
     * Builds target-entity cast data from a LivingEntity for targeted support spells.
     */
    private static Constructor<?> targetEntityCastDataConstructor;
    /**
     * The spell book class is required; the casting-item and staff classes are optional and stay
     * null when not found, in which case the item checks fall back to item-id tests.
     */
    private static Class<?> spellBookItemClass;
    private static Class<?> castingItemClass;
    private static Class<?> staffItemClass;
    /**
     * Resolved by constant name. resolveCastSource maps SpellSourceType onto the first three, and
     * isContinuousSpell compares a spell's cast type with the last one by identity.
     */
    private static Enum<?> castSourceMob;
    private static Enum<?> castSourceSpellbook;
    private static Enum<?> castSourceSword;
    private static Enum<?> castTypeContinuous;

    /**
     * Never instantiated; all state is static.
     */
    private IronsSpellbooksIntegration() {
    }

    /**
     * Triggers the lazy setup, so the answer also reflects whether the lookups succeeded, not only
     * whether the mod is listed.
     */
    public static boolean isModLoaded() {
        ensureInitialized();
        return modLoaded;
    }

    /**
     * Asks the spell for its cast time at this level for this caster; 20 ticks is returned when
     * the mod is unavailable, the id is unknown, or any step throws, including parsing a malformed
     * id.
     */
    public static int getEffectiveCastTimeTicks(String spellId, int spellLevel, LivingEntity caster) {
        ensureInitialized();
        if (!modLoaded) {
            return 20;
        }
        try {
            Object spell = getSpell(spellId);
            if (spell == null) {
                return 20;
            }
            return ((Number) abstractSpellGetEffectiveCastTimeMethod.invoke(spell, spellLevel, caster)).intValue();
        } catch (Exception ignored) {
            return 20;
        }
    }

    /**
     * Base cooldown from the registry spell, with 40 ticks as the fallback in the same cases;
     * finishMobSpellCast applies this value when the source type uses cooldowns.
     */
    public static int getSpellCooldownTicks(String spellId) {
        ensureInitialized();
        if (!modLoaded) {
            return 40;
        }
        try {
            Object spell = getSpell(spellId);
            if (spell == null) {
                return 40;
            }
            return ((Number) abstractSpellGetSpellCooldownMethod.invoke(spell)).intValue();
        } catch (Exception ignored) {
            return 40;
        }
    }

    /**
     * Adds one entry per active slot of the stack's spell container, tagging each with the slot
     * name and a source type. Nothing is added for an empty stack, a stack without a container or
     * a null output; a failure partway keeps the entries already added and prints the message to
     * standard error.
     */
    public static void appendEquippedSpells(String equipmentSlot, ItemStack stack, List<SpellPoolEntry> output) {
        ensureInitialized();
        if (!modLoaded || stack == null || stack.isEmpty() || output == null) {
            return;
        }

        try {
            // Static lookup on the container interface; a null result means the item carries no
            // spell container.
            Object spellContainer = spellContainerGetMethod.invoke(null, stack);
            if (spellContainer == null) {
                return;
            }

            List<?> activeSpells = (List<?>) spellContainerGetActiveSpellsMethod.invoke(spellContainer);
            // Decided once per stack, so every spell from one item shares the same source type.
            SpellSourceType sourceType = determineSourceType(equipmentSlot, stack);

            for (Object spellSlot : activeSpells) {
                Object spell = spellSlotGetSpellMethod.invoke(spellSlot);
                // Slots without a spell are skipped and the loop continues.
                if (spell == null) {
                    continue;
                }

                String spellId = (String) abstractSpellGetSpellIdMethod.invoke(spell);
                int spellLevel = ((Number) spellSlotGetLevelMethod.invoke(spellSlot)).intValue();
                output.add(new SpellPoolEntry(spellId, spellLevel, equipmentSlot, sourceType));
            }
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to inspect Iron's Spellbooks spell container: " + e.getMessage());
        }
    }

    /**
     * Checks the spell in the caster's cooldown tracker; a missing mod, unknown spell, missing
     * magic data or any thrown error all read as not on cooldown.
     */
    public static boolean isSpellOnCooldown(LivingEntity caster, SpellPoolEntry spellEntry) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            return false;
        }

        try {
            Object spell = getSpell(spellEntry.spellId());
            if (spell == null) {
                return false;
            }
            Object playerCooldowns = getPlayerCooldowns(caster);
            return playerCooldowns != null && (Boolean) playerCooldownsIsOnCooldownMethod.invoke(playerCooldowns, spell);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only a null entry, a null id or an id in NPC_UNSAFE_SPELL_IDS gives false.
     */
    public static boolean isNpcUsableMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && spellEntry.spellId() != null && !NPC_UNSAFE_SPELL_IDS.contains(spellEntry.spellId());
    }

    public static boolean isSupportMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && isSupportSpellId(spellEntry.spellId());
    }

    /**
     * Each role test looks at one set, and an id can match several of them; for example, heal
     * matches both the self-healing and the healing test.
     */
    public static boolean isTargetedSupportMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && TARGETED_SUPPORT_SPELL_IDS.contains(spellEntry.spellId());
    }

    public static boolean isSelfHealingSupportMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && SELF_HEALING_SUPPORT_SPELL_IDS.contains(spellEntry.spellId());
    }

    public static boolean isAreaSupportMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && AREA_SUPPORT_SPELL_IDS.contains(spellEntry.spellId());
    }

    public static boolean isHealingSupportMobSpell(SpellPoolEntry spellEntry) {
        return spellEntry != null && HEALING_SUPPORT_SPELL_IDS.contains(spellEntry.spellId());
    }

    /**
     * Union of the four role sets; HEALING_SUPPORT_SPELL_IDS is not consulted, and each of its ids
     * already appears in one of these four.
     */
    private static boolean isSupportSpellId(String spellId) {
        return TARGETED_SUPPORT_SPELL_IDS.contains(spellId)
                || SELF_HEALING_SUPPORT_SPELL_IDS.contains(spellId)
                || AREA_SUPPORT_SPELL_IDS.contains(spellId)
                || SELF_BUFF_SUPPORT_SPELL_IDS.contains(spellId);
    }

    /**
     * Each call counts the caster's spell cooldowns down by one tick, so cooldown lengths are
     * measured in calls to this method. Failures are logged and not thrown.
     */
    public static void tickMobCooldowns(LivingEntity caster) {
        ensureInitialized();
        if (!modLoaded || caster == null) {
            return;
        }

        try {
            Object playerCooldowns = getPlayerCooldowns(caster);
            // No tracker means the caster has no magic data, so there is nothing to count down.
            if (playerCooldowns != null) {
                playerCooldownsTickMethod.invoke(playerCooldowns, 1);
            }
        } catch (Exception e) {
            // Reflective calls wrap the real error in InvocationTargetException; unwrapping lets
            // the log show the spell mod's own exception.
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_tick_cooldowns_exception caster={} error={} root_cause={}",
                    caster.getType().toShortString() + "#" + caster.getId(), e.toString(), formatThrowable(rootCause));
        }
    }

    /**
     * Debug listing of every active cooldown as key:remaining/total, e.g.
     * "[irons_spellbooks:heal:15/40]"; returns "[]" when there are none or the mod is unavailable,
     * and an "[error:...]" marker instead of throwing.
     */
    public static String describeMobCooldowns(LivingEntity caster) {
        ensureInitialized();
        if (!modLoaded || caster == null) {
            return "[]";
        }

        try {
            Object playerCooldowns = getPlayerCooldowns(caster);
            Map<?, ?> cooldownMap = getCooldownMap(playerCooldowns);
            if (cooldownMap == null || cooldownMap.isEmpty()) {
                return "[]";
            }

            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : cooldownMap.entrySet()) {
                Object cooldownInstance = entry.getValue();
                int remaining = ((Number) cooldownInstanceGetCooldownRemainingMethod.invoke(cooldownInstance)).intValue();
                int total = ((Number) cooldownInstanceGetSpellCooldownMethod.invoke(cooldownInstance)).intValue();
                entries.add(entry.getKey() + ":" + remaining + "/" + total);
            }
            return entries.toString();
        } catch (Exception e) {
            return "[error:" + formatThrowable(unwrapReflectionThrowable(e)) + "]";
        }
    }

    /**
     * Debug state for one spell: "ready" when no cooldown entry exists under its id,
     * "cd:remaining/total" such as "cd:15/40" when one does, and "cd:?" if reading the entry
     * fails.
     */
    public static String getSpellCooldownDebugState(LivingEntity caster, SpellPoolEntry spellEntry) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            return "ready";
        }

        try {
            Object playerCooldowns = getPlayerCooldowns(caster);
            Map<?, ?> cooldownMap = getCooldownMap(playerCooldowns);
            if (cooldownMap == null) {
                return "ready";
            }
            // The map is looked up by the plain id string, so this relies on the cooldown map
            // being keyed by spell id.
            Object cooldownInstance = cooldownMap.get(spellEntry.spellId());
            if (cooldownInstance == null) {
                return "ready";
            }
            int remaining = ((Number) cooldownInstanceGetCooldownRemainingMethod.invoke(cooldownInstance)).intValue();
            int total = ((Number) cooldownInstanceGetSpellCooldownMethod.invoke(cooldownInstance)).intValue();
            return "cd:" + remaining + "/" + total;
        } catch (Exception ignored) {
            return "cd:?";
        }
    }

    /**
     * Starts a mob cast in the caster's magic data: turns the caster toward the target, sets
     * target cast data, runs the spell's pre-cast check, then initiates the cast and fires the
     * server pre-cast hook. Returns false when the mod is unavailable, the spell is unknown, the
     * check fails or a step throws, and logs each outcome; after a failed check no cast has been
     * initiated.
     */
    public static boolean startMobSpellCast(SpellPoolEntry spellEntry, LivingEntity caster, @Nullable LivingEntity target, int castTimeTicks) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_start_cast_unavailable mod_loaded={} caster_present={} spell_entry_present={}",
                    modLoaded, caster != null, spellEntry != null);
            return false;
        }

        try {
            Object spell = getSpell(spellEntry.spellId());
            if (spell == null) {
                HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_start_cast_failed reason=missing_registry_spell spell={}", formatSpellEntry(spellEntry));
                return false;
            }
            // Turning first means the pre-cast check and the pre-cast hook both see the caster
            // already facing the target.
            if (target != null) {
                faceTarget(caster, target);
            }
            Object magicData = getMagicData(caster);
            // Set before the check so a targeted support spell's check can see who the cast is
            // aimed at.
            configureMobSpellTargetData(spellEntry, magicData, target, true);
            boolean allowed = (Boolean) abstractSpellCheckPreCastConditionsMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, magicData);
            if (!allowed) {
                HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_start_cast_failed reason=precast_conditions_failed spell={} caster={} target={}",
                        formatSpellEntry(spellEntry),
                        caster.getType().toShortString() + "#" + caster.getId(),
                        target == null ? "null" : target.getType().toShortString() + "#" + target.getId());
                return false;
            }
            // Second pass after the check: targeted support spells get fresh target data again,
            // except those in the custom-cast-data set, which keep whatever data the check left.
            configureMobSpellTargetData(spellEntry, magicData, target, false);
            // A spell that still has no cast data gets the spell's own empty cast data before the
            // cast is initiated.
            ensureDefaultAdditionalCastData(spell, magicData);
            // The requested cast time is raised to at least 1 tick, so 0 or a negative value still
            // starts a one-tick cast; the equipment slot is passed on as the slot name.
            magicDataInitiateCastMethod.invoke(magicData, spell, spellEntry.spellLevel(), Math.max(1, castTimeTicks), resolveCastSource(spellEntry.sourceType()), spellEntry.equipmentSlot());
            abstractSpellOnServerPreCastMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, magicData);
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] bridge_start_cast_success spell={} caster={} target={} cast_time={} cast_type={} additional_cast_data={}",
                    formatSpellEntry(spellEntry),
                    caster.getType().toShortString() + "#" + caster.getId(),
                    target == null ? "null" : target.getType().toShortString() + "#" + target.getId(),
                    Math.max(1, castTimeTicks),
                    getCastTypeName(spell),
                    describeAdditionalCastData(magicData));
            return true;
        } catch (Exception e) {
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_start_cast_exception spell={} error={} root_cause={}",
                    formatSpellEntry(spellEntry), e.toString(), formatThrowable(rootCause));
            System.err.println("[HundredYearsWar] Failed to start Iron's spell cast: " + formatThrowable(rootCause));
            return false;
        }
    }

    /**
     * Run each tick while a cast is active: advances the cast duration, runs the spell's per-tick
     * hook, and for continuous spells fires onCast every tenth tick. An unknown spell or missing
     * magic data makes it a no-op; errors are logged and not thrown.
     */
    public static void tickMobSpellCast(SpellPoolEntry spellEntry, LivingEntity caster) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            return;
        }

        try {
            Object spell = getSpell(spellEntry.spellId());
            Object magicData = getMagicData(caster);
            if (spell == null || magicData == null) {
                return;
            }

            // The duration is advanced before the tick hook and before the remaining time is read,
            // so the pulse test uses the value after this tick's step.
            magicDataHandleCastDurationMethod.invoke(magicData);
            abstractSpellOnServerCastTickMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, magicData);
            int remaining = ((Number) magicDataGetCastDurationRemainingMethod.invoke(magicData)).intValue();
            // Pulses only for continuous spells that have time left, whenever remaining + 1 is a
            // multiple of 10: remaining values 29, 19 and 9 fire, while 28 or 0 do not.
            if (remaining > 0 && isContinuousSpell(spell) && (remaining + 1) % 10 == 0) {
                abstractSpellOnCastMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, resolveCastSource(spellEntry.sourceType()), magicData);
                HywLogger.ironMageInfo(LOGGER,
                        "[IronMageDebug] bridge_continuous_cast_pulse spell={} caster={} remaining={} additional_cast_data={}",
                        formatSpellEntry(spellEntry),
                        caster.getType().toShortString() + "#" + caster.getId(),
                        remaining,
                        describeAdditionalCastData(magicData));
            }
        } catch (Exception e) {
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_tick_cast_exception spell={} error={} root_cause={}",
                    formatSpellEntry(spellEntry), e.toString(), formatThrowable(rootCause));
            System.err.println("[HundredYearsWar] Failed to tick Iron's spell cast: " + formatThrowable(rootCause));
        }
    }

    /**
     * Ends a cast normally: faces the target, fires onCast for non-continuous spells, adds a
     * cooldown when the source type uses one, then runs the completion hook with its last flag
     * false (cancelMobSpellCast passes true). Returns false only when the mod is unavailable, the
     * spell is unknown or a step throws.
     */
    public static boolean finishMobSpellCast(SpellPoolEntry spellEntry, LivingEntity caster, @Nullable LivingEntity target) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_finish_cast_unavailable mod_loaded={} caster_present={} spell_entry_present={}",
                    modLoaded, caster != null, spellEntry != null);
            return false;
        }

        try {
            if (target != null) {
                faceTarget(caster, target);
            }
            Object spell = getSpell(spellEntry.spellId());
            if (spell == null) {
                HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_finish_cast_failed reason=missing_registry_spell spell={}", formatSpellEntry(spellEntry));
                return false;
            }
            Object magicData = getMagicData(caster);
            Enum<?> castSource = resolveCastSource(spellEntry.sourceType());
            boolean continuousSpell = isContinuousSpell(spell);
            // Continuous spells fire their effect in the tickMobSpellCast pulses, so only
            // non-continuous casts trigger onCast here.
            if (!continuousSpell) {
                abstractSpellOnCastMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, castSource, magicData);
            }

            Object playerCooldowns = getPlayerCooldowns(caster);
            int appliedCooldown = 0;
            // MOB sources get no cooldown; SPELLBOOK and SWORD sources get the spell's base
            // cooldown from getSpellCooldownTicks, which is 40 ticks if that lookup falls back.
            if (playerCooldowns != null && spellEntry.sourceType().usesCooldown()) {
                appliedCooldown = getSpellCooldownTicks(spellEntry.spellId());
                playerCooldownsAddCooldownMethod.invoke(playerCooldowns, spell, appliedCooldown);
            }

            // The completion hook runs last, after the effect and the cooldown.
            abstractSpellOnServerCastCompleteMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, magicData, false);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_finish_cast_success spell={} caster={} target={} cast_type={} cooldown_applied={} cooldowns={}",
                    formatSpellEntry(spellEntry),
                    caster.getType().toShortString() + "#" + caster.getId(),
                    target == null ? "null" : target.getType().toShortString() + "#" + target.getId(),
                    getCastTypeName(spell),
                    appliedCooldown,
                    describeMobCooldowns(caster));
            return true;
        } catch (Exception e) {
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_finish_cast_exception spell={} error={} root_cause={}",
                    formatSpellEntry(spellEntry), e.toString(), formatThrowable(rootCause));
            System.err.println("[HundredYearsWar] Failed to finish Iron's spell cast: " + formatThrowable(rootCause));
            return false;
        }
    }

    /**
     * Aborts an active cast by running the completion hook with its last flag true; neither onCast
     * nor a cooldown is applied. Errors are logged only.
     */
    public static void cancelMobSpellCast(SpellPoolEntry spellEntry, LivingEntity caster) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellEntry == null) {
            return;
        }

        try {
            Object spell = getSpell(spellEntry.spellId());
            Object magicData = getMagicData(caster);
            abstractSpellOnServerCastCompleteMethod.invoke(spell, caster.level(), spellEntry.spellLevel(), caster, magicData, true);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_cancel_cast spell={} caster={}",
                    formatSpellEntry(spellEntry), caster.getType().toShortString() + "#" + caster.getId());
        } catch (Exception e) {
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] bridge_cancel_cast_exception spell={} error={} root_cause={}",
                    formatSpellEntry(spellEntry), e.toString(), formatThrowable(rootCause));
            System.err.println("[HundredYearsWar] Failed to cancel Iron's spell cast: " + formatThrowable(rootCause));
        }
    }

    /**
     * Lets the spell decide whether an AI caster should stop; with no target, an unknown spell or
     * any error, the answer is false.
     */
    public static boolean shouldMobStopCasting(SpellPoolEntry spellEntry, Mob caster, @Nullable LivingEntity target) {
        ensureInitialized();
        if (!modLoaded || caster == null || target == null || spellEntry == null) {
            return false;
        }

        try {
            Object spell = getSpell(spellEntry.spellId());
            return spell != null && (Boolean) abstractSpellShouldAIStopCastingMethod.invoke(spell, spellEntry.spellLevel(), caster, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only for items of the other mod's spell book class.
     */
    public static boolean isSpellbookItem(ItemStack stack) {
        ensureInitialized();
        return modLoaded && stack != null && !stack.isEmpty() && spellBookItemClass != null && spellBookItemClass.isInstance(stack.getItem());
    }

    /**
     * True whenever the container lookup returns a container for the stack, whatever the container
     * holds.
     */
    public static boolean hasSpellContainer(ItemStack stack) {
        ensureInitialized();
        if (!modLoaded || stack == null || stack.isEmpty()) {
            return false;
        }

        try {
            return spellContainerGetMethod.invoke(null, stack) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The order of checks matters: spell books and armor are refused even if they carry a
     * container; after that, any container or the casting-item class counts; last, an item in the
     * mod's namespace counts when its path contains staff, wand, rod or cane. Example: a non-armor
     * item that carries a container returns true whatever its namespace.
     */
    public static boolean isMainhandMagicItem(ItemStack stack) {
        ensureInitialized();
        if (!modLoaded || stack == null || stack.isEmpty()) {
            return false;
        }

        if (isSpellbookItem(stack)) {
            return false;
        }

        if (stack.getItem() instanceof ArmorItem) {
            return false;
        }

        if (hasSpellContainer(stack)) {
            return true;
        }

        if (castingItemClass != null && castingItemClass.isInstance(stack.getItem())) {
            return true;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null || !MOD_ID.equals(itemId.getNamespace())) {
            return false;
        }

        String path = itemId.getPath();
        // Plain substring tests, so any path that contains one of these words, such as one ending
        // in _staff, matches.
        return path.contains("staff") || path.contains("wand") || path.contains("rod") || path.contains("cane");
    }

    /**
     * The staff class is tested first; without that class, or for other items, the check falls
     * back to a mod-namespace item whose path contains "staff".
     */
    public static boolean isStaffArmPoseItem(ItemStack stack) {
        ensureInitialized();
        if (!modLoaded || stack == null || stack.isEmpty()) {
            return false;
        }

        if (staffItemClass != null && staffItemClass.isInstance(stack.getItem())) {
            return true;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemId != null && MOD_ID.equals(itemId.getNamespace()) && itemId.getPath().contains("staff");
    }

    /**
     * Aim point at 85% of the target's bounding-box height above its feet: y 64 with height 1.8
     * gives 65.53. Returns 0.0 for a null target; faceTarget uses this value for pitch.
     */
    public static double getSpellAimTargetY(LivingEntity target) {
        if (target == null) {
            return 0.0D;
        }
        return target.getY() + target.getBbHeight() * 0.85D;
    }

    /**
     * Public entry to faceTarget that ignores a null caster or target.
     */
    public static void faceMobSpellTarget(LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null) {
            return;
        }
        faceTarget(caster, target);
    }

    /**
     * Tier 0 overload; tier 0 gives the lowest level cap in getTierLimitedMaxSpellLevel.
     */
    public static void applyConfiguredSpellContainer(ItemStack stack, @Nullable EquipmentSpellContainerData data) {
        applyConfiguredSpellContainer(stack, data, 0);
    }

    /**
     * Replaces the stack's spell container with one built from data: the size and flags are
     * resolved, fixed and randomly drawn spells are added to a mutable copy, and the immutable
     * result is set on the stack. A failure before the final set leaves the stack's existing
     * container in place and is printed to standard error.
     */
    public static void applyConfiguredSpellContainer(ItemStack stack, @Nullable EquipmentSpellContainerData data, int equipmentTier) {
        ensureInitialized();
        if (!modLoaded || stack == null || stack.isEmpty() || data == null) {
            return;
        }

        try {
            int requiredSpellSlots = getRequiredSpellSlotCount(data);
            int defaultMaxSpellCount = getDefaultSpellContainerSize(stack);
            // The size is the explicit max, else the spell book's own slot count, else just enough
            // slots, each raised to the required count. Example: with no max, a book with 12 slots
            // and 5 required gives 12; a non-book with 0 required gives 1.
            int maxSpellCount = data.getMaxSpellCount() != null
                    ? Math.max(data.getMaxSpellCount(), requiredSpellSlots)
                    : defaultMaxSpellCount > 0
                    ? Math.max(defaultMaxSpellCount, requiredSpellSlots)
                    : Math.max(requiredSpellSlots, 1);
            // Defaults when unset: spell wheel on, must-equip only for spell books, improved off.
            boolean spellWheel = data.getSpellWheel() != null ? data.getSpellWheel() : true;
            boolean mustEquip = data.getMustEquip() != null ? data.getMustEquip() : isSpellbookItem(stack);
            boolean improved = data.getImproved() != null && data.getImproved();

            Object baseContainer = spellContainerCreateMethod.invoke(null, maxSpellCount, spellWheel, mustEquip);
            // Spells go into a copy of a freshly created container, so none of the stack's
            // previous spells carry over into the result.
            Object mutableContainer = spellContainerMutableCopyMethod.invoke(baseContainer);
            spellContainerMutableSetImprovedMethod.invoke(mutableContainer, improved);
            for (ResolvedConfiguredSpell configuredSpell : resolveConfiguredSpells(data, equipmentTier)) {
                addConfiguredSpellToContainer(mutableContainer, configuredSpell);
            }
            Object immutableContainer = spellContainerMutableToImmutableMethod.invoke(mutableContainer);
            spellContainerSetMethod.invoke(null, stack, immutableContainer);
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to apply Iron's Spellbooks equipment spell container: " + e.getMessage());
        }
    }

    /**
     * Reads an entity's saved data and builds tooltip lines for the spells on its saved equipment:
     * a gold heading, then one "  - name Lv.N" line per distinct spell and level. Returns an empty
     * list when the mod is unavailable, the tag is empty or no spell is found.
     */
    public static List<Component> buildRecalledScrollSpellTooltipLines(CompoundTag entityData) {
        ensureInitialized();
        if (!modLoaded || entityData == null || entityData.isEmpty()) {
            return List.of();
        }

        List<SpellPoolEntry> spells = new ArrayList<>();
        // The hand and armor lists are read by saved index: hands 0 main and 1 off; armor 0 feet
        // up to 3 head.
        appendSavedStackSpells("mainhand", entityData, "HandItems", 0, spells);
        appendSavedStackSpells("offhand", entityData, "HandItems", 1, spells);
        appendSavedStackSpells("feet", entityData, "ArmorItems", 0, spells);
        appendSavedStackSpells("legs", entityData, "ArmorItems", 1, spells);
        appendSavedStackSpells("chest", entityData, "ArmorItems", 2, spells);
        appendSavedStackSpells("head", entityData, "ArmorItems", 3, spells);
        appendSavedStackSpells("spellbook", entityData, "HywVisibleSpellbookAccessory", spells);
        // The intrinsic accessory is read only when nothing was found on the hands, the armor or
        // the visible accessory, so it never adds to spells already listed.
        if (spells.isEmpty()) {
            appendSavedStackSpells("spellbook", entityData, "HywIntrinsicSpellbookAccessory", spells);
        }

        // Keyed by id and level, so the same spell at two levels gives two lines; a repeat keeps
        // the first occurrence and its position.
        Map<String, SpellPoolEntry> uniqueSpells = new LinkedHashMap<>();
        for (SpellPoolEntry spell : spells) {
            if (spell == null || spell.spellId() == null || spell.spellId().isBlank()) {
                continue;
            }
            uniqueSpells.putIfAbsent(spell.spellId() + "#" + spell.spellLevel(), spell);
        }
        if (uniqueSpells.isEmpty()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.hundred_years_war.scroll.iron_spells").withStyle(ChatFormatting.GOLD));
        for (SpellPoolEntry spell : uniqueSpells.values()) {
            lines.add(Component.literal("  - ").withStyle(ChatFormatting.GRAY)
                    .append(getTranslatedSpellName(spell.spellId()).copy().withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" Lv." + Math.max(1, spell.spellLevel())).withStyle(ChatFormatting.GRAY)));
        }
        return lines;
    }

    /**
     * Returns the player-animation id of the spell's start animation, or null when the mod is
     * unavailable, the spell is unknown, no player animation is set or a step throws.
     */
    @Nullable
    public static ResourceLocation getSpellCastStartAnimationResource(String spellId) {
        ensureInitialized();
        if (!modLoaded) {
            return null;
        }

        try {
            Object spell = getSpell(spellId);
            return spell == null ? null : readPlayerAnimationResource(abstractSpellGetCastStartAnimationMethod.invoke(spell));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Works the same way as the start lookup, but for the finish animation.
     */
    @Nullable
    public static ResourceLocation getSpellCastFinishAnimationResource(String spellId) {
        ensureInitialized();
        if (!modLoaded) {
            return null;
        }

        try {
            Object spell = getSpell(spellId);
            return spell == null ? null : readPlayerAnimationResource(abstractSpellGetCastFinishAnimationMethod.invoke(spell));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the isPass flag of the finish animation holder; returns false when there is no holder
     * or any step fails.
     */
    public static boolean isSpellCastFinishAnimationPass(String spellId) {
        ensureInitialized();
        if (!modLoaded) {
            return false;
        }

        try {
            Object spell = getSpell(spellId);
            if (spell == null) {
                return false;
            }
            Object animationHolder = abstractSpellGetCastFinishAnimationMethod.invoke(spell);
            return animationHolder != null && animationHolderIsPassField.getBoolean(animationHolder);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Client-side counterpart of the server pre-cast hook; it does nothing on a server level, for
     * a blank id or when the mod is unavailable. The level is raised to at least 1, and the slot
     * name picks the hand through resolveCastingHand.
     */
    public static void invokeClientPreCast(String spellId, int spellLevel, LivingEntity caster, @Nullable String equipmentSlot) {
        ensureInitialized();
        if (!modLoaded || caster == null || spellId == null || spellId.isBlank() || !caster.level().isClientSide) {
            return;
        }

        try {
            Object spell = getSpell(spellId);
            if (spell == null) {
                return;
            }
            Object magicData = getMagicData(caster);
            abstractSpellOnClientPreCastMethod.invoke(spell, caster.level(), Math.max(1, spellLevel), caster, resolveCastingHand(equipmentSlot), magicData);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_precast spell={} spell_level={} spell_slot={}",
                    caster.getType().toShortString() + "#" + caster.getId(),
                    spellId,
                    Math.max(1, spellLevel),
                    equipmentSlot == null ? "" : equipmentSlot);
        } catch (Exception e) {
            Throwable rootCause = unwrapReflectionThrowable(e);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_precast_failed spell={} error={} root_cause={}",
                    caster.getType().toShortString() + "#" + caster.getId(),
                    spellId,
                    e.toString(),
                    formatThrowable(rootCause));
        }
    }

    /**
     * One-time lazy setup. Required classes and members are looked up by name; a missing one
     * throws, the catch clears modLoaded, and the bridge stays off for the rest of the run because
     * initialized is already true. Only the casting-item and staff classes are optional.
     */
    private static void ensureInitialized() {
        if (initialized) {
            return;
        }

        initialized = true;
        modLoaded = ModList.get().isLoaded(MOD_ID);
        if (!modLoaded) {
            return;
        }

        try {
            Class<?> abstractSpellClass = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            Class<?> castDataClass = Class.forName("io.redspace.ironsspellbooks.api.spells.ICastData");
            Class<?> castSourceClass = Class.forName("io.redspace.ironsspellbooks.api.spells.CastSource");
            Class<?> castTypeClass = Class.forName("io.redspace.ironsspellbooks.api.spells.CastType");
            Class<?> spellRegistryClass = Class.forName("io.redspace.ironsspellbooks.api.registry.SpellRegistry");
            Class<?> playerCooldownsClass = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns");
            Class<?> cooldownInstanceClass = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.CooldownInstance");
            Class<?> spellContainerClass = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Class<?> spellContainerMutableClass = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable");
            Class<?> spellSlotClass = Class.forName("io.redspace.ironsspellbooks.api.spells.SpellSlot");
            Class<?> animationHolderClass = Class.forName("io.redspace.ironsspellbooks.api.util.AnimationHolder");
            Class<?> targetEntityCastDataClass = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData");
            spellBookItemClass = Class.forName("io.redspace.ironsspellbooks.item.SpellBook");
            // findOptionalClass returns null instead of throwing, so the absence of either class
            // does not switch the bridge off.
            castingItemClass = findOptionalClass("io.redspace.ironsspellbooks.item.CastingItem");
            staffItemClass = findOptionalClass("io.redspace.ironsspellbooks.item.weapons.StaffItem");

            spellRegistryGetSpellMethod = spellRegistryClass.getMethod("getSpell", ResourceLocation.class);

            magicDataGetPlayerMagicDataMethod = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class);
            magicDataGetSyncedDataMethod = magicDataClass.getMethod("getSyncedData");
            magicDataGetAdditionalCastDataMethod = magicDataClass.getMethod("getAdditionalCastData");
            magicDataSetAdditionalCastDataMethod = magicDataClass.getMethod("setAdditionalCastData", castDataClass);
            magicDataHandleCastDurationMethod = magicDataClass.getMethod("handleCastDuration");
            magicDataGetCastDurationRemainingMethod = magicDataClass.getMethod("getCastDurationRemaining");
            magicDataInitiateCastMethod = magicDataClass.getMethod("initiateCast", abstractSpellClass, int.class, int.class, castSourceClass, String.class);
            magicDataGetPlayerCooldownsMethod = magicDataClass.getMethod("getPlayerCooldowns");

            abstractSpellGetEffectiveCastTimeMethod = abstractSpellClass.getMethod("getEffectiveCastTime", int.class, LivingEntity.class);
            abstractSpellGetSpellCooldownMethod = abstractSpellClass.getMethod("getSpellCooldown");
            abstractSpellOnServerPreCastMethod = abstractSpellClass.getMethod("onServerPreCast", Level.class, int.class, LivingEntity.class, magicDataClass);
            abstractSpellOnClientPreCastMethod = abstractSpellClass.getMethod("onClientPreCast", Level.class, int.class, LivingEntity.class, InteractionHand.class, magicDataClass);
            abstractSpellOnServerCastTickMethod = abstractSpellClass.getMethod("onServerCastTick", Level.class, int.class, LivingEntity.class, magicDataClass);
            abstractSpellOnCastMethod = abstractSpellClass.getMethod("onCast", Level.class, int.class, LivingEntity.class, castSourceClass, magicDataClass);
            abstractSpellOnServerCastCompleteMethod = abstractSpellClass.getMethod("onServerCastComplete", Level.class, int.class, LivingEntity.class, magicDataClass, boolean.class);
            abstractSpellCheckPreCastConditionsMethod = abstractSpellClass.getMethod("checkPreCastConditions", Level.class, int.class, LivingEntity.class, magicDataClass);
            abstractSpellShouldAIStopCastingMethod = abstractSpellClass.getMethod("shouldAIStopCasting", int.class, Mob.class, LivingEntity.class);
            abstractSpellGetCastStartAnimationMethod = abstractSpellClass.getMethod("getCastStartAnimation");
            abstractSpellGetCastFinishAnimationMethod = abstractSpellClass.getMethod("getCastFinishAnimation");
            abstractSpellGetCastTypeMethod = abstractSpellClass.getMethod("getCastType");
            abstractSpellGetEmptyCastDataMethod = abstractSpellClass.getMethod("getEmptyCastData");
            abstractSpellGetSpellIdMethod = abstractSpellClass.getMethod("getSpellId");
            abstractSpellGetMaxLevelMethod = abstractSpellClass.getMethod("getMaxLevel");

            playerCooldownsIsOnCooldownMethod = playerCooldownsClass.getMethod("isOnCooldown", abstractSpellClass);
            playerCooldownsAddCooldownMethod = playerCooldownsClass.getMethod("addCooldown", abstractSpellClass, int.class);
            playerCooldownsTickMethod = playerCooldownsClass.getMethod("tick", int.class);
            playerCooldownsGetSpellCooldownsMethod = playerCooldownsClass.getMethod("getSpellCooldowns");

            spellContainerGetMethod = spellContainerClass.getMethod("get", ItemStack.class);
            spellContainerCreateMethod = spellContainerClass.getMethod("create", int.class, boolean.class, boolean.class);
            spellContainerSetMethod = spellContainerClass.getMethod("set", ItemStack.class, spellContainerClass);
            spellContainerMutableCopyMethod = spellContainerClass.getMethod("mutableCopy");
            spellContainerGetActiveSpellsMethod = spellContainerClass.getMethod("getActiveSpells");
            spellContainerMutableSetImprovedMethod = spellContainerMutableClass.getMethod("setImproved", boolean.class);
            spellContainerMutableAddSpellAtIndexMethod = spellContainerMutableClass.getMethod("addSpellAtIndex", abstractSpellClass, int.class, int.class, boolean.class);
            spellContainerMutableAddSpellMethod = spellContainerMutableClass.getMethod("addSpell", abstractSpellClass, int.class, boolean.class);
            spellContainerMutableToImmutableMethod = spellContainerMutableClass.getMethod("toImmutable");

            spellSlotGetSpellMethod = spellSlotClass.getMethod("getSpell");
            spellSlotGetLevelMethod = spellSlotClass.getMethod("getLevel");
            animationHolderGetForPlayerMethod = animationHolderClass.getMethod("getForPlayer");
            animationHolderIsPassField = animationHolderClass.getField("isPass");
            targetEntityCastDataConstructor = targetEntityCastDataClass.getConstructor(LivingEntity.class);
            spellBookGetMaxSpellSlotsMethod = spellBookItemClass.getMethod("getMaxSpellSlots");

            cooldownInstanceGetCooldownRemainingMethod = cooldownInstanceClass.getMethod("getCooldownRemaining");
            cooldownInstanceGetSpellCooldownMethod = cooldownInstanceClass.getMethod("getSpellCooldown");

            // Enum.valueOf throws for an unknown constant name, which also lands in the catch
            // below.
            castSourceMob = Enum.valueOf((Class<? extends Enum>) castSourceClass, "MOB");
            castSourceSpellbook = Enum.valueOf((Class<? extends Enum>) castSourceClass, "SPELLBOOK");
            castSourceSword = Enum.valueOf((Class<? extends Enum>) castSourceClass, "SWORD");
            castTypeContinuous = Enum.valueOf((Class<? extends Enum>) castTypeClass, "CONTINUOUS");
        } catch (Exception e) {
            // Any missing class, method, field, constructor or constant turns the whole bridge off
            // instead of leaving a partial setup in use.
            modLoaded = false;
            System.err.println("[HundredYearsWar] Failed to initialize Iron's Spellbooks integration: " + e.getMessage());
        }
    }

    /**
     * Only ClassNotFoundException becomes null; any other throwable from loading propagates to the
     * caller.
     */
    @Nullable
    private static Class<?> findOptionalClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Parses the id and asks the registry for the spell; a malformed id throws, which the callers
     * catch, and the callers treat a null result as an unknown spell.
     */
    private static Object getSpell(String spellId) throws Exception {
        return spellRegistryGetSpellMethod.invoke(null, ResourceLocation.parse(spellId));
    }

    /**
     * Fetches the caster's magic data through the static lookup and calls its synced-data getter
     * before returning it; a null result is passed through.
     */
    private static Object getMagicData(LivingEntity caster) throws Exception {
        Object magicData = magicDataGetPlayerMagicDataMethod.invoke(null, caster);
        if (magicData != null) {
            magicDataGetSyncedDataMethod.invoke(magicData);
        }
        return magicData;
    }

    /**
     * Returns the cooldown tracker held by the caster's magic data, or null when the caster has no
     * magic data.
     */
    private static Object getPlayerCooldowns(LivingEntity caster) throws Exception {
        Object magicData = getMagicData(caster);
        return magicData == null ? null : magicDataGetPlayerCooldownsMethod.invoke(magicData);
    }

    @Nullable
    private static Map<?, ?> getCooldownMap(@Nullable Object playerCooldowns) throws Exception {
        if (playerCooldowns == null) {
            return null;
        }
        return (Map<?, ?>) playerCooldownsGetSpellCooldownsMethod.invoke(playerCooldowns);
    }

    /**
     * SPELLBOOK and SWORD map to their own cast source; MOB, the one remaining constant, maps to
     * the mob source.
     */
    private static Enum<?> resolveCastSource(SpellSourceType sourceType) {
        return switch (sourceType) {
            case SPELLBOOK -> castSourceSpellbook;
            case SWORD -> castSourceSword;
            default -> castSourceMob;
        };
    }

    /**
     * The identity comparison works because each enum constant exists only once; a null spell
     * counts as not continuous.
     */
    private static boolean isContinuousSpell(@Nullable Object spell) throws Exception {
        return spell != null && abstractSpellGetCastTypeMethod.invoke(spell) == castTypeContinuous;
    }

    /**
     * Gives the cast type's name for log lines; it never throws and returns "unknown" instead.
     */
    private static String getCastTypeName(@Nullable Object spell) {
        if (spell == null) {
            return "unknown";
        }

        try {
            Object castType = abstractSpellGetCastTypeMethod.invoke(spell);
            return castType == null ? "unknown" : String.valueOf(castType);
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Sets the spell's empty cast data only when the magic data holds none; existing data, such as
     * target data set just before, is left unchanged.
     */
    private static void ensureDefaultAdditionalCastData(@Nullable Object spell, @Nullable Object magicData) throws Exception {
        if (spell == null || magicData == null) {
            return;
        }

        Object additionalCastData = magicDataGetAdditionalCastDataMethod.invoke(magicData);
        if (additionalCastData != null) {
            return;
        }

        Object emptyCastData = abstractSpellGetEmptyCastDataMethod.invoke(spell);
        if (emptyCastData != null) {
            magicDataSetAdditionalCastDataMethod.invoke(magicData, emptyCastData);
        }
    }

    /**
     * Sets target-entity cast data for targeted support spells that have a target; with the
     * overwrite flag false, spells in the custom-cast-data set are skipped. Example:
     * healing_circle gets fresh target data on both passes of startMobSpellCast, but haste only on
     * the first.
     */
    private static void configureMobSpellTargetData(
            SpellPoolEntry spellEntry,
            @Nullable Object magicData,
            @Nullable LivingEntity target,
            boolean allowCustomCastDataOverwrite
    ) throws Exception {
        if (magicData == null || target == null || !isTargetedSupportMobSpell(spellEntry) || targetEntityCastDataConstructor == null) {
            return;
        }
        if (!allowCustomCastDataOverwrite && TARGETED_SUPPORT_SPELL_IDS_WITH_CUSTOM_CAST_DATA.contains(spellEntry.spellId())) {
            return;
        }
        magicDataSetAdditionalCastDataMethod.invoke(magicData, targetEntityCastDataConstructor.newInstance(target));
    }

    /**
     * Log helper that gives the simple class name of the current cast data, "null" when there is
     * none and "error" if reading it fails.
     */
    private static String describeAdditionalCastData(@Nullable Object magicData) {
        if (magicData == null) {
            return "null";
        }
        try {
            Object additionalCastData = magicDataGetAdditionalCastDataMethod.invoke(magicData);
            return additionalCastData == null ? "null" : additionalCastData.getClass().getSimpleName();
        } catch (Exception ignored) {
            return "error";
        }
    }

    /**
     * Only two outcomes: SWORD for a sword item in the "mainhand" slot and SPELLBOOK for
     * everything else, so entries read from items never carry MOB.
     */
    private static SpellSourceType determineSourceType(String equipmentSlot, ItemStack stack) {
        if ("mainhand".equals(equipmentSlot) && stack.getItem() instanceof SwordItem) {
            return SpellSourceType.SWORD;
        }
        return SpellSourceType.SPELLBOOK;
    }

    /**
     * The container must hold the longest of: the fixed spell list, the highest explicit index + 1
     * from either list, and the configured pool max (or, if no max is set, the fixed spells plus
     * the whole pool). This keeps addSpellAtIndex inside the container.
     */
    private static int getRequiredSpellSlotCount(EquipmentSpellContainerData data) {
        // Worked example: two fixed spells, one with index 4, give 5; a spell count max of 3 keeps
        // it at 5; a pool entry with index 6 raises it to 7.
        int required = 0;
        if (data.getSpells() != null) {
            required = data.getSpells().size();
            for (EquipmentSpellData spellData : data.getSpells()) {
                // Null or negative indexes are not slot placements, so they add nothing beyond the
                // list size.
                if (spellData == null || spellData.getIndex() == null || spellData.getIndex() < 0) {
                    continue;
                }
                required = Math.max(required, spellData.getIndex() + 1);
            }
        }
        if (data.getSpellCountMax() != null) {
            // A negative count max is treated as 0.
            required = Math.max(required, Math.max(data.getSpellCountMax(), 0));
        } else if (data.getSpellPool() != null) {
            required = Math.max(required, (data.getSpells() != null ? data.getSpells().size() : 0) + data.getSpellPool().size());
        }
        if (data.getSpellPool() != null) {
            for (EquipmentWeightedSpellData spellData : data.getSpellPool()) {
                if (spellData == null || spellData.getIndex() == null || spellData.getIndex() < 0) {
                    continue;
                }
                required = Math.max(required, spellData.getIndex() + 1);
            }
        }
        return required;
    }

    /**
     * Returns the fixed spells in config order, followed by a weighted draw from the pool. Blank
     * ids are skipped silently and ids the registry does not know are skipped with a message, so
     * the result can be shorter than configured.
     */
    private static List<ResolvedConfiguredSpell> resolveConfiguredSpells(EquipmentSpellContainerData data, int equipmentTier) throws Exception {
        List<ResolvedConfiguredSpell> resolved = new ArrayList<>();
        if (data.getSpells() != null) {
            for (EquipmentSpellData spellData : data.getSpells()) {
                if (spellData == null || spellData.getId() == null || spellData.getId().isBlank()) {
                    continue;
                }
                Object spell = getSpell(spellData.getId());
                if (spell == null) {
                    System.err.println("[HundredYearsWar] Missing Iron's Spellbooks spell in equipment config: " + spellData.getId());
                    continue;
                }
                resolved.add(new ResolvedConfiguredSpell(
                        spell,
                        resolveConfiguredSpellLevel(spellData, spell, equipmentTier),
                        spellData.getIndex(),
                        spellData.isLocked()
                ));
            }
        }

        List<EquipmentWeightedSpellData> pool = data.getSpellPool();
        if (pool == null || pool.isEmpty()) {
            return resolved;
        }

        int fixedCount = resolved.size();
        int poolSize = countUsableSpellPoolEntries(pool);
        // Counts are totals that include the fixed spells, and fixedCount covers only fixed spells
        // that resolved. Example: 2 fixed spells, 5 usable pool entries and no min or max give min
        // 2 and max 7, and a target of 5 draws 3 pool spells; with min 0 and max 1 the target is
        // below the fixed count, so nothing is drawn.
        int minCount = data.getSpellCountMin() == null ? fixedCount : Math.max(0, data.getSpellCountMin());
        int maxCount = data.getSpellCountMax() == null ? Math.max(minCount, fixedCount + poolSize) : Math.max(minCount, data.getSpellCountMax());
        int targetCount = randomIntInclusive(minCount, maxCount);
        int randomSpellCount = Math.max(0, Math.min(poolSize, targetCount - fixedCount));
        List<EquipmentWeightedSpellData> selectedSpells = selectWeightedUniqueSpells(pool, randomSpellCount);

        for (EquipmentWeightedSpellData spellData : selectedSpells) {
            // A drawn id the registry does not know is dropped without a replacement draw, so
            // fewer random spells than planned can be added.
            Object spell = getSpell(spellData.getId());
            if (spell == null) {
                System.err.println("[HundredYearsWar] Missing Iron's Spellbooks spell in equipment config: " + spellData.getId());
                continue;
            }
            resolved.add(new ResolvedConfiguredSpell(
                    spell,
                    resolveRandomSpellLevel(spellData, spell, equipmentTier),
                    spellData.getIndex(),
                    spellData.isLocked()
            ));
        }
        return resolved;
    }

    /**
     * A non-negative index places the spell at that slot; otherwise addSpell chooses the slot.
     * getRequiredSpellSlotCount sizes the container so that every given index lies inside it.
     */
    private static void addConfiguredSpellToContainer(Object mutableContainer, ResolvedConfiguredSpell configuredSpell) throws Exception {
        if (configuredSpell.index() != null && configuredSpell.index() >= 0) {
            spellContainerMutableAddSpellAtIndexMethod.invoke(
                    mutableContainer,
                    configuredSpell.spell(),
                    configuredSpell.level(),
                    configuredSpell.index(),
                    configuredSpell.locked()
            );
        } else {
            spellContainerMutableAddSpellMethod.invoke(
                    mutableContainer,
                    configuredSpell.spell(),
                    configuredSpell.level(),
                    configuredSpell.locked()
            );
        }
    }

    /**
     * Weighted draw without replacement: each pick chooses an entry with probability weight
     * divided by the remaining total, then removes it, so no entry is picked twice. The draw stops
     * once count is reached or no entry is left. Entries with blank ids or a weight not above
     * zero, NaN included, are never eligible.
     */
    private static List<EquipmentWeightedSpellData> selectWeightedUniqueSpells(
            List<EquipmentWeightedSpellData> pool,
            int count
    ) {
        List<EquipmentWeightedSpellData> remaining = new ArrayList<>();
        for (EquipmentWeightedSpellData entry : pool) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank() || !(entry.getWeight() > 0.0D)) {
                continue;
            }
            remaining.add(entry);
        }

        List<EquipmentWeightedSpellData> selected = new ArrayList<>();
        while (!remaining.isEmpty() && selected.size() < count) {
            double totalWeight = 0.0D;
            for (EquipmentWeightedSpellData entry : remaining) {
                totalWeight += Math.max(0.0D, entry.getWeight());
            }
            if (totalWeight <= 0.0D) {
                break;
            }

            // Example: weights 1 and 3 give a total of 4; a roll of 0.5 falls within the first
            // cumulative value of 1 and picks the first entry, while a roll of 2.0 is first
            // reached at cumulative 4 and picks the second.
            double randomValue = ThreadLocalRandom.current().nextDouble(totalWeight);
            double cumulativeWeight = 0.0D;
            // Starts as the last entry in case rounding in the running sum leaves the roll above
            // every cumulative value.
            EquipmentWeightedSpellData selectedEntry = remaining.get(remaining.size() - 1);
            for (EquipmentWeightedSpellData entry : remaining) {
                cumulativeWeight += Math.max(0.0D, entry.getWeight());
                if (randomValue <= cumulativeWeight) {
                    selectedEntry = entry;
                    break;
                }
            }
            selected.add(selectedEntry);
            remaining.remove(selectedEntry);
        }
        return selected;
    }

    /**
     * Uses the same eligibility test as selectWeightedUniqueSpells, so the count equals the number
     * of entries that can be drawn.
     */
    private static int countUsableSpellPoolEntries(List<EquipmentWeightedSpellData> pool) {
        int count = 0;
        for (EquipmentWeightedSpellData entry : pool) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank() || !(entry.getWeight() > 0.0D)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * An explicit level is clamped to 1..spell max and ignores the tier cap; otherwise a random
     * level is drawn between the min and the tier-capped max.
     */
    private static int resolveRandomSpellLevel(EquipmentWeightedSpellData spellData, Object spell, int equipmentTier) throws Exception {
        int spellMaxLevel = getSpellMaxLevel(spell);
        if (spellData.getLevel() != null) {
            return MthClamp(spellData.getLevel(), 1, spellMaxLevel);
        }

        int tierLimitedMax = getTierLimitedMaxSpellLevel(spellMaxLevel, equipmentTier);
        // The min is clamped to the spell's max, not the tier cap, so a min above the cap wins.
        // Example: spell max 10 at tier 0 gives a cap of 3; a min of 5 raises the max to 5, and
        // the result is 5.
        int minLevel = spellData.getMinLevel() == null ? 1 : MthClamp(spellData.getMinLevel(), 1, spellMaxLevel);
        int maxLevel = spellData.getMaxLevel() == null ? tierLimitedMax : MthClamp(spellData.getMaxLevel(), 1, tierLimitedMax);
        if (maxLevel < minLevel) {
            maxLevel = minLevel;
        }
        return randomIntInclusive(minLevel, maxLevel);
    }

    /**
     * Fixed spells keep their configured level, clamped to 1..spell max, unless usesTierLevel is
     * true; in that case the level is rolled within the tier cap by the same rules as pool spells.
     */
    private static int resolveConfiguredSpellLevel(EquipmentSpellData spellData, Object spell, int equipmentTier) throws Exception {
        int spellMaxLevel = getSpellMaxLevel(spell);
        if (!spellData.usesTierLevel()) {
            return MthClamp(spellData.getLevel(), 1, spellMaxLevel);
        }

        int tierLimitedMax = getTierLimitedMaxSpellLevel(spellMaxLevel, equipmentTier);
        int minLevel = spellData.getMinLevel() == null ? 1 : MthClamp(spellData.getMinLevel(), 1, spellMaxLevel);
        int maxLevel = spellData.getMaxLevel() == null ? tierLimitedMax : MthClamp(spellData.getMaxLevel(), 1, tierLimitedMax);
        if (maxLevel < minLevel) {
            maxLevel = minLevel;
        }
        return randomIntInclusive(minLevel, maxLevel);
    }

    /**
     * The cap is floor(spellMax × min(1, (tier + 1) × 0.2)), plus one for spells with a max of 10
     * or more below tier 4, clamped to 1..spellMax. Examples with max 10: tier 0 gives 3, tier 2
     * gives 7, tier 3 gives 9 and tier 4 gives 10. With max 3 at tier 0, floor(0.6) is 0 and is
     * raised to 1. Negative tiers count as 0.
     */
    private static int getTierLimitedMaxSpellLevel(int spellMaxLevel, int equipmentTier) {
        int maxLevel = Math.max(1, spellMaxLevel);
        int tier = Math.max(0, equipmentTier);
        double ratio = Math.min(1.0D, (tier + 1) * 0.2D);
        int cappedLevel = (int) Math.floor(maxLevel * ratio);
        if (maxLevel >= 10 && tier < 4) {
            cappedLevel++;
        }
        return MthClamp(cappedLevel, 1, maxLevel);
    }

    /**
     * Returns at least 1 even if the spell reports 0 or less, and 1 when the handle is missing.
     */
    private static int getSpellMaxLevel(Object spell) throws Exception {
        if (spell == null || abstractSpellGetMaxLevelMethod == null) {
            return 1;
        }
        return Math.max(1, ((Number) abstractSpellGetMaxLevelMethod.invoke(spell)).intValue());
    }

    /**
     * Both bounds are inclusive and are swapped if given in reverse, so (5, 2) draws from 2 to 5.
     */
    private static int randomIntInclusive(int min, int max) {
        int resolvedMin = Math.min(min, max);
        int resolvedMax = Math.max(min, max);
        return ThreadLocalRandom.current().nextInt(resolvedMin, resolvedMax + 1);
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static int MthClamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads the compound at the given index of a saved item list and passes the parsed stack to
     * appendEquippedSpells; a missing list or an out-of-range index adds nothing.
     */
    private static void appendSavedStackSpells(String equipmentSlot, CompoundTag entityData, String listKey, int index, List<SpellPoolEntry> output) {
        if (!entityData.contains(listKey, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = entityData.getList(listKey, Tag.TAG_COMPOUND);
        if (index < 0 || index >= list.size()) {
            return;
        }
        // Parsed with an empty registry access; an empty result is ignored by
        // appendEquippedSpells.
        ItemStack stack = ItemStack.parseOptional(RegistryAccess.EMPTY, list.getCompound(index));
        appendEquippedSpells(equipmentSlot, stack, output);
    }

    /**
     * Works like the list variant, but for a single stack saved directly under a compound key.
     */
    private static void appendSavedStackSpells(String equipmentSlot, CompoundTag entityData, String compoundKey, List<SpellPoolEntry> output) {
        if (!entityData.contains(compoundKey, Tag.TAG_COMPOUND)) {
            return;
        }
        ItemStack stack = ItemStack.parseOptional(RegistryAccess.EMPTY, entityData.getCompound(compoundKey));
        appendEquippedSpells(equipmentSlot, stack, output);
    }

    /**
     * Builds the translation key spell.<namespace>.<path>, e.g. spell.irons_spellbooks.heal; an id
     * that fails to parse is shown as plain text instead.
     */
    private static Component getTranslatedSpellName(String spellId) {
        try {
            ResourceLocation id = ResourceLocation.parse(spellId);
            return Component.translatable("spell." + id.getNamespace() + "." + id.getPath());
        } catch (Exception ignored) {
            return Component.literal(spellId);
        }
    }

    /**
     * Slot count of a spell book item, or 0 for other items or on failure;
     * applyConfiguredSpellContainer treats 0 as no default size.
     */
    private static int getDefaultSpellContainerSize(ItemStack stack) {
        if (!isSpellbookItem(stack)) {
            return 0;
        }
        try {
            return ((Number) spellBookGetMaxSpellSlotsMethod.invoke(stack.getItem())).intValue();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The holder's player animation is optional; an empty optional or a null holder gives null.
     */
    @Nullable
    private static ResourceLocation readPlayerAnimationResource(Object animationHolder) throws Exception {
        if (animationHolder == null) {
            return null;
        }
        Optional<?> optional = (Optional<?>) animationHolderGetForPlayerMethod.invoke(animationHolder);
        if (optional.isEmpty()) {
            return null;
        }
        return (ResourceLocation) optional.get();
    }

    /**
     * Points the caster at the target's aim point by setting body, head and look rotation
     * directly. A target straight along +z gives atan2 of 90 degrees minus 90, so yaw 0; one along
     * +x gives yaw −90. Pitch is negative when the aim point is above the eyes.
     */
    private static void faceTarget(LivingEntity caster, LivingEntity target) {
        double dx = target.getX() - caster.getX();
        double dz = target.getZ() - caster.getZ();
        double dy = getSpellAimTargetY(target) - caster.getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        caster.setYRot(yaw);
        caster.setYBodyRot(yaw);
        caster.setYHeadRot(yaw);
        // The previous-tick rotations are set too, so the previous and current values agree and
        // nothing is interpolated between the old and new facing.
        caster.yRotO = yaw;
        caster.setXRot(pitch);
        caster.xRotO = pitch;
    }

    private static InteractionHand resolveCastingHand(@Nullable String equipmentSlot) {
        // A case-insensitive match on "offhand" picks the off hand; null or any other slot name,
        // including "mainhand", gives the main hand.
        return "offhand".equalsIgnoreCase(equipmentSlot) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Where a pooled spell comes from; the flag tells finishMobSpellCast whether to add a
     * cooldown. SPELLBOOK and SWORD use cooldowns, MOB does not.
     */
    public enum SpellSourceType {
        SPELLBOOK(true),
        SWORD(true),
        MOB(false);

        private final boolean usesCooldown;

        SpellSourceType(boolean usesCooldown) {
            this.usesCooldown = usesCooldown;
        }

        public boolean usesCooldown() {
            return usesCooldown;
        }
    }

    /**
     * One castable spell: its registry id, its level, the equipment slot it came from and its
     * source type.
     */
    public record SpellPoolEntry(String spellId, int spellLevel, String equipmentSlot, SpellSourceType sourceType) {
    }

    /**
     * A configured spell after the registry lookup and level roll; a null or negative index means
     * no fixed slot.
     */
    private record ResolvedConfiguredSpell(Object spell, int level, @Nullable Integer index, boolean locked) {
        @Nullable
        public Integer index() {
            return index;
        }
    }

    /**
     * Log form id@Llevel[slot/SOURCE], e.g. irons_spellbooks:heal@L3[mainhand/SPELLBOOK]; "none"
     * for a null entry.
     */
    private static String formatSpellEntry(@Nullable SpellPoolEntry spellEntry) {
        if (spellEntry == null) {
            return "none";
        }
        return spellEntry.spellId()
                + "@L" + spellEntry.spellLevel()
                + "[" + spellEntry.equipmentSlot() + "/" + spellEntry.sourceType().name() + "]";
    }

    /**
     * Strips nested InvocationTargetException layers until it reaches a throwable of another type
     * or a wrapper with no cause.
     */
    private static Throwable unwrapReflectionThrowable(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException invocationTargetException && invocationTargetException.getCause() != null) {
            current = invocationTargetException.getCause();
        }
        return current;
    }

    /**
     * Gives "ClassName: message", or only the class name when the message is null or blank, and
     * "null" when there is no throwable.
     */
    private static String formatThrowable(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getName();
        }
        return throwable.getClass().getName() + ": " + message;
    }
}
