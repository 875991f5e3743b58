package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Heavy lancer horse; subclasses swap the rider type through createRiderEntity and the scrolls
 * through getScrollType.
 */
public class MountedLancerHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, HeavyUnit {

    /** Speed the horse runs at once its rider is on; the light lancer horse sets its own. */
    protected float MOVEMENT_SPEED = 0.3f;

    protected boolean riderSpawned = false;
    protected CompoundTag riderData = null;
    protected BaseCombatEntity rider;

    public MountedLancerHorseEntity(EntityType<? extends Horse> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedLancerHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void tick() {
        super.tick();
        // Unlike the archer horse, this also requires the horse to be alive, so a dying horse
        // never spawns a rider.
        if (!this.level().isClientSide && !this.riderSpawned && this.isAlive()) {
            this.spawnRider();
        }
    }

    protected BaseCombatEntity createRiderEntity() {
        return HywEntityRegistry.MOUNTED_LANCER_RIDER.get().create(this.level());
    }

    protected void spawnRider() {
        this.rider = this.createRiderEntity();
        if (this.rider != null) {
            if (this.riderData != null) {
                this.rider.readAdditionalSaveData(this.riderData);
            } else {
                // The rider level matches the horse level.
                this.rider.setEquipment(this.getEquipmentLevel());
            }
            this.rider.setOwnerUUID(this.getOwnerUUID());
            this.rider.setPos(this.getX(), this.getY(), this.getZ());
            this.rider.startRiding(this, true);
            this.level().addFreshEntity(this.rider);
            this.riderSpawned = true;
            this.setHorseMovementSpeed();
        }
    }

    /** Applies MOVEMENT_SPEED to the horse once its rider is on. */
    private void setHorseMovementSpeed() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(this.MOVEMENT_SPEED);
        }
    }

    protected void saveRiderData() {
        // A dead or missing rider clears the data, so a horse saved after losing its rider reloads
        // without it.
        if (this.rider != null && this.rider.isAlive()) {
            this.riderData = new CompoundTag();
            this.rider.addAdditionalSaveData(this.riderData);
        } else {
            this.riderData = null;
        }
    }

    protected void loadRiderData(CompoundTag compound) {
        if (compound.contains("RiderData")) {
            this.riderData = compound.getCompound("RiderData");
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Rider data must be refreshed before it is written below.
        saveRiderData();
        compound.putBoolean("RiderSpawned", this.riderSpawned);
        if (this.riderData != null) {
            compound.put("RiderData", this.riderData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        loadRiderData(compound);
        this.riderSpawned = compound.getBoolean("RiderSpawned");
    }

    @Override
    public Item getScrollType() {
        return switch (this.getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LANCER.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_1.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_2.get();
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_3.get();
            default -> null; // Handle level 0 or invalid level
        };
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only allow if player controls this unit OR is in creative mode
        if (!this.level().isClientSide && player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND && (ServerRelationHelper.hasControlOver(player, this) || player.isCreative())) {
            ItemStack scrollItem;
            CompoundTag entityData;
            Entity actualRiderPassenger = null; // <<< Store the actual passenger


            // *** Determine Scroll Item FIRST ***
            Item scrollItemType = this.getScrollType(); // Get the correct scroll type for this horse level
            // Levels without a scroll return PASS before any state is changed, leaving horse and
            // rider untouched.
            if (scrollItemType == null) {
                // No scroll exists for this equipment level
                return InteractionResult.PASS;
            }
            scrollItem = new ItemStack(scrollItemType); // Use the determined scrollItemType

            entityData = new CompoundTag();

            // *** Find the passenger matching the rider type ***
            for (Entity passenger : this.getPassengers()) {
                 // A throwaway rider is built on each pass only to match the passenger against the
                 // exact rider class of this horse or a subclass.
                 BaseCombatEntity templateRider = createRiderEntity();
                if (templateRider != null && templateRider.getClass().isInstance(passenger) && passenger.isAlive()) {
                    actualRiderPassenger = passenger; // Find the passenger matching the current rider type
                    break; // Stop searching once the correct passenger is found
                }
            }

            if (actualRiderPassenger instanceof BaseCombatEntity) {
                // Save data TO the riderData field
                this.riderData = new CompoundTag(); // Ensure it's fresh
                ((BaseCombatEntity) actualRiderPassenger).addAdditionalSaveData(this.riderData);

                // Ensure the state variables are correct *now* after seeing a valid passenger
                 if(this.rider != actualRiderPassenger) { // Check if correction is needed
                     // Points rider back at the real passenger when the stored reference is stale,
                     // such as after reload.
                     this.rider = (BaseCombatEntity) actualRiderPassenger;
                     this.riderSpawned = true;
                 }

            } else {
                this.riderData = null; // Ensure no stale data
                this.rider = null; // Ensure no stale reference
                 // Without a living matching rider, the scroll holds the horse alone and no rider
                 // data.
                 this.riderSpawned = false; // Explicitly false
            }

            // *** Now store HORSE data into the scroll ***

            this.addAdditionalSaveData(entityData); // Includes the rider data
            // Explicitly remove the RiderSpawned flag from the scroll's entity data
            entityData.remove("RiderSpawned"); // Ensures NO flag is saved to the scroll

            // Set entity data on item using the correct key
            ItemStackNbtCompat.getOrCreateTag(scrollItem).put("EntityData", entityData);

            // Give item to player
            if (!player.getInventory().add(scrollItem)) {
                // When the inventory is full, the scroll is dropped at the player instead of being
                // lost.
                player.drop(scrollItem, false);
            }

            // If we found the actual rider passenger for this horse instance, discard it.
            if (actualRiderPassenger != null) { // <<< Use the reference found earlier
                // The rider is discarded only after its data is stored in the scroll.
                actualRiderPassenger.discard(); // <<< Call on the found passenger
            }

            this.spawnDespawnParticles();
            // Discard the horse entity
            this.discard();

            // Action successful
            return InteractionResult.SUCCESS; // <<< Return SUCCESS

        }
        return super.mobInteract(player, hand); // Default behavior if not shift-using scroll
    }

    // Helper method to spawn despawn particles
    protected void spawnDespawnParticles() {
        // Use server-side particle spawning which is synchronized to clients
        if (!this.level().isClientSide && this.level() instanceof ServerLevel serverLevel) {
            // Every call sends one particle whose offsets are random: X and Z fall in [-0.5, 0.5),
            // Y in [0.5, 1.0).
            int particleCount = 40;
            for(int i = 0; i < particleCount; ++i) {
                double offsetX = (this.level().random.nextDouble() - 0.5) * (double)1.0F;
                double offsetY = this.level().random.nextDouble() * 0.5 + (double)0.5F;
                double offsetZ = (this.level().random.nextDouble() - 0.5) * (double)1.0F;
                
                // Send particle explicitly via ServerLevel
                serverLevel.sendParticles(
                    ParticleTypes.CLOUD,
                    this.getX(), 
                    this.getY() + (double)0.5F, 
                    this.getZ(), 
                    1, // count per call
                    offsetX, // dx
                    offsetY, // dy
                    offsetZ, // dz
                    0.0 // speed
                );
             }
        }
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
