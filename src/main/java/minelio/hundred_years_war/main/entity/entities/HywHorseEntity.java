/*
 * Makes a tamed, persistent horse that can serve as an NPC soldier's mount or as a
 * player-controlled horse stored in and recalled from a scroll item. Its armor tier comes from a
 * JSON equipment file loaded through the classpath. A weighted pick from the file's options
 * becomes the horse's owned armor, which is kept apart from armor a player puts on. Construction,
 * the first server tick and load/save work in order: the constructor flags a deferred saddle and
 * randomizes looks, tick applies the saddle, and the NBT methods restore or persist these flags so
 * a reloaded horse is not re-equipped. Sneaking clicks and sneaking hits from a controlling player
 * drive recall and armor swaps, and a mounted rider's hits can be echoed to the horse with its
 * hurt sound muted.
 */
package minelio.hundred_years_war.main.entity.entities;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStandGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Markings;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;


import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.json.EnchantmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;

public class HywHorseEntity extends Horse implements BaseCombatSupport {
    /**
     * Identity of the owning player, stored under "OwnerUUID" and left null for an unowned horse.
     */
    private UUID ownerUUID;
    /**
     * Set only through setRiderEntity; the NPC-horse checks in this class read getFirstPassenger
     * instead of this field.
     */
    private BaseCombatEntity riderEntity;
    /**
     * Armor tier, defaulting to 1; getScrollType maps tiers 0 to 3 to scrolls, so any other stored
     * value makes the horse unrecallable.
     */
    private int equipmentLevel = 1;
    /**
     * Optional home block; saved only when non-null.
     */
    private BlockPos homePosition;
    /**
     * Both flags are registered as tracked data so clients see them; they default to false in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> IS_NPC_HORSE = SynchedEntityData.defineId(HywHorseEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_RANDOMIZED_APPEARANCE = SynchedEntityData.defineId(HywHorseEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True on a fresh server-side horse until the first tick puts a saddle on it.
     */
    private boolean deferredSaddleEquip = false;
    /**
     * Static, so every horse instance shares the last parsed equipment file and each
     * loadEquipmentData call overwrites it for all of them.
     */
    private static EquipmentData equipmentData;
    
    /**
     * Used only for the weighted armor pick, separate from the level's RandomSource used for
     * appearance.
     */
    private final Random random = new Random();
    
    private void setDeferredSaddleEquip(boolean defer) {
        this.deferredSaddleEquip = defer;
    }
    
    /**
     * Runs for both newly spawned and loaded horses; for a loaded one, readAdditionalSaveData runs
     * afterwards and overrides the flags set here with their saved values.
     */
    public HywHorseEntity(EntityType<? extends Horse> entityType, Level world) {
        super(entityType, world);
        // A step height of 1.0 lets the horse walk up full blocks without jumping.
        AttributeInstance stepHeight = this.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight != null) {
            stepHeight.setBaseValue(1.0D);
        }

        this.setPersistenceRequired();
        this.setTamed(true);
        // Temper at its maximum together with setTamed makes the horse rideable at once, with no
        // taming step.
        this.setTemper(this.getMaxTemper());
        
        if (!world.isClientSide) {
            // The saddle is not put on here but on the first tick, once the entity is fully set
            // up; a loaded horse gets this flag replaced by its saved value, so a removed saddle
            // is not re-added.
            this.setDeferredSaddleEquip(true);
        }

