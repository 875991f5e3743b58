// Stand-in for Minecraft 1.21.1 net.minecraft.world.effect.MobEffect: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        // Description id is plain "effect" here; the game builds it from the registry name.
        this(category, color, "effect");
    }

    MobEffect(MobEffectCategory category, int color, String descriptionId) {
        this.category = category;
        this.color = color;
        this.descriptionId = descriptionId;
    }

    public MobEffectCategory getCategory() { return this.category; }

    public int getColor() { return this.color; }

    public boolean isBeneficial() { return this.category == MobEffectCategory.BENEFICIAL; }

    public boolean isInstantenous() { return false; }

    public String getDescriptionId() { return this.descriptionId; }
}
