/*
 * Defines a skeleton horse unit that picks its horse armor from a JSON equipment table and saves
 * its tier, owner, home and supply flag in entity NBT. setEquipment drives the flow. It clamps the
 * tier through normalizeTier, reloads the table into the static equipmentData via
 * EquipmentDataCache, and clears any owned armor. applyEquipment then looks up that tier's entry
 * and draws one armor option with selectRandomItem, after which armor visibility is resynced.
 * Because equipmentData is static, every instance reads whichever table was loaded last. Saving
 * writes a format marker so loading can tell current tiers from legacy levels.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywSkeletonHorseEntity extends HywHorseEntity {

    /**
     * When this key is present in saved NBT, EquipmentLevel is already in the current tier format;
     * its value is written but never read back here.
     */
    private static final String EQUIPMENT_TIER_FORMAT_NBT = "HywEquipmentTierFormat";
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;

    private int equipmentLevel = 0;
    private UUID ownerUUID;
    private BlockPos homePosition;
    /**
     * Shared by all instances and replaced on each loadEquipmentData call; while it is null,
     * applyEquipment returns without giving armor.
     */
    private static EquipmentData equipmentData;
    private final Random random = new Random();

    private boolean requiresSupply = false;
    
    public HywSkeletonHorseEntity(EntityType<? extends HywHorseEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createSkeletonHorseAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.225)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.JUMP_STRENGTH, 0.8)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_HORSE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HORSE_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_HORSE_DEATH;
    }

    @Override
    public Item getScrollType() {
        // Tiers 0 to 3 map to their own scroll items; any other level yields null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_HORSE.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_HORSE_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_HORSE_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_HORSE_3.get();
            default -> null;
        };
    }

    @Override
    public void setEquipment(int level) {
        int tier = normalizeTier(level);
        this.equipmentLevel = tier;
        loadEquipmentData();
        // Armor is cleared before the draw, so a tier with no armor entry, or a draw that finds
        // nothing, leaves the horse unarmored instead of keeping the previous tier's armor.
        setOwnedHorseArmor(ItemStack.EMPTY);
        applyEquipment(tier);
        syncOwnedHorseArmorVisibility();
    }

    @Override
    public int getEquipmentLevel() {
        return equipmentLevel;
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = normalizeTier(equipmentLevel);
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public BlockPos getHomePosition() {
        return homePosition;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Uses the hyw_horse folder, not a skeleton-specific one; with a configured file name such
        // as x.json the result is hundred_years_war:hyw/npc/hyw_horse/x.json.
        String entityName = "hyw_horse";
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/" + entityName + "/" + equipmentFile;
    }

    @Override
    protected void loadEquipmentData() {
        String configResourcePath = getEquipmentJsonPath();
        equipmentData = EquipmentDataCache.load(getClass(), configResourcePath);
    }

    @Override
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        // Weighted draw: probabilities are relative weights, so they need not add up to 1.
        if (options == null || options.isEmpty()) return null;
        double totalProb = 0;
        for (EquipmentOption opt : options) {
            totalProb += opt.getProbability();
        }
        // Example: weights 0.2, 0.3 and 0.5 add up to 1.0. A draw of 0.45 passes the first running
        // total of 0.2 and stops at 0.5, returning the second option. If every weight is 0, the
        // draw is 0 and the first option is returned.
        double randomValue = random.nextDouble() * totalProb;
        double currentProb = 0;
        for (EquipmentOption opt : options) {
            currentProb += opt.getProbability();
            if (randomValue <= currentProb) return opt;
        }
        return null;
    }

    private void applyEquipment(int level) {
        if (equipmentData == null) return;
        // Tier entries are keyed by the decimal string of the tier, so tier 2 reads key "2"; a
        // missing key means no armor for that tier.
        EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(level));
        if (levelData == null) return;

        List<EquipmentOption> horseArmor = levelData.getHorseArmor();
        if (horseArmor != null) {
            EquipmentOption armorOption = selectRandomItem(horseArmor);
            if (armorOption != null && armorOption.getItem() != null) {
                // An item id that is not in the item registry resolves to AIR, which is treated as
                // no armor.
                Item armorItem = BuiltInRegistries.ITEM.getOptional(
                    ResourceLocation.parse(armorOption.getItem())).orElse(Items.AIR);
                if (armorItem != Items.AIR) {
                    setOwnedHorseArmor(new ItemStack(armorItem));
                }
            }
        }
    }

    @Override
    public boolean requiresSupply() {
        return this.requiresSupply;
    }

    @Override
    public void setRequiresSupply(boolean requires) {
        this.requiresSupply = requires;
    }

    @Override
    public double getDailySupplyConsumption() {
        // Fixed daily supply cost for this unit, the same at every tier.
        return 2.0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("EquipmentLevel", equipmentLevel);
        // The marker lets readAdditionalSaveData skip legacy conversion for entities saved by this
        // code.
        compound.putInt(EQUIPMENT_TIER_FORMAT_NBT, EQUIPMENT_TIER_FORMAT_VERSION);
        if (ownerUUID != null) compound.putUUID("OwnerUUID", ownerUUID);
        // Home is stored as three separate ints; reading checks only HomeX, so all three must be
        // written together.
        if (homePosition != null) {
            compound.putInt("HomeX", homePosition.getX());
            compound.putInt("HomeY", homePosition.getY());
            compound.putInt("HomeZ", homePosition.getZ());
        }
        compound.putBoolean("RequiresSupply", requiresSupply);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("EquipmentLevel")) {
            int savedEquipmentLevel = compound.getInt("EquipmentLevel");
            // Without the format marker, the saved value is treated as a legacy level and
            // converted by UnitTierRegistry for this entity type; with the marker it is only
            // normalized.
            int tier = compound.contains(EQUIPMENT_TIER_FORMAT_NBT)
                ? normalizeTier(savedEquipmentLevel)
                : UnitTierRegistry.normalizeLegacyEquipmentLevel(getType(), savedEquipmentLevel);
            // Only the tier number is restored; setEquipment is not called, so no new armor is
            // drawn on load.
            setEquipmentLevel(tier);
        }
        if (compound.hasUUID("OwnerUUID")) ownerUUID = compound.getUUID("OwnerUUID");
        if (compound.contains("HomeX")) {
            homePosition = new BlockPos(compound.getInt("HomeX"), compound.getInt("HomeY"), compound.getInt("HomeZ"));
        }
        // A missing key reads as false, which matches the field's default.
        this.requiresSupply = compound.getBoolean("RequiresSupply");
    }
}