        // On the server this picks a random look once; for a loaded horse the flag is false at
        // this point, but the saved variant and flag read afterwards replace what is chosen here.
        this.randomizeIfNeeded();
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IS_NPC_HORSE, false);
        builder.define(HAS_RANDOMIZED_APPEARANCE, false);
    }
    
    public static AttributeSupplier.Builder createHorseAttributes() {
        return AbstractHorse.createBaseHorseAttributes();
    }
    
    @Override
    public void tick() {
        // Slot 0 of the horse inventory is the saddle slot; containerChanged makes the horse
        // notice the new saddle, and the flag is cleared so this happens once.
        super.tick();
        if (!this.level().isClientSide && this.deferredSaddleEquip) {
            this.inventory.setItem(0, new ItemStack(Items.SADDLE));
            this.containerChanged(this.inventory);
            this.deferredSaddleEquip = false;
        }
    }
    
    public void setRiderEntity(BaseCombatEntity rider) {
        this.riderEntity = rider;
    }
    
    public BaseCombatEntity getRiderEntity() {
        return this.riderEntity;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client-side hits go straight to the normal damage path; the armor swap is decided only
        // on the server.
        if (this.level().isClientSide) {
            return super.hurt(source, amount);
        }
        // A sneaking hit from a player who controls the horse, with horse armor in the main hand
        // and armor changes allowed, swaps armor instead of dealing damage.
        if (source.getEntity() instanceof Player player) {
            if (player.isShiftKeyDown() && ServerRelationHelper.hasControlOver(player, this) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (isHorseArmor(playerItem)) {
                    // The old armor is read before the new one is written, so it can be handed
                    // back afterwards.
                    ItemStack currentArmor = this.inventory != null ? this.getBodyArmorItem() : ItemStack.EMPTY;
                    if (this.inventory != null) {
                        this.setBodyArmorItem(playerItem.copy());
                        this.containerChanged(this.inventory);
                        
                        // The hand is emptied first; only player-given armor (without the owned
                        // marker) is returned to it, so the horse's own tier armor is never handed
                        // out.
                        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        
                        if (!currentArmor.isEmpty() && !isOwnedEquipment(currentArmor)) {
                            player.setItemInHand(InteractionHand.MAIN_HAND, currentArmor);
                        }
                    }
                    // Returning false means the hit deals no damage and triggers no hurt reaction.
                    return false;
                }
            }
        }
        
        return super.hurt(source, amount);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide) {
            // An NPC horse hands the click to its NPC rider so interacting with the mount acts
            // like interacting with the soldier; a riderless NPC horse ignores clicks.
            if(this.isNpcHorse() && this.getFirstPassenger() instanceof BaseCombatEntity rider){
                return rider.mobInteract(player, hand);
            }else if(this.isNpcHorse()){
                return InteractionResult.PASS;
            }
            // A sneaking click is consumed here even when recall is not allowed or no scroll
            // matches the tier, so it never falls through to the normal mounting or inventory
            // behaviour.
            if (player.isShiftKeyDown()){
                if (this.getScrollType() != null) {
                    boolean canRecall = false;
                    if (player.isCreative()) {
                        canRecall = true;
                    } else {
                        canRecall = ServerModConfig.INSTANCE.isAllowSoldierRecall() && 
                                    ServerRelationHelper.hasControlOver(player, this);
                    }
                    if (canRecall) {
                        ItemStack stack = new ItemStack(this.getScrollType());
                        // The full entity state, including owner, tier and owned armor from
                        // addAdditionalSaveData, is written into the scroll so the horse can be
                        // re-created from it.
                        CompoundTag entityData = new CompoundTag();
                        this.saveWithoutId(entityData);
                        ((BaseScrollItem<?>)stack.getItem()).saveEntityDataToItem(stack, entityData);
                        // If the inventory is full, the scroll is dropped at the player instead of
                        // being lost.
                        if (!player.getInventory().add(stack)) {
                            player.drop(stack, false);
                        }
                        spawnParticles(this.level(), this.getX(), this.getY(), this.getZ());
                        // The horse is removed after the scroll exists, so it lives on only as the
                        // item.
                        this.discard();
                    }
                }
                return InteractionResult.SUCCESS;
            }
        }
        return super.mobInteract(player, hand);
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (this.ownerUUID != null) {
            compound.putUUID("OwnerUUID", this.ownerUUID);
        }
        // Saving this flag keeps an unsaddled horse from getting a fresh saddle on every reload.
        compound.putBoolean("DeferredSaddleEquip", this.deferredSaddleEquip);
        compound.putBoolean("IsNpcHorse", this.isNpcHorse());
        compound.putBoolean("HasRandomizedAppearance", this.hasRandomizedAppearance());
        compound.putInt("EquipmentLevel", this.equipmentLevel);
        if (this.homePosition != null) {
            // The position is saved packed into a long and unpacked again by
            // BlockPos.of on load.
            compound.putLong("HomePosition", this.homePosition.asLong());
        }
        // Owned armor is saved after the base data, and on load it is read after the base data so
        // its visibility sync sees the restored armor slot.
        this.saveOwnedEquipment(compound);
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Each key is read only if present, so data without a key keeps the value set in the
        // constructor or the field default.
        if (compound.hasUUID("OwnerUUID")) {
            this.ownerUUID = compound.getUUID("OwnerUUID");
        }
        if (compound.contains("DeferredSaddleEquip")) {
            this.deferredSaddleEquip = compound.getBoolean("DeferredSaddleEquip");
        }
        if (compound.contains("IsNpcHorse")) {
            this.setNpcHorse(compound.getBoolean("IsNpcHorse"));
        }
        if (compound.contains("HasRandomizedAppearance")) {
            this.setHasRandomizedAppearance(compound.getBoolean("HasRandomizedAppearance"));
        }
        if (compound.contains("EquipmentLevel")) {
            this.equipmentLevel = compound.getInt("EquipmentLevel");
        }
        if (compound.contains("HomePosition")) {
            this.homePosition = BlockPos.of(compound.getLong("HomePosition"));
        }
        this.loadOwnedEquipment(compound);
    }

    /**
     * The flag lives in synced entity data, so riding checks on the client give the same answer as
     * on the server.
     */
    public boolean isNpcHorse() {
        return this.entityData.get(IS_NPC_HORSE);
    }

    public void setNpcHorse(boolean isNpcHorse) {
        this.entityData.set(IS_NPC_HORSE, isNpcHorse);
    }

    @Override
    public boolean isPickable() {
        // Always pickable, so a player's crosshair can target the horse for clicks and hits even
        // while it carries a rider.
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // An NPC horse accepts only NPC soldiers as riders and refuses every player, while a
        // normal horse keeps the horse rules.
        if (isNpcHorse()) {
            if (entity instanceof Player) {
                return false;
            }
            return entity instanceof BaseCombatEntity;
        }
        return super.canAddPassenger(entity);
    }
    
    @Override
    public boolean startRiding(Entity entity, boolean force) {
        // An NPC horse that already carries a player cannot itself start riding another entity.
        if (isNpcHorse() && this.getFirstPassenger() instanceof Player) {
            return false;
        }
        return super.startRiding(entity, force);
    }
    
    @Override
    protected void addPassenger(Entity passenger) {
        // Players are rejected here even when canAddPassenger is bypassed, for example by a forced
        // mount.
        if (isNpcHorse() && passenger instanceof Player) {
            return;
        }
        if (isNpcHorse() && !this.getPassengers().isEmpty() && passenger instanceof Player) {
            return;
        }
        super.addPassenger(passenger);
    }

    @Override
    public void setEquipment(int level) {
        // Reloads the shared equipment file on each call, so a changed config file name takes
        // effect for the next horse equipped.
        loadEquipmentData();

        if (equipmentData != null) {
            // Tiers are looked up by their decimal string, so level 2 reads the "2" entry of the
            // file's levels map.
            EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(level));
            if (levelData == null) {
                // An unknown tier leaves equipmentLevel unchanged; only a found tier updates it
                // after the armor is applied.
                setDefaultEquipment();
                return;
            }
            setEquipmentFromLevelData(levelData);
            setEquipmentLevel(level);
        } else {
            setDefaultEquipment();
        }
    }

    @Override
    public int getEquipmentLevel() {
        return this.equipmentLevel;
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = equipmentLevel;
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Override
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }
    
    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }
    
    @Override
    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    /**
     * Levels 0 to 3 map to the four horse scrolls, as the scrolls are registered; any other level
     * gives null, and then a sneaking click cannot recall the horse.
     */
    @Override
    public Item getScrollType() {
        Item scrollType;
        switch (getEquipmentLevel()) {
            case 0:
                scrollType = HywItemRegistry.SCROLL_HORSE.get();
                break;
            case 1:
                scrollType = HywItemRegistry.SCROLL_HORSE_1.get();
                break;
            case 2:
                scrollType = HywItemRegistry.SCROLL_HORSE_2.get();
                break;
            case 3:
                scrollType = HywItemRegistry.SCROLL_HORSE_3.get();
                break;
            default:
                scrollType = null;
                break;
        }
        return scrollType;
    }
    
    @Override
    public LivingEntity asLivingEntity() { return this; }
    
    /**
     * Builds a namespaced resource id from the entity type's registry path and the configured file
     * name; for example, path x and file y.json give "hundred_years_war:hyw/npc/x/y.json".
     */
    protected String getEquipmentJsonPath() {
        ResourceLocation entityId = EntityType.getKey(this.getType());
        if (entityId == null) return null;

        String entityName = entityId.getPath();

        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();

        return "hundred_years_war:hyw/npc/" + entityName + "/" + equipmentFile;
    }
    
    /**
     * Turns the namespaced id into a classpath resource; the example id becomes
     * "/assets/hundred_years_war/hyw/npc/x/y.json".
     */
    protected void loadEquipmentData() {
        String configResourcePath = getEquipmentJsonPath();
        if (configResourcePath == null) return;

        String[] parts = configResourcePath.split(":");
        // An id without exactly one colon is ignored and the previously loaded data stays in
        // place.
        if (parts.length != 2) return;

        String namespace = parts[0];
        String path = parts[1];

        String fullPath = "/assets/" + namespace + "/" + path;
        InputStream is = this.getClass().getResourceAsStream(fullPath);

        // A missing file leaves equipmentData as it was, which may be null or data from an earlier
        // load.
        if (is == null) {
            return;
        }

        // Both the stream and the reader are closed by try-with-resources, even if parsing fails.
        try (InputStream inputStream = is;
             Reader reader = new InputStreamReader(inputStream)) {
            Gson gson = new Gson();
            equipmentData = gson.fromJson(reader, EquipmentData.class);
        } catch (IOException | JsonParseException e) {
            // Read or parse errors are printed and leave the earlier equipment data in place.
            e.printStackTrace();
        }
    }

    /**
     * Weighted pick: probabilities need not add up to 1, as each option's chance is its weight
     * divided by the total.
     */
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) return null;

        double totalProbability = 0;
        for (EquipmentOption option : options) {
            totalProbability += option.getProbability();
        }

        // Example: weights 1 and 3 give a total of 4; a draw of 2.5 passes the first cumulative
        // bound of 1 and stops at 4, selecting the second option.
        double randomValue = random.nextDouble() * totalProbability;
        double cumulativeProbability = 0;

        for (EquipmentOption option : options) {
            cumulativeProbability += option.getProbability();
            // The comparison is less-or-equal, so when all weights are zero the draw is 0 and the
            // first option is returned.
            if (randomValue <= cumulativeProbability) {
                return option;
            }
        }

        return null;
    }

    protected ItemStack createItemStack(EquipmentOption option) {
        // A null option, such as an empty pick, becomes an empty stack, which callers treat as no
        // armor.
        if (option == null || option.getItem() == null) return ItemStack.EMPTY;

        ResourceLocation itemId = ResourceLocation.parse(option.getItem());
        // The item registry returns air for an unknown id, which is how a missing item is detected
        // below.
        Item item = BuiltInRegistries.ITEM.get(itemId);

        if (item == Items.AIR) {
            System.err.println("missing\uff1a" + option.getItem());
            return ItemStack.EMPTY;
        }

        ItemStack itemStack = new ItemStack(item);

        if (option.getEnchantments() != null) {
            for (EnchantmentData enchantmentData : option.getEnchantments()) {
                ResourceLocation enchantmentId = ResourceLocation.parse(enchantmentData.getEnchantment());
                // Enchantments are data-driven, so they are looked up in the level's registry
                // access rather than a built-in registry; unknown ids are reported and skipped
                // while the rest still apply.
                Holder<Enchantment> enchantment = this.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                        .getHolder(ResourceKey.create(Registries.ENCHANTMENT, enchantmentId)).orElse(null);

                if (enchantment != null) {
                    itemStack.enchant(enchantment, enchantmentData.getLevel());
                } else {
                    System.err.println("missing\uff1a" + enchantmentData.getEnchantment());
                }
            }
        }

        return itemStack;
    }

    /**
     * Only the horse-armor list is used; an absent or empty list leaves the current armor alone.
     */
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        if (levelData.getHorseArmor() != null && !levelData.getHorseArmor().isEmpty()) {
            EquipmentOption horseArmorOption = selectRandomItem(levelData.getHorseArmor());
            ItemStack horseArmor = createItemStack(horseArmorOption);
            // The armor slot keeps its current armor when the chosen option gives nothing.
            if (!horseArmor.isEmpty() && this.inventory != null) {
                this.setOwnedHorseArmor(horseArmor);
            }
        }
    }

    protected void setDefaultEquipment() {
    }
    
    /**
     * Any animal armor item counts, so armor made for other animals is also accepted by the swap
     * in hurt.
     */
    private boolean isHorseArmor(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }
        
        Item item = itemStack.getItem();
        return item instanceof AnimalArmorItem;
    }
    
    /**
     * Only a server level can broadcast particles; on the client nothing is spawned.
     */
    private void spawnParticles(Level world, double x, double y, double z) {
        int particleCount = 40;
        if (!(world instanceof ServerLevel serverLevel)) return;
        for(int i = 0; i < particleCount; i++) {
            // Each of the 40 calls sends one cloud with its own spread: up to 0.5 either way
            // horizontally and 0.5 to 1.0 vertically, centered half a block above the given
            // position.
            double offsetX = (world.random.nextDouble() - 0.5) * 1.0;
            double offsetY = world.random.nextDouble() * 0.5 + 0.5;
            double offsetZ = (world.random.nextDouble() - 0.5) * 1.0;
            serverLevel.sendParticles(ParticleTypes.CLOUD, x, y + 0.5, z, 1, offsetX, offsetY, offsetZ, 0.0);
        }
    }

    @Override
    protected void dropEquipment() {
        // With equipment drops disabled in the server config, the horse drops neither its saddle
        // nor its armor on death.
        if (ServerModConfig.INSTANCE.isDropEquipment()) {
            super.dropEquipment();
        }
    }
    
    public void randomizeIfNeeded() {
        // Runs only once per horse: the synced flag is set at the end, so later calls return at
        // once.
        if (!this.level().isClientSide && !this.hasRandomizedAppearance()) {
            RandomSource randomSource = this.level().getRandom();

            Variant[] variants = Variant.values();
            // Variant and markings are each picked uniformly from all enum values, using the
            // level's random source.
            Variant variant = variants[randomSource.nextInt(variants.length)];

            Markings[] markingsArray = Markings.values();
            Markings markings = markingsArray[randomSource.nextInt(markingsArray.length)];

            // The variant is set first so it still applies if the reflective call fails. The
            // reflection looks up a method by name on Horse; if it is not found, only the
            // variant changes and the markings keep their default.
            this.setVariant(variant);
            try {
                Method setVariantAndMarkingsMethod = 
                    Horse.class.getDeclaredMethod("setVariantAndMarkings", Variant.class, Markings.class);
                setVariantAndMarkingsMethod.setAccessible(true);
                setVariantAndMarkingsMethod.invoke(this, variant, markings);
            } catch (Exception e) {
                this.setVariant(variant);
            }

            // Calls randomizeAttributes with the value of getRandom after setting the appearance.
            this.randomizeAttributes(this.getRandom());

            this.setHasRandomizedAppearance(true);
        }
    }

    public boolean hasRandomizedAppearance() {
        return this.entityData.get(HAS_RANDOMIZED_APPEARANCE);
    }

    public void setHasRandomizedAppearance(boolean hasRandomized) {
        this.entityData.set(HAS_RANDOMIZED_APPEARANCE, hasRandomized);
    }

    /**
     * Replaces the goal list without adding a breeding-temptation goal or a bucking goal for
     * players; the last goal is added only when canPerformRearing is true.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new PanicGoal((PathfinderMob)(Object)this, 1.2d));
        this.goalSelector.addGoal(2, new BreedGoal(this, 1.0, AbstractHorse.class));
        this.goalSelector.addGoal(4, new FollowParentGoal(this, 1.0D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal((Mob) this, Player.class, 6.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal((Mob) this));
        if (this.canPerformRearing()) {
            this.goalSelector.addGoal(9, new RandomStandGoal(this));
        }

        this.addBehaviourGoals();
    }


    //#region Supply, owned armor, global modifiers and mounted damage

    private static final UUID GLOBAL_HEALTH_MULTIPLIER_UUID = UUID.fromString("5e0b2b8e-3a9c-4d53-9f1e-6a1c2d7b9e41");
    private static final String OWNED_HORSE_ARMOR_NBT = "HywOwnedHorseArmor";
    private static final String OWNED_HORSE_ARMOR_ENABLED_NBT = "HywOwnedHorseArmorEnabled";
    /**
     * This marker in an item's custom data tells the horse's own tier armor apart from armor a
     * player put on.
     */
    private static final String OWNED_EQUIPMENT_MARKER_NBT = "HywOwnedHorseEquipment";

    /**
     * Saved and loaded with the owned armor; the horse only stores this flag and a fixed daily
     * amount of 2.0.
     */
    private boolean requiresSupply = false;
    private ItemStack ownedHorseArmor = ItemStack.EMPTY;
    /**
     * Starts enabled and stays enabled for saved data that lacks the flag.
     */
    private boolean ownedHorseArmorEnabled = true;
    /**
     * Read by playHurtSound and exposed through isSuppressingHitSounds while a muted hit is in
     * progress.
     */
    private boolean suppressHitSounds;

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
        return 2.0;
    }

    /**
     * Forwards a hit to the mount with zero damage and muted hit sounds, so the mount reacts to the
     * source without playing a second hurt sound; does nothing when the mount is dead or not a
     * HYW horse. The same as HywCamelEntity's.
     */
    public static boolean hurtForMountedDamageSync(Entity mount, DamageSource source) {
        if (mount instanceof HywHorseEntity horse && horse.isAlive()) {
            return horse.hurtWithSuppressedHitSounds(source, 0.0F);
        }
        return false;
    }

    private boolean hurtWithSuppressedHitSounds(DamageSource source, float amount) {
        // The earlier value is restored in finally, so nested calls or an exception during hurt
        // cannot leave sounds muted.
        boolean previousSuppressHitSounds = this.suppressHitSounds;
        this.suppressHitSounds = true;
        try {
            return this.hurt(source, amount);
        } finally {
            this.suppressHitSounds = previousSuppressHitSounds;
        }
    }

    public boolean isSuppressingHitSounds() {
        return this.suppressHitSounds;
    }

    @Override
    protected void playHurtSound(DamageSource damageSource) {
        if (!this.suppressHitSounds) {
            super.playHurtSound(damageSource);
        }
    }

    /**
     * The old modifier is removed first, so a new config value replaces the multiplier instead of
     * stacking it; a multiplier within 1e-6 of 1.0 adds nothing.
     */
    public void applyGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        // The config value is a total multiplier turned into an offset; for example, 1.5 gives
        // +0.5 with ADD_MULTIPLIED_TOTAL, so 20 max health becomes 30.
        double modifierValue = HywGlobalModifierConfig.INSTANCE.getExtraHealthMultiplier() - 1.0;
        if (Math.abs(modifierValue) > 1.0E-6) {
            // A transient modifier is not saved with the entity, so it has to be applied again
            // after a load.
            maxHealth.addTransientModifier(new AttributeModifier(
                    AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID),
                    modifierValue,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    public void removeGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        }
    }

    /**
     * Gives a recruitment-screen preview horse the armor of the tier without going through the
     * server: the tier's armor is put straight into the armor slot.
     */
    public void prepareRecruitmentPreviewEquipment(int level) {
        // The armor goes into the slot without the owned marker, so syncOwnedHorseArmorVisibility
        // would treat it like armor a player put on; an empty pick clears the slot.
        this.equipmentLevel = normalizeTier(level);
        loadEquipmentData();
        if (equipmentData != null) {
            EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(this.equipmentLevel));
            if (levelData != null && levelData.getHorseArmor() != null && !levelData.getHorseArmor().isEmpty()) {
                this.setBodyArmorItem(createItemStack(selectRandomItem(levelData.getHorseArmor())));
            }
        }
    }

    /**
     * Changes the given stack in place, copying any existing custom data so other entries survive,
     * and returns the same stack.
     */
    private static ItemStack markOwned(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        CompoundTag tag = stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                ? stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag() : new CompoundTag();
        tag.putBoolean(OWNED_EQUIPMENT_MARKER_NBT, true);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        return stack;
    }

    /**
     * Needs both a custom data entry and a true marker; an empty stack or an unmarked item counts
     * as not owned.
     */
    private static boolean isOwnedEquipment(ItemStack stack) {
        return !stack.isEmpty() && stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                && stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag().getBoolean(OWNED_EQUIPMENT_MARKER_NBT);
    }

    /**
     * The horse's own armor from its equipment tier, kept apart from armor a player put on, and
     * shown whenever no player armor is on and the owned armor is enabled.
     */
    protected void setOwnedHorseArmor(ItemStack stack) {
        // Null and empty stacks both clear the owned armor; the slot is then synced so the change
        // shows at once.
        this.ownedHorseArmor = stack == null || stack.isEmpty() ? ItemStack.EMPTY : markOwned(stack);
        this.syncOwnedHorseArmorVisibility();
    }

    /**
     * Armor a player put on (no owned marker) always wins and is never overwritten; otherwise the
     * slot shows the owned armor when enabled and present, and is cleared when it is not.
     */
    public void syncOwnedHorseArmorVisibility() {
        ItemStack visibleArmor = this.getBodyArmorItem();
        if (!visibleArmor.isEmpty() && !isOwnedEquipment(visibleArmor)) {
            return;
        }
        if (this.ownedHorseArmorEnabled && !this.ownedHorseArmor.isEmpty()) {
            // The owned stack itself is put into the slot, already carrying the marker, so later
            // checks still see it as owned.
            this.setBodyArmorItem(this.ownedHorseArmor);
        } else if (!visibleArmor.isEmpty()) {
            this.setBodyArmorItem(ItemStack.EMPTY);
        }
    }

    /**
     * A rider's scroll rules apply to its NPC horse; a free horse is recalled by a player who
     * controls it, or by any creative player.
     */
    public boolean canConvertToScroll(Player player) {
        // A horse whose tier has no scroll can never be converted, whoever asks.
        if (player == null || this.getScrollType() == null) {
            return false;
        }
        if (this.isNpcHorse() && this.getFirstPassenger() instanceof BaseCombatEntity rider) {
            return rider.canConvertToScroll(player);
        }
        // The ordering mirrors mobInteract's recall check: creative mode alone suffices, otherwise
        // both the config switch and control over the horse are needed.
        return player.isCreative()
                || ServerModConfig.INSTANCE.isAllowSoldierRecall() && ServerRelationHelper.hasControlOver(player, this);
    }

    /**
     * The hint matches hurt's armor swap: horse armor in the main hand replaces the armor, an empty
     * hand drops a player's armor or toggles the owned one.
     */
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            ItemStack visibleArmor = this.getBodyArmorItem();
            if (!visibleArmor.isEmpty() && !isOwnedEquipment(visibleArmor)) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            // With an empty hand and no player armor on, a toggle is offered only when the horse
            // has owned armor to show or hide.
            return this.ownedHorseArmor.isEmpty() ? EquipmentInteractionHintAction.NONE : EquipmentInteractionHintAction.TOGGLE_DEFAULT;
        }
        return isHorseArmor(playerItem) ? EquipmentInteractionHintAction.REPLACE : EquipmentInteractionHintAction.NONE;
    }

    /** Saves the owned armor and supply flag with the rest of the horse. */
    protected void saveOwnedEquipment(CompoundTag compound) {
        compound.putBoolean("RequiresSupply", this.requiresSupply);
        compound.putBoolean(OWNED_HORSE_ARMOR_ENABLED_NBT, this.ownedHorseArmorEnabled);
        if (!this.ownedHorseArmor.isEmpty()) {
            // Stored apart from the armor slot, so it survives even while hidden or replaced by
            // player armor.
            compound.put(OWNED_HORSE_ARMOR_NBT, this.ownedHorseArmor.saveOptional(this.registryAccess()));
        }
    }

    protected void loadOwnedEquipment(CompoundTag compound) {
        // A missing key reads as false, so older data loads as a horse that needs no supply.
        this.requiresSupply = compound.getBoolean("RequiresSupply");
        this.ownedHorseArmorEnabled = !compound.contains(OWNED_HORSE_ARMOR_ENABLED_NBT)
                || compound.getBoolean(OWNED_HORSE_ARMOR_ENABLED_NBT);
        if (compound.contains(OWNED_HORSE_ARMOR_NBT)) {
            // The marker is re-applied after parsing, so the loaded stack is always recognised as
            // owned; without the key the current owned armor is left as it is.
            this.ownedHorseArmor = markOwned(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(OWNED_HORSE_ARMOR_NBT)));
        }
        // Runs after the base data is read, so player armor restored in the slot is kept while
        // owned armor is shown or hidden according to the loaded flag.
        this.syncOwnedHorseArmorVisibility();
    }

    //#endregion
}
