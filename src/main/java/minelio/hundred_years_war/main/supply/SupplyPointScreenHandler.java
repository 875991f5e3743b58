/*
 * Serves the supply point GUI as a container menu: nine storage slots that accept only items with
 * a food component, then 27 main-inventory slots and 9 hotbar slots. On the server the block
 * entity is both the container and the data source. Its supply figures and position are copied
 * into a 13-value ContainerData at construction and again after every broadcastChanges, and the
 * data-slot sync carries them to the client copy, whose getters decode them. The client copy has
 * no block entity, so it reads the owner name from its own world at the synced position. Opening
 * the menu calls startOpen on the block entity, and removed calls stopOpen.
 */
package minelio.hundred_years_war.main.supply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * 补给点 GUI 屏幕处理器
 * 显示物资信息和物品存放槽位
 */
public class SupplyPointScreenHandler extends AbstractContainerMenu {

    /**
     * MenuType注册，使用IMenuTypeExtension.create支持携带额外数据
     */
    public static final MenuType<SupplyPointScreenHandler> TYPE = IMenuTypeExtension
            .create(SupplyPointScreenHandler::clientCreate);
    
    /**
     * 服务端屏幕处理器是否有方块实体
     * 客户端为null
     */
    private final SupplyPointBlockEntity blockEntity;
    
    /**
     * 容器数据
     * 多个资料值，如存储的物资，动态获取
     */
    private final ContainerData containerData;
    /**
     * Kept for the client-side owner lookup, which needs the player's world.
     */
    private final Player player;
    /**
     * Indices into containerData, where slots 0 and 1 hold stored and maximum supply. Each
     * coordinate takes a low slot and a high slot, so every stored value stays within 16 bits.
     */
    private static final int DAILY_CONSUMPTION_SLOT = 2;
    private static final int TRANSFER_SLOT = 3;
    private static final int SUPPLIED_COUNT_SLOT = 4;
    private static final int SHOW_RANGE_SLOT = 5;
    private static final int SUPPLY_RANGE_SLOT = 6;
    private static final int BLOCK_X_LOW_SLOT = 7;
    private static final int BLOCK_X_HIGH_SLOT = 8;
    private static final int BLOCK_Y_LOW_SLOT = 9;
    private static final int BLOCK_Y_HIGH_SLOT = 10;
    private static final int BLOCK_Z_LOW_SLOT = 11;
    private static final int BLOCK_Z_HIGH_SLOT = 12;
    private static final int DATA_SLOT_COUNT = 13;

