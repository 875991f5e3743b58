// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.horse.Horse: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    @Override
    protected void randomizeAttributes(RandomSource random) {
        this.setAttributeBase(Attributes.MAX_HEALTH, 15.0D + random.nextInt(8) + random.nextInt(9));
        this.setAttributeBase(Attributes.JUMP_STRENGTH, 0.4D + random.nextDouble() * 0.2D + random.nextDouble() * 0.2D + random.nextDouble() * 0.2D);
        this.setAttributeBase(Attributes.MOVEMENT_SPEED, (0.45D + random.nextDouble() * 0.3D + random.nextDouble() * 0.3D + random.nextDouble() * 0.3D) * 0.25D);
    }

    private void setAttributeBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    public Variant getVariant() { return this.variant; }

    public void setVariant(Variant variant) { this.variant = variant; }

    public Markings getMarkings() { return this.markings; }

    private void setVariantAndMarkings(Variant variant, Markings markings) {
        this.variant = variant;
        this.markings = markings;
    }

    /**
     * The horse may wear body armour, yet isBodyArmorItem stays false here, while the game accepts
     * horse armour items.
     */
    @Override
    public boolean canWearBodyArmor() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("Variant", this.variant.getId() & 255 | this.markings.getId() << 8 & 65280);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        int packed = compound.getInt("Variant");
        this.setVariantAndMarkings(Variant.byId(packed & 255), Markings.byId((packed & 65280) >> 8));
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }
}
