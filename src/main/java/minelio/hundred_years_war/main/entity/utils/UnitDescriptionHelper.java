/*
 * Builds the tooltip lines that describe a unit entity type: a race line, an optional unit-type
 * line, and optional skill and extra lines. describe() gathers a DescriptionSnapshot from the
 * registry id, the static override table and the marker interfaces on an entity instance. That
 * instance is either a live entity or a throwaway preview created from the level.
 * buildUnitTypeLine then renders the snapshot, and addDetailLines appends skill or extra text only
 * when a translation for it exists. The override table is filled once in the static initializer
 * and only read afterwards.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public final class UnitDescriptionHelper {

    /**
     * Joined with a candidate path to form a skill key, e.g.
     * "unit.hundred_years_war.skill.priest".
     */
    private static final String SKILL_KEY_PREFIX = "unit.hundred_years_war.skill.";
    private static final String EXTRA_KEY_PREFIX = "unit.hundred_years_war.extra.";
    private static final ChatFormatting TYPE_LABEL_COLOR = ChatFormatting.GREEN;
    private static final ChatFormatting TYPE_TERM_COLOR = ChatFormatting.YELLOW;
    private static final ChatFormatting TYPE_PUNCTUATION_COLOR = ChatFormatting.YELLOW;
    private static final ChatFormatting SKILL_COLOR = ChatFormatting.LIGHT_PURPLE;
    private static final ChatFormatting EXTRA_COLOR = ChatFormatting.AQUA;

    /**
     * Keyed by the full "namespace:path" id string. An entry wins over both marker-based and
     * path-based inference in describe().
     */
    private static final Map<String, DescriptorOverride> DESCRIPTOR_OVERRIDES = new HashMap<>();
    /**
     * These entities still get their race line and detail lines; only the type line is suppressed,
     * even though each also has a registered override.
     */
    private static final Set<String> TYPE_LINE_HIDDEN_ENTITIES = Set.of(
            "hundred_years_war:lumberjack",
            "hundred_years_war:farmer",
            "hundred_years_war:breeder",
            "hundred_years_war:miner",
            "hundred_years_war:fisher",
            "hundred_years_war:porter",
            "hundred_years_war:craftsman"
    );

    /**
     * Read only by buildScrollDescriptionLines, so the other builders still show the skill line
     * for these entities.
     */
    private static final Set<String> SCROLL_SKILL_HIDDEN_ENTITIES = Set.of(
            "hundred_years_war:iron_mage",
            "hundred_years_war:hyw_skeleton_mage",
            "hundred_years_war:hyw_wither_skeleton_mage",
            "hundred_years_war:bandit_mage",
            "hundred_years_war:wood_elf_mage",
            "hundred_years_war:tacz_security_guard",
            "hundred_years_war:tacz_mercenary",
            "hundred_years_war:tacz_ct",
            "hundred_years_war:tacz_t"
    );

    static {
        // Overrides apply even when no preview entity exists. For example, the
        // "hyw_skeleton_archer" path contains "archer", which path inference would turn into
        // RANGED, but this table makes it SPECIAL.
        registerOverride("hundred_years_war:priest", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:iron_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_skeleton_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_wither_skeleton_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:bandit_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:wood_elf_mage", CombatRole.SPECIAL, BodyType.INFANTRY);

        registerOverride("hundred_years_war:tacz_security_guard", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_mercenary", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_ct", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_t", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:bandit_demolitionist", CombatRole.SPECIAL, BodyType.INFANTRY);

        registerOverride("hundred_years_war:bandit_beastmaster", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_skeleton_archer", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_skeleton_mounted_archer", CombatRole.SPECIAL, BodyType.CAVALRY);

        // Mounts, hounds and workers use the generic UNIT body type instead of INFANTRY or
        // CAVALRY.
        registerOverride("hundred_years_war:hyw_horse", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:hyw_skeleton_horse", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:bandit_war_hound", CombatRole.MELEE, BodyType.UNIT);

        registerOverride("hundred_years_war:lumberjack", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:farmer", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:breeder", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:miner", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:fisher", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:porter", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:craftsman", CombatRole.SPECIAL, BodyType.UNIT);
    }

    private UnitDescriptionHelper() {
    }

    /**
     * Resolves the race from the registry path prefix alone, without creating an entity; a null
     * key yields "mercenary".
     */
    public static String getRaceId(EntityType<?> entityType) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return inferRaceId(entityId);
    }

    /**
     * Shows both the skill and extra lines; a non-null level lets marker interfaces on a preview
     * entity refine the type line.
     */
    public static List<Component> buildDescriptionLines(EntityType<?> entityType, @Nullable Level level) {
        return buildDescriptionLines(entityType, level, true, true);
    }

    public static List<Component> buildScrollDescriptionLines(EntityType<?> entityType, @Nullable Level level) {
        if (entityType == null) {
            return List.of();
        }

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        // With no registry key, the scroll-hidden set cannot match, so the skill line stays
        // enabled.
        boolean includeSkill = entityId == null || !SCROLL_SKILL_HIDDEN_ENTITIES.contains(entityId.toString());
        return buildDescriptionLines(entityType, level, includeSkill, true);
    }

    /**
     * Line order is fixed: race, then the type line if any, then skill, then extra. A null type
     * returns an empty but mutable list.
     */
    private static List<Component> buildDescriptionLines(EntityType<?> entityType,
                                                         @Nullable Level level,
                                                         boolean includeSkill,
                                                         boolean includeExtra) {
        List<Component> lines = new ArrayList<>();
        if (entityType == null) {
            return lines;
        }

        // Without a level, no preview exists, so role and body come only from overrides or the id
        // path, and counters and weight stay empty.
        DescriptionSnapshot snapshot = describe(entityType, level);
        lines.add(buildRaceLine(snapshot.raceId()));

        Component typeLine = buildUnitTypeLine(snapshot);
        if (typeLine != null) {
            lines.add(typeLine);
        }

        addDetailLines(lines, entityType, includeSkill, includeExtra);
        return lines;
    }

    /**
     * Uses the live entity's marker interfaces directly, so no preview entity is created. Skill
     * and extra lines are always included, even for scroll-hidden ids.
     */
    public static List<Component> buildDescriptionLines(@Nullable Entity entity) {
        if (entity == null) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        DescriptionSnapshot snapshot = describe(entity.getType(), entity.level(), entity);
        lines.add(buildRaceLine(snapshot.raceId()));

        Component typeLine = buildUnitTypeLine(snapshot);
        if (typeLine != null) {
            lines.add(typeLine);
        }

        addDetailLines(lines, entity.getType(), true, true);
        return lines;
    }

    public static Component buildRaceLine(String raceId) {
        return Component.translatable("tooltip.hundred_years_war.unit.race_prefix")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.translatable(HywRaceRegistry.getTranslationKey(raceId)));
    }

    /**
     * Each call creates a fresh preview entity when the level is non-null.
     */
    @Nullable
    public static Component buildUnitTypeLine(EntityType<?> entityType, @Nullable Level level) {
        return buildUnitTypeLine(describe(entityType, level));
    }

    @Nullable
    public static Component buildUnitTypeLine(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        return buildUnitTypeLine(describe(entity.getType(), entity.level(), entity));
    }

    /**
     * If the level is null, or create yields null, the entity is null and the snapshot falls back
     * to id-based inference.
     */
    private static DescriptionSnapshot describe(EntityType<?> entityType, @Nullable Level level) {
        Entity previewEntity = level == null ? null : entityType.create(level);
        return describe(entityType, level, previewEntity);
    }

    private static DescriptionSnapshot describe(EntityType<?> entityType, @Nullable Level level, @Nullable Entity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        String raceId = inferRaceId(entityId);
        DescriptorOverride override = entityId == null ? null : DESCRIPTOR_OVERRIDES.get(entityId.toString());
        // The role and body fields are checked separately, so an override with one null field
        // still lets the other be inferred.
        CombatRole combatRole = override != null && override.role() != null
                ? override.role()
                : inferCombatRole(entityId, entity);
        BodyType bodyType = override != null && override.bodyType() != null
                ? override.bodyType()
                : inferBodyType(entityId, entity);
        boolean hideTypeLine = entityId != null && TYPE_LINE_HIDDEN_ENTITIES.contains(entityId.toString());
        // Weight flags and counters depend only on marker interfaces, so they are false or empty
        // whenever no entity instance is available.
        boolean light = entity instanceof LightUnit;
        boolean heavy = entity instanceof HeavyUnit;
        EnumSet<CounterType> counters = entity == null ? EnumSet.noneOf(CounterType.class) : inferCounters(entity);
        return new DescriptionSnapshot(raceId, light, heavy, combatRole, bodyType, counters, hideTypeLine);
    }

    /**
     * The check order decides ties: SiegeUnit is tested before RangedUnit, so an entity
     * implementing both is SPECIAL. Any untagged BaseCombatEntity is MELEE. Only entities outside
     * BaseCombatEntity, or a null entity, reach the path checks.
     */
    private static CombatRole inferCombatRole(@Nullable ResourceLocation entityId, @Nullable Entity entity) {
        if (entity instanceof SiegeUnit) {
            return CombatRole.SPECIAL;
        }
        if (entity instanceof RangedUnit) {
            return CombatRole.RANGED;
        }
        if (entity instanceof BaseCombatEntity) {
            return CombatRole.MELEE;
        }
        // With no entity markers and no id, nothing is left to infer from.
        if (entityId == null) {
            return CombatRole.SPECIAL;
        }

        String path = entityId.getPath();
        // Plain substring matching, e.g. a path "x_crossbowman" contains "crossbow" and becomes
        // RANGED.
        if (path.contains("archer") || path.contains("crossbow") || path.contains("handgonne")
                || path.contains("matchlock")) {
            return CombatRole.RANGED;
        }
        // The ranged check runs first, so a path containing both "archer" and "siege" is RANGED.
        if (path.contains("siege") || path.contains("bombard") || path.contains("cannon")
                || path.contains("mangonels") || path.contains("trebuchets")
                || path.contains("springald") || path.contains("ribauldequin")
                || path.contains("nest_of_bees") || path.contains("battering_ram")
                || path.contains("culverin")) {
            return CombatRole.SPECIAL;
        }
        return CombatRole.MELEE;
    }

    /**
     * Same precedence pattern as inferCombatRole: SiegeUnit beats CavalryUnit, and any other
     * BaseCombatEntity counts as INFANTRY before path checks are reached.
     */
    private static BodyType inferBodyType(@Nullable ResourceLocation entityId, @Nullable Entity entity) {
        if (entity instanceof SiegeUnit) {
            return BodyType.SIEGE;
        }
        if (entity instanceof CavalryUnit) {
            return BodyType.CAVALRY;
        }
        if (entity instanceof BaseCombatEntity) {
            return BodyType.INFANTRY;
        }
        if (entityId == null) {
            return BodyType.UNIT;
        }

        String path = entityId.getPath();
        if (path.contains("mounted") || path.contains("cavalry") || path.contains("lancer")) {
            return BodyType.CAVALRY;
        }
        // This branch and the final fallback both return UNIT, so horse and hound paths end the
        // same as any unmatched path.
        if (path.contains("horse") || path.contains("hound")) {
            return BodyType.UNIT;
        }
        return BodyType.UNIT;
    }

    /**
     * An entity may implement several counter interfaces. EnumSet iterates in declaration order
     * (LIGHT, HEAVY, RANGED, CAVALRY, SIEGE), which is the order the counters are rendered.
     */
    private static EnumSet<CounterType> inferCounters(Entity entity) {
        EnumSet<CounterType> counters = EnumSet.noneOf(CounterType.class);
        if (entity instanceof CounterLight) {
            counters.add(CounterType.LIGHT);
        }
        if (entity instanceof CounterHeavy) {
            counters.add(CounterType.HEAVY);
        }
        if (entity instanceof CounterRanged) {
            counters.add(CounterType.RANGED);
        }
        if (entity instanceof CounterCavalry) {
            counters.add(CounterType.CAVALRY);
        }
        if (entity instanceof CounterSiege) {
            counters.add(CounterType.SIEGE);
        }
        return counters;
    }

    /**
     * Prefix checks run in order and the first match wins; unmatched paths and a null id both fall
     * back to "mercenary".
     */
    private static String inferRaceId(@Nullable ResourceLocation entityId) {
        if (entityId == null) {
            return "mercenary";
        }

        String path = entityId.getPath();
        if (path.startsWith("bandit_")) {
            return "bandit";
        }
        // There is no trailing underscore, so a path that is exactly "desert_raider" also matches.
        if (path.startsWith("desert_raider")) {
            return "desert_raider";
        }
        if (path.startsWith("wood_elf_")) {
            return "wood_elf";
        }
        if (path.startsWith("tacz_")) {
            return "tacz";
        }
        // "hyw_wither_skeleton" and "hyw_fast_zombie" do not start with "hyw_skeleton" or
        // "hyw_zombie", so each needs its own check. For example, "hyw_wither_skeleton_mage" maps
        // to "undead".
        if (path.startsWith("hyw_skeleton")
                || path.startsWith("hyw_wither_skeleton")
                || path.startsWith("hyw_zombie")
                || path.startsWith("hyw_fast_zombie")
                || path.startsWith("hyw_giant")) {
            return "undead";
        }
        return "mercenary";
    }

    /**
     * Renders: prefix, optional weight + separator, optional role + separator, body, optional
     * counter block, suffix. Light takes precedence over heavy if both flags are set. For example,
     * a light ranged infantry that counters cavalry gives prefix, light, sep, ranged, sep,
     * infantry, punctuation, counter prefix, cavalry, suffix.
     */
    @Nullable
    private static Component buildUnitTypeLine(DescriptionSnapshot snapshot) {
        if (snapshot.bodyType() == null || snapshot.hideTypeLine()) {
            return null;
        }

        MutableComponent line = Component.translatable("tooltip.hundred_years_war.unit.type_prefix")
                .withStyle(TYPE_LABEL_COLOR);
        if (snapshot.light()) {
            line.append(styled("tooltip.hundred_years_war.unit.weight.light"));
            appendTermSeparator(line);
        } else if (snapshot.heavy()) {
            line.append(styled("tooltip.hundred_years_war.unit.weight.heavy"));
            appendTermSeparator(line);
        }
        // Siege bodies omit the role term, and so does the NONE role, whose translation key is
        // empty.
        if (snapshot.bodyType() != BodyType.SIEGE && snapshot.combatRole() != CombatRole.NONE) {
            line.append(styled(snapshot.combatRole().translationKey()));
            appendTermSeparator(line);
        }
        line.append(styled(snapshot.bodyType().translationKey()));
        if (!snapshot.counters().isEmpty()) {
            line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_punctuation")
                    .withStyle(TYPE_PUNCTUATION_COLOR));
            line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_prefix")
                    .withStyle(TYPE_LABEL_COLOR));
            // The flag places separators only between counters, so a single counter gets none.
            boolean first = true;
            for (CounterType counter : snapshot.counters()) {
                if (!first) {
                    line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_separator")
                            .withStyle(TYPE_PUNCTUATION_COLOR));
                }
                line.append(styled(counter.translationKey()));
                first = false;
            }
        }
        line.append(Component.translatable("tooltip.hundred_years_war.unit.line_suffix")
                .withStyle(TYPE_PUNCTUATION_COLOR));
        return line;
    }

    private static void appendTermSeparator(MutableComponent line) {
        line.append(Component.translatable("tooltip.hundred_years_war.unit.term_separator")
                .withStyle(TYPE_TERM_COLOR));
    }

    private static MutableComponent styled(String translationKey) {
        return Component.translatable(translationKey).withStyle(TYPE_TERM_COLOR);
    }

    /**
     * A type without a registry key gets no skill or extra lines.
     */
    private static void addDetailLines(List<Component> lines, EntityType<?> entityType, boolean includeSkill,
                                       boolean includeExtra) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (entityId == null) {
            return;
        }

        // The candidates are computed once and shared by the skill and extra lookups.
        List<String> candidates = getDescriptionKeyCandidates(entityId);
        if (includeSkill) {
            addIfTranslated(lines, SKILL_KEY_PREFIX, candidates,
                    "tooltip.hundred_years_war.unit.skill_prefix", SKILL_COLOR);
        }
        if (includeExtra) {
            addIfTranslated(lines, EXTRA_KEY_PREFIX, candidates,
                    "tooltip.hundred_years_war.unit.extra_prefix", EXTRA_COLOR);
        }
    }

    /**
     * Lists the full path first, then the path without "hyw_". For example, "hyw_skeleton_archer"
     * gives ["hyw_skeleton_archer", "skeleton_archer"], so an unprefixed key can serve the
     * prefixed entity.
     */
    private static List<String> getDescriptionKeyCandidates(ResourceLocation entityId) {
        List<String> candidates = new ArrayList<>();
        String path = entityId.getPath();
        candidates.add(path);
        if (path.startsWith("hyw_")) {
            candidates.add(path.substring(4));
        }
        return candidates;
    }

    /**
     * Adds at most one line per key prefix: the first candidate with a real translation wins, and
     * later candidates are ignored.
     */
    private static void addIfTranslated(List<Component> lines,
                                        String keyPrefix,
                                        List<String> candidates,
                                        String prefixTranslationKey,
                                        ChatFormatting color) {
        for (String candidate : candidates) {
            String translationKey = keyPrefix + candidate;
            Component component = Component.translatable(translationKey);
            // A missing translation resolves to the key itself
            if (!component.getString().equals(translationKey)) {
                lines.add(Component.translatable(prefixTranslationKey)
                        .withStyle(color)
                        .append(component.copy().withStyle(color)));
                return;
            }
        }
    }

    /**
     * HashMap.put means a second registration of the same id replaces the first.
     */
    private static void registerOverride(String entityId, CombatRole role, BodyType bodyType) {
        DESCRIPTOR_OVERRIDES.put(entityId, new DescriptorOverride(role, bodyType));
    }

    /**
     * The enum order has no effect on rendering; only the key of the chosen role is shown.
     */
    private enum CombatRole {
        NONE(""),
        MELEE("tooltip.hundred_years_war.unit.role.melee"),
        RANGED("tooltip.hundred_years_war.unit.role.ranged"),
        SPECIAL("tooltip.hundred_years_war.unit.role.special");

        private final String translationKey;

        CombatRole(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    private enum BodyType {
        INFANTRY("tooltip.hundred_years_war.unit.body.infantry"),
        CAVALRY("tooltip.hundred_years_war.unit.body.cavalry"),
        UNIT("tooltip.hundred_years_war.unit.body.unit"),
        SIEGE("tooltip.hundred_years_war.unit.body.siege");

        private final String translationKey;

        BodyType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * The declaration order here fixes the order in which counters appear on the type line.
     */
    private enum CounterType {
        LIGHT("tooltip.hundred_years_war.unit.target.light"),
        HEAVY("tooltip.hundred_years_war.unit.target.heavy"),
        RANGED("tooltip.hundred_years_war.unit.target.ranged"),
        CAVALRY("tooltip.hundred_years_war.unit.target.cavalry"),
        SIEGE("tooltip.hundred_years_war.unit.target.siege");

        private final String translationKey;

        CounterType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * Either field may be null to fall back to inference for that part only.
     */
    private record DescriptorOverride(@Nullable CombatRole role, @Nullable BodyType bodyType) {
    }

    /**
     * Immutable per call except the counters EnumSet, which is built in describe() and only read
     * afterwards.
     */
    private record DescriptionSnapshot(String raceId,
                                       boolean light,
                                       boolean heavy,
                                       CombatRole combatRole,
                                       BodyType bodyType,
                                       EnumSet<CounterType> counters,
                                       boolean hideTypeLine) {
    }
}
