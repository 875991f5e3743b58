package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.goals.FisherActivateWorkstationGoal;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Worker that looks for and works fishing workstations, which fish the water in their range. Like the craftsman it has no
 * equipment table, and setEquipment does nothing.
 */
public class FisherEntity extends BaseWorkerEntity {

    /**
     * Horizontal search radius in blocks; vertical search is fixed at ±8, as for the craftsman.
     */
    private static final int WORKSTATION_SEARCH_RANGE = 16;

    public FisherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Follow range 16 is the same as the horizontal workstation search radius.
     */
    public static AttributeSupplier.Builder createFisherAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.23D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.FISHER_SCROLL.get();
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 3 is added after the base worker goals. The goal gets the same radius constant,
        // so its search and this method's cover the same horizontal span.
        this.goalSelector.addGoal(3, new FisherActivateWorkstationGoal(this, WORKSTATION_SEARCH_RANGE));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // No equipment JSON; setEquipment is overridden as a no-op.
        return null;
    }

    @Override
    public void setEquipment(int level) {

    }

    /**
     * Returns the closest FishingWorkstationBlockEntity by squared distance within the search box, or null if there
     * is none. A tie keeps the one found first.
     */
    public BlockPos findNearestWorkstation() {
        BlockPos entityPos = this.blockPosition();
        BlockPos nearestPos = null;
        double nearestDistance = Double.MAX_VALUE;

        // The box is 33 by 17 by 33, which is 18,513 positions, each with a block entity lookup on
        // every call. Callers should not run this every tick.
        for (int x = -WORKSTATION_SEARCH_RANGE; x <= WORKSTATION_SEARCH_RANGE; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -WORKSTATION_SEARCH_RANGE; z <= WORKSTATION_SEARCH_RANGE; z++) {
                    BlockPos checkPos = entityPos.offset(x, y, z);
                    BlockEntity blockEntity = this.level().getBlockEntity(checkPos);

                    if (blockEntity instanceof FishingWorkstationBlockEntity) {
                        // Squared distance keeps the ordering without a square root. For example,
                        // an offset of (3, 0, 4) gives 25.
                        double distance = entityPos.distSqr(checkPos);
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestPos = checkPos;
                        }
                    }
                }
            }
        }

        // This is null when no fishing workstation lies in the box, so callers must check it.
        return nearestPos;
    }
}
