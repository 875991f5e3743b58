/*
 * Registers five mod attributes through a deferred register and offers builder helpers that attach
 * them to entity attribute suppliers. On the mod event bus it also gives each entity type that
 * EpicFightIntegration accepts a fixed list of Epic Fight attributes. Those are looked up by key
 * when the event fires, so any key missing from the attribute registry is skipped. The defensive
 * defaults passed to builders equal the attributes' own registered defaults.
 */
package minelio.hundred_years_war.main.registry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.utils.EpicFightIntegration;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD)
public class HywAttributes {

    /**
     * Keys in the epicfight namespace, resolved only when the event fires, so they are not
     * required to exist while this class loads.
     */
    private static final List<ResourceKey<Attribute>> EPIC_FIGHT_HUMANOID_ATTRIBUTES = List.of(
            epicFightAttributeKey("weight"),
            epicFightAttributeKey("armor_negation"),
            epicFightAttributeKey("impact"),
            epicFightAttributeKey("max_strikes"),
            epicFightAttributeKey("stun_armor"),
            epicFightAttributeKey("offhand_attack_speed"),
            epicFightAttributeKey("offhand_max_strikes"),
            epicFightAttributeKey("offhand_armor_negation"),
            epicFightAttributeKey("offhand_impact")
    );

    /**
     * Values given to builders in addDefensiveAttributes; they match the RangedAttribute defaults
     * 0.3, 0.0 and 0.8 below.
     */
    public static final double DEFAULT_BLOCK_CHANCE = 0.30;
    public static final double DEFAULT_DODGE_CHANCE = 0.00;
    public static final double DEFAULT_BLOCK_DAMAGE_REDUCTION = 0.80;

    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "hundred_years_war");

    /**
     * RangedAttribute arguments are translation key, default, minimum and maximum; values are
     * clamped to 0–300. setSyncable(false) keeps the value off client synchronization.
     */
    public static final DeferredHolder<Attribute, Attribute> ATTACK_REACH =
            ATTRIBUTES.register("attack_reach",
                    () -> new RangedAttribute("attribute.hundred_years_war.attack_reach", 3.0, 0.0, 300.0)
                            .setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> RANGED_ATTACK_DAMAGE =
            ATTRIBUTES.register("ranged_attack_damage",
                    () -> new RangedAttribute("attribute.hundred_years_war.ranged_attack_damage", 5.0, 0.0, 500.0)
                            .setSyncable(false));

    /**
     * Chances and reduction are fractions clamped to 0–1.
     */
    public static final DeferredHolder<Attribute, Attribute> BLOCK_CHANCE =
            ATTRIBUTES.register("block_chance",
                    () -> new RangedAttribute("attribute.hundred_years_war.block_chance", 0.3, 0.0, 1.0)
                            .setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> DODGE_CHANCE =
            ATTRIBUTES.register("dodge_chance",
                    () -> new RangedAttribute("attribute.hundred_years_war.dodge_chance", 0.0, 0.0, 1.0)
                            .setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> BLOCK_DAMAGE_REDUCTION =
            ATTRIBUTES.register("block_damage_reduction",
                    () -> new RangedAttribute("attribute.hundred_years_war.block_damage_reduction", 0.8, 0.0, 1.0)
                            .setSyncable(false));

    /**
     * Reach and ranged damage are added without explicit values, so they take their registered
     * defaults of 3.0 and 5.0.
     */
    public static AttributeSupplier.Builder createAttributeBuilder(AttributeSupplier.Builder builder) {
        return addDefensiveAttributes(builder
                .add(ATTACK_REACH)
                .add(RANGED_ATTACK_DAMAGE));
    }

    public static AttributeSupplier.Builder addDefensiveAttributes(AttributeSupplier.Builder builder) {
        return builder
                .add(BLOCK_CHANCE, DEFAULT_BLOCK_CHANCE)
                .add(DODGE_CHANCE, DEFAULT_DODGE_CHANCE)
                .add(BLOCK_DAMAGE_REDUCTION, DEFAULT_BLOCK_DAMAGE_REDUCTION);
    }

    /**
     * Adds only the defensive trio before building, so entities built this way carry no reach or
     * ranged damage attribute.
     */
    public static AttributeSupplier buildBaseCombatAttributes(AttributeSupplier.Builder builder) {
        return addDefensiveAttributes(builder).build();
    }

    @SubscribeEvent
    public static void modifyEntityAttributes(EntityAttributeModificationEvent event) {
        System.out.println("Custom attributes available: ATTACK_REACH, RANGED_ATTACK_DAMAGE, BLOCK_CHANCE, DODGE_CHANCE, BLOCK_DAMAGE_REDUCTION");

        // For every supported entity type, each Epic Fight attribute present in the registry is
        // added.
        event.getTypes().stream()
                .filter(EpicFightIntegration::isSupportedEntityType)
                .forEach(entityType -> EPIC_FIGHT_HUMANOID_ATTRIBUTES.forEach(attributeKey ->
                        BuiltInRegistries.ATTRIBUTE.getHolder(attributeKey).ifPresent(attribute -> {
                            // Skipping attributes the type already has leaves its existing base
                            // value in place.
                            if (!event.has(entityType, attribute)) {
                                event.add(entityType, attribute);
                            }
                        })));
    }

    /**
     * Builds a key in the epicfight namespace for the given path.
     */
    private static ResourceKey<Attribute> epicFightAttributeKey(String path) {
        return ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("epicfight", path));
    }
}
