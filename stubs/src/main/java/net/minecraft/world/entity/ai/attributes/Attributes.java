// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.Attributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register(new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D).setSyncable(true));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register(new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D).setSyncable(true));
    public static final Holder<Attribute> ATTACK_DAMAGE = register(new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register(new RangedAttribute("attribute.name.generic.attack_knockback", 0.0D, 0.0D, 5.0D));
    public static final Holder<Attribute> ATTACK_SPEED = register(new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D).setSyncable(true));
    public static final Holder<Attribute> FOLLOW_RANGE = register(new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> JUMP_STRENGTH = register(new RangedAttribute("attribute.name.generic.jump_strength", 0.42D, 0.0D, 32.0D).setSyncable(true));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register(new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D));
    public static final Holder<Attribute> MAX_HEALTH = register(new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D).setSyncable(true));
    public static final Holder<Attribute> MOVEMENT_SPEED = register(new RangedAttribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D).setSyncable(true));
    public static final Holder<Attribute> SCALE = register(new RangedAttribute("attribute.name.generic.scale", 1.0D, 0.0625D, 16.0D).setSyncable(true));
    public static final Holder<Attribute> STEP_HEIGHT = register(new RangedAttribute("attribute.name.generic.step_height", 0.6D, 0.0D, 10.0D).setSyncable(true));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register(new RangedAttribute("attribute.name.generic.safe_fall_distance", 3.0D, -1024.0D, 1024.0D).setSyncable(true));
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register(new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1.0D, 0.0D, 100.0D).setSyncable(true));
    public static final Holder<Attribute> GRAVITY = register(new RangedAttribute("attribute.name.generic.gravity", 0.08D, -1.0D, 1.0D).setSyncable(true));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register(new RangedAttribute("attribute.name.player.entity_interaction_range", 3.0D, 0.0D, 64.0D).setSyncable(true));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register(new RangedAttribute("attribute.name.player.block_interaction_range", 4.5D, 0.0D, 64.0D).setSyncable(true));

    /**
     * This stub wraps the attribute in a direct holder with no registry entry, unlike Minecraft,
     * which registers each attribute in the built-in attribute registry and returns a reference
     * holder.
     */
    private static Holder<Attribute> register(Attribute attribute) {
        return Holder.direct(attribute);
    }
}