    /**
     * 客户端专用创建
     */
    public static SupplyPointScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        // Without a buffer the position starts at the origin until the server's data arrives.
        return createClient(syncId, playerInventory, BlockPos.ZERO);
    }

    /**
     * Overload that matches the factory given to IMenuTypeExtension.create. It reads the block
     * position that the server wrote into the buffer, and a null buffer falls back to the origin.
     */
    public static SupplyPointScreenHandler clientCreate(int syncId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        if (buf != null) {
            return createClient(syncId, playerInventory, buf.readBlockPos());
        }
        return clientCreate(syncId, playerInventory);
    }

    /**
     * The client gets its own empty nine-slot container, whose contents arrive through slot sync,
     * and no block entity. Setting the position here lets getBlockPos work before any data sync.
     */
    private static SupplyPointScreenHandler createClient(int syncId, Inventory playerInventory, BlockPos pos) {
        SupplyPointScreenHandler handler = new SupplyPointScreenHandler(syncId, playerInventory, new SimpleContainer(9), null);
        handler.setBlockPos(pos);
        return handler;
    }

    /**
     * Server constructor, where the block entity serves as both the container and the supply data
     * source.
     */
    public SupplyPointScreenHandler(int syncId, Inventory playerInventory, SupplyPointBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity, blockEntity);
    }

    private SupplyPointScreenHandler(int syncId, Inventory playerInventory, Container container, SupplyPointBlockEntity blockEntity) {
        super(TYPE, syncId);
        this.blockEntity = blockEntity;
        this.player = playerInventory.player;

        // Throws unless the container has at least nine slots, which the nine supply slots below
        // require.
        checkContainerSize(container, 9);

        if (blockEntity != null) {
            blockEntity.startOpen(playerInventory.player);
        }

        // Values are filled before addDataSlots, so the first sync already carries them.
        containerData = new SimpleContainerData(DATA_SLOT_COUNT);
        updateContainerData();
        addDataSlots(containerData);

        // Supply slots come first and take menu indices 0 to 8, which quickMoveStack relies on.
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(container, i, 8 + i * 18, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // 物品必须可食用
                    return stack.has(DataComponents.FOOD);
                }
            });
        }

        // Main inventory rows use player inventory indices 9 to 35 and also become menu indices 9
        // to 35.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 145 + row * 18));
            }
        }

        // The hotbar uses inventory indices 0 to 8 and becomes menu indices 36 to 44.
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 203));
        }
    }

    /**
     * Does work only on the server; on the client these values come solely from sync. Stored and
     * maximum supply are truncated to int. Daily consumption and transfer amounts go through
     * SupplyDataEncoding, which getDailyConsumption and getSupplyToTransfer reverse.
     */
    private void updateContainerData() {
        if (blockEntity != null) {
            containerData.set(0, (int) blockEntity.getStoredSupply());
            containerData.set(1, (int) blockEntity.getMaxStoredSupply());
            containerData.set(DAILY_CONSUMPTION_SLOT, SupplyDataEncoding.encode(blockEntity.getDailyConsumption()));
            containerData.set(TRANSFER_SLOT, SupplyDataEncoding.encode(blockEntity.getSupplyToTransfer()));
            
            // 更新供给对象数量
            SupplyManager.SupplySource supplySource = SupplyManager.getSupplySource(blockEntity.getBlockEntityId());
            // Zero when SupplyManager has no source registered under this block entity's id.
            containerData.set(SUPPLIED_COUNT_SLOT, supplySource != null ? 
                    supplySource.getSuppliedEntities().size() : 0);
            
            containerData.set(SHOW_RANGE_SLOT, blockEntity.isShowRange() ? 1 : 0);
            containerData.set(SUPPLY_RANGE_SLOT, blockEntity.getSupplyRange());
            
            setBlockPos(blockEntity.getBlockPos());
        }
    }

    private void setBlockPos(BlockPos pos) {
        setCoordinate(BLOCK_X_LOW_SLOT, BLOCK_X_HIGH_SLOT, pos.getX());
        setCoordinate(BLOCK_Y_LOW_SLOT, BLOCK_Y_HIGH_SLOT, pos.getY());
        setCoordinate(BLOCK_Z_LOW_SLOT, BLOCK_Z_HIGH_SLOT, pos.getZ());
    }

    // 坐标拆分为低16位和高16位分别存入两个数据槽
    private void setCoordinate(int lowSlot, int highSlot, int value) {
        // Example for x = -5 (0xFFFFFFFB): the low slot gets 0xFFFB, and the unsigned shift puts
        // 0xFFFF in the high slot.
        containerData.set(lowSlot, value & 0xFFFF);
        containerData.set(highSlot, (value >>> 16) & 0xFFFF);
    }

    private int getCoordinate(int lowSlot, int highSlot) {
        // Shifting the high half back restores the sign, and masking the low half drops any sign
        // extension it picked up. For the halves 0xFFFB and 0xFFFF this yields 0xFFFFFFFB, which
        // is -5.
        return (containerData.get(highSlot) << 16) | (containerData.get(lowSlot) & 0xFFFF);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Refreshing after the broadcast means values that changed since are sent by the next
        // broadcast.
        updateContainerData();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        // Indices 0 to 8 are supply slots and 9 to 44 are player slots, following the
        // constructor's order.
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            result = slotStack.copy();
            if (index < 9) {
                // Supply items go back to the player slots, filling from the hotbar end first
                // because of the reverse flag.
                if (!this.moveItemStackTo(slotStack, 9, 45, true)) return ItemStack.EMPTY;
            } else {
                // 放入补给槽：必须是食物
                if (!slotStack.has(DataComponents.FOOD)) return ItemStack.EMPTY;
                // Player items go only into the supply slots and only if they are food; otherwise
                // nothing moves.
                if (!this.moveItemStackTo(slotStack, 0, 9, false)) return ItemStack.EMPTY;
            }

            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved, and returning EMPTY tells the caller so.
            if (slotStack.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, slotStack);
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no block entity and so never closes itself; the server decides.
        return blockEntity == null || this.blockEntity.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (blockEntity != null) {
            this.blockEntity.stopOpen(player);
        }
    }

    /**
     * 获取当前存储的物资
     */
    public double getStoredSupply() {
        // Whole numbers only, since the server truncated the value to int.
        return containerData.get(0);
    }

    /**
     * 获取最大存储物资
     */
    public double getMaxStoredSupply() {
        return containerData.get(1);
    }

    public double getDailyConsumption() {
        return SupplyDataEncoding.decode(containerData.get(DAILY_CONSUMPTION_SLOT));
    }

    public boolean isDailyConsumptionClamped() {
        return SupplyDataEncoding.isClamped(containerData.get(DAILY_CONSUMPTION_SLOT));
    }

    public double getDailyConsumptionDisplayCap() {
        return SupplyDataEncoding.getClampValue();
    }

    public double getSupplyToTransfer() {
        return SupplyDataEncoding.decode(containerData.get(TRANSFER_SLOT));
    }
    
    public BlockPos getBlockPos() {
        return new BlockPos(
                getCoordinate(BLOCK_X_LOW_SLOT, BLOCK_X_HIGH_SLOT),
                getCoordinate(BLOCK_Y_LOW_SLOT, BLOCK_Y_HIGH_SLOT),
                getCoordinate(BLOCK_Z_LOW_SLOT, BLOCK_Z_HIGH_SLOT)
        );
    }
    
    public SupplyPointBlockEntity getBlockEntity() {
        return blockEntity;
    }
    
    /**
     * 获取供给对象数量
     */
    public int getSuppliedEntityCount() {
        return containerData.get(SUPPLIED_COUNT_SLOT);
    }
    
    /**
     * 是否显示供给范围
     */
    public boolean isShowRange() {
        return containerData.get(SHOW_RANGE_SLOT) == 1;
    }
    
    /**
     * 获取供给范围
     */
    public int getSupplyRange() {
        int range = containerData.get(SUPPLY_RANGE_SLOT);
        // A value of zero or less, as before the first sync delivers the range, falls back to 50.
        return range > 0 ? range : 50; // 默认值
    }

    /**
     * 获取方块实体的所有者名称
     */
    public String getOwnerName() {
        // The server side reads the block entity directly.
        if (blockEntity != null) {
            return blockEntity.getOwnerName();
        }
        // 客户端情况下，从方块实体获取数据
        if (player.level().getBlockEntity(this.getBlockPos()) instanceof SupplyPointBlockEntity clientBlockEntity) {
            return clientBlockEntity.getOwnerName();
        }
        return "";
    }
}
