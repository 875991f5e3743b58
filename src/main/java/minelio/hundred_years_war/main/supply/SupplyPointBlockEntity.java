/*
 * Server-side block entity whose nine item slots feed food into a stored supply pool, which it
 * mirrors into a SupplyManager source keyed by its own UUID. The source is registered when the
 * entity gets a level, re-registered on load and on owner change, and unregistered on removal.
 * Each tick first copies the source's value back into storedSupply, so changes made through the
 * source win. Then once every 20 ticks one conversion pass runs. Owner, relation-based access, a
 * clamped supply range and the derived area box are saved to NBT and pushed to clients through
 * block updates.
 */
package minelio.hundred_years_war.main.supply;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class SupplyPointBlockEntity extends BlockEntity implements Container {
    private static final int CONTAINER_SIZE = 9;
    public static final int DEFAULT_SUPPLY_RANGE = 50;
    public static final int MIN_SUPPLY_RANGE = 1;
    public static final int MAX_SUPPLY_RANGE = 500;
    /**
     * Fixed at nine slots; loadAdditional replaces the whole list rather than editing it.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    /**
     * Key of this block's SupplyManager source. It is random per construction and is overwritten
     * by the saved value on load.
     */
    private UUID blockEntityId;
    private double storedSupply = 0.0;
    /**
     * Loading resets this to 10000 and ignores the saved MaxStoredSupply, so the cap is
     * effectively constant.
     */
    private double maxStoredSupply = 10000.0;
    /**
     * Tick counter from 0 to 19; it is saved so a reload keeps the partial count.
     */
    private int conversionProgress = 0;
    private static final int CONVERSION_RATE = 10;
    /**
     * In this class it is only stored, saved, loaded and exposed through its getter and setter.
     */
    private double supplyToTransfer = 0.0;
    private boolean showRange = false;
    private int supplyRange = DEFAULT_SUPPLY_RANGE;

    // Owner information
    private UUID ownerUuid;
    /**
     * Kept non-null (empty meaning no name) so saveAdditional can call isEmpty on it.
     */
    private String ownerName = "";

    public SupplyPointBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SUPPLY_POINT.get(), pos, blockState);
        this.blockEntityId = UUID.randomUUID();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registration only happens once a ServerLevel is attached, because
        // registerSupplySourceIfServer returns early otherwise.
        registerSupplySourceIfServer();
    }

    /**
     * Sets the owner of this supply point block.
     */
    public void setOwner(Player player) {
        if (player != null) {
            setOwner(player.getUUID(), player.getGameProfile().getName());
        }
    }

    public void setOwner(UUID ownerUuid, String ownerName) {
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName != null ? ownerName : "";
        this.setChanged();
        // Only the server updates the manager and re-registers. Flag 3 both notifies neighbours
        // and sends the new owner data to clients.
        if (level != null && !level.isClientSide) {
            SupplyManager.setSupplySourceOwner(this.blockEntityId, ownerUuid);
            registerSupplySourceIfServer();
            level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Gets the owner UUID, or null if no owner.
     */
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Gets the owner name.
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Checks if a player can interact with this block.
     * Players can interact if there is no owner, they are the owner, or neither side is hostile
     * and either side is friendly or in control.
     */
    public boolean canPlayerAccess(Player player) {
        if (player == null) return false;
        // Access order matters: no owner or the owner themself always passes, then hostility is
        // checked before any positive relation.
        if (ownerUuid == null) return true; // No owner, everyone can use
        UUID playerUuid = player.getUUID();
        if (ownerUuid.equals(playerUuid)) return true;

        var ownerToPlayer = RelationSystem.getRelation(ownerUuid, playerUuid);
        var playerToOwner = RelationSystem.getRelation(playerUuid, ownerUuid);
        // HOSTILE in either direction denies access even if the other direction is FRIENDLY or
        // CONTROL.
        if (ownerToPlayer == RelationSystem.RelationType.HOSTILE
                || playerToOwner == RelationSystem.RelationType.HOSTILE) {
            return false;
        }

        // Any other pair of relations that includes neither FRIENDLY nor CONTROL falls through to
        // false.
        return ownerToPlayer == RelationSystem.RelationType.FRIENDLY
            || ownerToPlayer == RelationSystem.RelationType.CONTROL
            || playerToOwner == RelationSystem.RelationType.FRIENDLY
            || playerToOwner == RelationSystem.RelationType.CONTROL;
    }

    public void tick() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        SupplyManager.SupplySource source = SupplyManager.getSupplySource(this.blockEntityId);
        if (source != null) {
            double actualSupply = source.getSupplyValue();
            // The 0.001 tolerance avoids marking the chunk dirty every tick for tiny
            // floating-point differences.
            if (Math.abs(actualSupply - this.storedSupply) > 0.001) {
                this.storedSupply = actualSupply;
                this.setChanged();
            }
        }

        this.conversionProgress++;
        // Runs one conversion pass every 20 server ticks.
        if (this.conversionProgress >= 20) {
            this.conversionProgress = 0;
            convertFoodToSupply();
        }
    }

    private void convertFoodToSupply() {
        int foodConverted = 0;

        // Each slot gives at most one item per pass, so a pass converts at most nine items.
        // CONVERSION_RATE of 10 is never the limit with nine slots.
        for (int i = 0; i < this.items.size() && foodConverted < CONVERSION_RATE; i++) {
            ItemStack stack = this.items.get(i);
            if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
                continue;
            }

            int foodValue = stack.get(DataComponents.FOOD).nutrition();
            double supplyValue = SupplyManager.convertFoodToSupply(foodValue);

            // An item is converted only if its whole value fits. With 9995 stored and a value of
            // 10, the item is skipped and stays in the slot.
            if (this.storedSupply + supplyValue <= this.maxStoredSupply) {
                stack.shrink(1);
                this.storedSupply += supplyValue;
                foodConverted++;
                this.setChanged();

                SupplyManager.SupplySource source = SupplyManager.getSupplySource(this.blockEntityId);
                if (source != null) {
                    // Writing back into the source is needed, or the next tick would copy the old
                    // source value over storedSupply.
                    source.setSupplyValue(this.storedSupply);
                }
            }
        }
    }

    public void depositSupply(double amount) {
        // Deposits are capped at maxStoredSupply; any excess is dropped.
        this.storedSupply = Math.min(this.storedSupply + amount, this.maxStoredSupply);
        this.setChanged();

        SupplyManager.SupplySource source = SupplyManager.getSupplySource(this.blockEntityId);
        if (source != null) {
            source.setSupplyValue(this.storedSupply);
        }
    }

    public double withdrawSupply(double amount) {
        // Returns what was actually taken: asking for 50 with 20 stored removes and returns 20.
        double withdrawn = Math.min(amount, this.storedSupply);
        this.storedSupply -= withdrawn;
        this.setChanged();

        SupplyManager.SupplySource source = SupplyManager.getSupplySource(this.blockEntityId);
        if (source != null) {
            source.setSupplyValue(this.storedSupply);
        }

        return withdrawn;
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        ContainerHelper.saveAllItems(nbt, this.items, registries);
        nbt.putUUID("BlockEntityId", this.blockEntityId);
        nbt.putDouble("StoredSupply", this.storedSupply);
        nbt.putDouble("MaxStoredSupply", this.maxStoredSupply);
        nbt.putInt("ConversionProgress", this.conversionProgress);
        nbt.putDouble("SupplyToTransfer", this.supplyToTransfer);
        nbt.putBoolean("ShowRange", this.showRange);
        nbt.putInt("SupplyRange", this.supplyRange);
        // The owner keys are written only when set; loading treats a missing key as no owner or an
        // empty name.
        if (this.ownerUuid != null) {
            nbt.putUUID("OwnerUUID", this.ownerUuid);
        }
        if (!this.ownerName.isEmpty()) {
            nbt.putString("OwnerName", this.ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // A fresh list makes slots absent from the tag come back empty instead of keeping stale
        // stacks.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(nbt, this.items, registries);
        // The constructor's random id is kept so its registration can be dropped if the saved id
        // differs.
        UUID previousId = this.blockEntityId;
        if (nbt.contains("BlockEntityId")) {
            UUID loadedId = nbt.getUUID("BlockEntityId");
            this.blockEntityId = loadedId;
        }
        this.storedSupply = nbt.getDouble("StoredSupply");
        this.maxStoredSupply = 10000.0;
        this.conversionProgress = nbt.getInt("ConversionProgress");
        this.supplyToTransfer = nbt.getDouble("SupplyToTransfer");
        this.showRange = nbt.getBoolean("ShowRange");
        // A missing key gives 50, and out-of-range values are clamped, so a saved 900 loads as
        // 500.
        this.supplyRange = nbt.contains("SupplyRange")
            ? clampSupplyRange(nbt.getInt("SupplyRange"))
            : DEFAULT_SUPPLY_RANGE;
        this.ownerUuid = nbt.contains("OwnerUUID") ? nbt.getUUID("OwnerUUID") : null;
        this.ownerName = nbt.contains("OwnerName") ? nbt.getString("OwnerName") : "";

        // During the initial load the level may not be a ServerLevel yet; setLevel registers later
        // in that case.
        if (this.level instanceof ServerLevel) {
            if (!previousId.equals(this.blockEntityId)) {
                SupplyManager.unregisterSupplySource(previousId);
            }
            registerSupplySourceIfServer();
        }
    }

    @Override
    public void setRemoved() {
        if (this.level instanceof ServerLevel) {
            SupplyManager.unregisterSupplySource(this.blockEntityId);
        }
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client update tag carries the full saved state, including items, owner, range and
        // supply.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        ItemStack result = ContainerHelper.removeItem(this.items, index, count);
        // The entity is marked changed only when something was actually removed.
        if (!result.isEmpty()) {
            this.setChanged();
        }
        return result;
    }

    public ItemStack removeItemNoUpdate(int index) {
        // Unlike removeItem, this does not mark the entity changed.
        return ContainerHelper.takeItem(this.items, index);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // The stack is stored before clamping, so the count cap mutates that same stored stack.
        this.items.set(index, stack);
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
        this.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays usable only while this exact entity is still at its position and the
        // player is within 8 blocks, since 64 is 8 squared.
        if (this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        }
        return player.distanceToSqr(this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        this.items.clear();
        this.setChanged();
    }

    public UUID getBlockEntityId() {
        return this.blockEntityId;
    }

    public double getStoredSupply() {
        return this.storedSupply;
    }

    public double getMaxStoredSupply() {
        return this.maxStoredSupply;
    }

    public double getDailyConsumption() {
        return SupplyManager.getDailyConsumption(this.blockEntityId);
    }

    public void setSupplyToTransfer(double amount) {
        this.supplyToTransfer = amount;
    }

    public double getSupplyToTransfer() {
        return this.supplyToTransfer;
    }

    public boolean isShowRange() {
        return this.showRange;
    }

    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
        }
    }

    public int getSupplyRange() {
        return this.supplyRange;
    }

    public void setSupplyRange(int supplyRange) {
        int clampedRange = clampSupplyRange(supplyRange);
        // No dirty mark or client update is sent when the clamped value is unchanged; with the
        // range already 500, a request of 600 does nothing.
        if (this.supplyRange == clampedRange) {
            return;
        }

        this.supplyRange = clampedRange;
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
        }
    }

    public static int clampSupplyRange(int supplyRange) {
        return Math.max(MIN_SUPPLY_RANGE, Math.min(MAX_SUPPLY_RANGE, supplyRange));
    }

    public AABB getSupplyArea() {
        int range = this.getSupplyRange();
        BlockPos pos = this.getBlockPos();

        // The box spans range blocks on every side plus the block itself. Max corners get +1
        // because a block occupies up to the next integer, so a range of 50 gives a box 101 blocks
        // wide.
        return new AABB(
                pos.getX() - range,
                pos.getY() - range,
                pos.getZ() - range,
                pos.getX() + range + 1,
                pos.getY() + range + 1,
                pos.getZ() + range + 1
        );
    }

    public AABB getRenderBoundingBox() {
        // When the range is not shown, the box is just the single block.
        return this.isShowRange() ? this.getSupplyArea() : new AABB(this.getBlockPos());
    }

    private void registerSupplySourceIfServer() {
        if (!(this.level instanceof ServerLevel)) {
            return;
        }

        // Registration passes the cap, position and dimension. The current value and owner are
        // then pushed into the resulting source.
        SupplyManager.registerSupplySource(
            this.blockEntityId,
            SupplyManager.SupplySourceType.SUPPLY_POINT,
            this.maxStoredSupply,
            this.getBlockPos(),
            this.level.dimension()
        );

        SupplyManager.SupplySource source = SupplyManager.getSupplySource(this.blockEntityId);
        if (source != null) {
            source.setSupplyValue(this.storedSupply);
            // A null owner leaves whatever owner the source already has untouched.
            if (this.ownerUuid != null) {
                source.setOwnerId(this.ownerUuid);
            }
        }
    }

}
