package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Horse that spawns its own mounted archer rider once on the server and keeps the rider's NBT so
 * it survives save and reload.
 */
public class MountedArcherHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, LightUnit {
    private boolean riderSpawned = false;
    private CompoundTag riderData = null;
    private MountedArcherRiderEntity rider;

    public MountedArcherHorseEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedArcherHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Spawning only on the server and only while riderSpawned is false gives exactly one rider
        // per horse, including after reload.
        if (!this.m_9236_().f_46443_ && !this.riderSpawned) {
            this.spawnRider();
        }
    }

    /**
     * Saved rider NBT takes priority; a fresh rider gets equipment at the horse's level.
     * riderSpawned stays false if creation fails, so the next tick tries again.
     */
    private void spawnRider() {
        this.rider = HywEntityRegistry.MOUNTED_ARCHER_RIDER.get().m_20615_(this.m_9236_());
        if (this.rider != null) {
            if (this.riderData != null) {
                this.rider.m_7378_(this.riderData);
            } else {
                this.rider.setEquipment(this.getEquipmentLevel()); // Pass level to rider setup
            }
            this.rider.setOwnerUUID(this.getOwnerUUID());
            this.rider.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            // Forced mounting makes the rider a passenger even when normal mounting checks would
            // refuse it.
            this.rider.m_7998_(this, true);
            this.m_9236_().m_7967_(this.rider);
            this.riderSpawned = true;
        }
    }

    /**
     * Data is only refreshed while a rider reference exists; otherwise the last saved or loaded
     * data is kept.
     */
    private void saveRiderData() {
        if (this.rider != null) {
            this.riderData = new CompoundTag();
            this.rider.m_7380_(this.riderData);
        }
    }

    private void loadRiderData(CompoundTag compound) {
        if (compound.m_128441_("RiderData")) {
            this.riderData = compound.m_128469_("RiderData");
        }
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128379_("RiderSpawned", this.riderSpawned);
        // Rider data is captured at save time so the written tag reflects the rider's current
        // state.
        saveRiderData();
        if (this.riderData != null) {
            compound.m_128365_("RiderData", this.riderData);
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // The flag defaults to false when the key is absent, so an old save without it spawns a
        // new rider.
        this.riderSpawned = compound.m_128471_("RiderSpawned");
        loadRiderData(compound);
    }

    @Override
    protected Item getScrollType() {
        // Equipment levels 1 to 4 map to scroll tiers; any other level has no scroll.
        return switch (this.getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get();
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_3.get();
            default -> null; // Handle level 0 or invalid level
        };
    }

    @NotNull
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only allow if player controls this unit OR is in creative mode
        if (!this.m_9236_().f_46443_ && player.m_6144_() && (ServerRelationHelper.hasControlOver(player, this) || player.m_7500_())) {
            // Sneak-use by a controlling or creative player discards the first passenger and
            // clears the flag, so a new rider spawns on the next server tick.
            this.riderSpawned = false;
            if (this.m_146895_() != null) {
                this.m_146895_().m_146870_();
            }
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // A rider that dismounts on the server loses its target so it does not keep chasing it on
        // foot.
        if (!this.m_9236_().m_5776_() && passenger instanceof BaseCombatEntity) {
            // Clear the dismounted rider's target
            ((BaseCombatEntity) passenger).setHywTarget(null);
        }
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
