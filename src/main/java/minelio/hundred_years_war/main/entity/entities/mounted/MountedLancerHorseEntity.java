package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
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
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Heavy lancer horse; subclasses swap the rider type through createRiderEntity and the scrolls
 * through getScrollType.
 */
public class MountedLancerHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, HeavyUnit {

    protected boolean riderSpawned = false;
    protected CompoundTag riderData = null;
    protected BaseCombatEntity rider;

    public MountedLancerHorseEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedLancerHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike the archer horse, this also requires the horse to be alive, so a dying horse
        // never spawns a rider.
        if (!this.m_9236_().f_46443_ && !this.riderSpawned && this.m_6084_()) {
            this.spawnRider();
        }
    }

    protected BaseCombatEntity createRiderEntity() {
        return HywEntityRegistry.MOUNTED_LANCER_RIDER.get().m_20615_(this.m_9236_());
    }

    protected void spawnRider() {
        this.rider = this.createRiderEntity();
        if (this.rider != null) {
            if (this.riderData != null) {
                this.rider.m_7378_(this.riderData);
            } else {
                // The rider level matches the horse level.
                this.rider.setEquipment(this.getEquipmentLevel());
            }
            this.rider.setOwnerUUID(this.getOwnerUUID());
            this.rider.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            this.rider.m_7998_(this, true);
            this.m_9236_().m_7967_(this.rider);
            this.riderSpawned = true;
        }
    }

    protected void saveRiderData() {
        // A dead or missing rider clears the data, so a horse saved after losing its rider reloads
        // without it.
        if (this.rider != null && this.rider.m_6084_()) {
            this.riderData = new CompoundTag();
            this.rider.m_7380_(this.riderData);
        } else {
            this.riderData = null;
        }
    }

    protected void loadRiderData(CompoundTag compound) {
        if (compound.m_128441_("RiderData")) {
            this.riderData = compound.m_128469_("RiderData");
        }
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // Rider data must be refreshed before it is written below.
        saveRiderData();
        compound.m_128379_("RiderSpawned", this.riderSpawned);
        if (this.riderData != null) {
            compound.m_128365_("RiderData", this.riderData);
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        loadRiderData(compound);
        this.riderSpawned = compound.m_128471_("RiderSpawned");
    }

    @Override
    protected Item getScrollType() {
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
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only allow if player controls this unit OR is in creative mode
        if (!this.m_9236_().f_46443_ && player.m_6144_() && hand == InteractionHand.MAIN_HAND && (ServerRelationHelper.hasControlOver(player, this) || player.m_7500_())) {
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
            for (Entity passenger : this.m_20197_()) {
                 // A throwaway rider is built on each pass only to match the passenger against the
                 // exact rider class of this horse or a subclass.
                 BaseCombatEntity templateRider = createRiderEntity();
                if (templateRider != null && templateRider.getClass().isInstance(passenger) && passenger.m_6084_()) {
                    actualRiderPassenger = passenger; // Find the passenger matching the current rider type
                    break; // Stop searching once the correct passenger is found
                }
            }

            if (actualRiderPassenger instanceof BaseCombatEntity) {
                // Save data TO the riderData field
                this.riderData = new CompoundTag(); // Ensure it's fresh
                ((BaseCombatEntity) actualRiderPassenger).m_7380_(this.riderData);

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

            this.m_7380_(entityData); // Includes the rider data
            // Explicitly remove the RiderSpawned flag from the scroll's entity data
            entityData.m_128473_("RiderSpawned"); // Ensures NO flag is saved to the scroll

            // Set entity data on item using the correct key
            scrollItem.m_41784_().m_128365_("EntityData", entityData);

            // Give item to player
            if (!player.m_150109_().m_36054_(scrollItem)) {
                // When the inventory is full, the scroll is dropped at the player instead of being
                // lost.
                player.m_36176_(scrollItem, false);
            }

            // If we found the actual rider passenger for this horse instance, discard it.
            if (actualRiderPassenger != null) { // <<< Use the reference found earlier
                // The rider is discarded only after its data is stored in the scroll.
                actualRiderPassenger.m_146870_(); // <<< Call on the found passenger
            }

            this.spawnDespawnParticles();
            // Discard the horse entity
            this.m_146870_();

            // Action successful
            return InteractionResult.SUCCESS; // <<< Return SUCCESS

        }
        return super.m_6071_(player, hand); // Default behavior if not shift-using scroll
    }

    // Helper method to spawn despawn particles
    protected void spawnDespawnParticles() {
        // Use server-side particle spawning which is synchronized to clients
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Every call sends one particle whose offsets are random: X and Z fall in [-0.5, 0.5),
            // Y in [0.5, 1.0).
            int particleCount = 40;
            for(int i = 0; i < particleCount; ++i) {
                double offsetX = (this.m_9236_().f_46441_.m_188500_() - 0.5) * (double)1.0F;
                double offsetY = this.m_9236_().f_46441_.m_188500_() * 0.5 + (double)0.5F;
                double offsetZ = (this.m_9236_().f_46441_.m_188500_() - 0.5) * (double)1.0F;
                
                // Send particle explicitly via ServerLevel
                serverLevel.m_8767_(
                    ParticleTypes.f_123796_,
                    this.m_20185_(), 
                    this.m_20186_() + (double)0.5F, 
                    this.m_20189_(), 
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
