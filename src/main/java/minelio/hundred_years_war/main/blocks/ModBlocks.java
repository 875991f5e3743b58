/*
 * Declares the mod's blocks and their block items as deferred entries in two registers under the
 * hundred_years_war namespace. Each block field holds a supplier that builds the block only when
 * the block registry fires. Each item field wraps a holder from the block group, so an item is
 * built only after its block exists. Most blocks share the wooden settings from
 * workstationProperties, while the spawn point, placeholder and base structure core get their
 * settings elsewhere. Nothing is registered until register hands both registers to the mod event
 * bus.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlock;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageBlock;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstation;
import minelio.hundred_years_war.main.item.TransportWorkstationItem;
import minelio.hundred_years_war.main.spawn.SpawnPointBlock;
import minelio.hundred_years_war.main.supply.SupplyPointBlock;

/**
 * Registers every block of the hundred_years_war namespace, each with its block item under the
 * same name. The items go into the mod's creative tab through HywItemRegistry.
 */
public class ModBlocks {

    /**
     * Block register: every BLOCKS.register call below adds an entry whose ID is this namespace
     * plus the given name, e.g. hundred_years_war:lumber_workstation. Each call returns a holder
     * that is bound once the entry is registered.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "hundred_years_war");

    /**
     * Item register for the block items; each item here uses the same name as its block, so the
     * block and its item share one ID.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "hundred_years_war");

    // ==================== Workstations ====================

    public static final DeferredHolder<Block, LumberWorkstation> LUMBER_WORKSTATION = BLOCKS.register("lumber_workstation",
            () -> new LumberWorkstation(workstationProperties()));
    /**
     * Every workstation call gets a fresh Properties object from workstationProperties, so
     * changing one block's settings never leaks into another.
     */
    public static final DeferredHolder<Block, FarmingWorkstation> FARMING_WORKSTATION = BLOCKS.register("farming_workstation",
            () -> new FarmingWorkstation(workstationProperties()));
    public static final DeferredHolder<Block, MiningWorkstation> MINING_WORKSTATION = BLOCKS.register("mining_workstation",
            () -> new MiningWorkstation(workstationProperties()));
    public static final DeferredHolder<Block, BreedingWorkstation> BREEDING_WORKSTATION = BLOCKS.register("breeding_workstation",
            () -> new BreedingWorkstation(workstationProperties()));
    public static final DeferredHolder<Block, FishingWorkstation> FISHING_WORKSTATION = BLOCKS.register("fishing_workstation",
            () -> new FishingWorkstation(workstationProperties()));
    /**
     * No loot table: the block drops itself with its data when broken (TransportWorkstation).
     */
    public static final DeferredHolder<Block, TransportWorkstation> TRANSPORT_WORKSTATION = BLOCKS.register("transport_workstation",
            () -> new TransportWorkstation(workstationProperties().noLootTable()));
    public static final DeferredHolder<Block, CraftingWorkstation> CRAFTING_WORKSTATION = BLOCKS.register("crafting_workstation",
            () -> new CraftingWorkstation(workstationProperties()));

    // ==================== Warehouse ====================

    public static final DeferredHolder<Block, WarehouseControlBlock> WAREHOUSE_CONTROL = BLOCKS.register("warehouse_control",
            () -> new WarehouseControlBlock(workstationProperties()));
    /**
     * Like the warehouse control above and the supply point below, the storage reuses the
     * workstation settings, so it breaks and sounds like wood.
     */
    public static final DeferredHolder<Block, WarehouseStorageBlock> WAREHOUSE_STORAGE = BLOCKS.register("warehouse_storage",
            () -> new WarehouseStorageBlock(workstationProperties()));

    // ==================== Supply, spawn and building ====================

    public static final DeferredHolder<Block, SupplyPointBlock> SUPPLY_POINT = BLOCKS.register("supply_point",
            () -> new SupplyPointBlock(workstationProperties()));
    /**
     * No Properties are passed here; whatever settings the spawn point uses are chosen inside its
     * own constructor.
     */
    public static final DeferredHolder<Block, SpawnPointBlock> SPAWN_POINT = BLOCKS.register("spawn_point",
            () -> new SpawnPointBlock());
    /**
     * Breaks at once and drops nothing, so clearing placeholders by hand is quick and leaves no
     * items behind.
     */
    public static final DeferredHolder<Block, PlaceholderBlock> PLACEHOLDER_BLOCK = BLOCKS.register("placeholder_block",
            () -> new PlaceholderBlock(BlockBehaviour.Properties.of()
                    .instabreak()
                    .noOcclusion()
                    .noLootTable()
                    .sound(SoundType.WOOL)));
    /**
     * Only the sound is set, so hardness, resistance and the rest keep the defaults of
     * Properties.of().
     */
    public static final DeferredHolder<Block, BaseStructureCore> BASE_STRUCTURE_CORE = BLOCKS.register("base_structure_core",
            () -> new BaseStructureCore(BlockBehaviour.Properties.of().sound(SoundType.STONE)));

    // ==================== Block items ====================

    public static final DeferredHolder<Item, BlockItem> LUMBER_WORKSTATION_ITEM = registerBlockItem("lumber_workstation", LUMBER_WORKSTATION);
    /**
     * Plain block items with default Item.Properties, so each stacks to the usual 64; only the
     * transport workstation item uses its own class and is limited to one per stack.
     */
    public static final DeferredHolder<Item, BlockItem> FARMING_WORKSTATION_ITEM = registerBlockItem("farming_workstation", FARMING_WORKSTATION);
    public static final DeferredHolder<Item, BlockItem> MINING_WORKSTATION_ITEM = registerBlockItem("mining_workstation", MINING_WORKSTATION);
    public static final DeferredHolder<Item, BlockItem> BREEDING_WORKSTATION_ITEM = registerBlockItem("breeding_workstation", BREEDING_WORKSTATION);
    public static final DeferredHolder<Item, BlockItem> FISHING_WORKSTATION_ITEM = registerBlockItem("fishing_workstation", FISHING_WORKSTATION);
    /**
     * Its own item class, whose tooltip shows the routes saved on a broken workstation.
     */
    public static final DeferredHolder<Item, TransportWorkstationItem> TRANSPORT_WORKSTATION_ITEM = ITEMS.register("transport_workstation",
            () -> new TransportWorkstationItem(TRANSPORT_WORKSTATION.get(), new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, BlockItem> CRAFTING_WORKSTATION_ITEM = registerBlockItem("crafting_workstation", CRAFTING_WORKSTATION);
    public static final DeferredHolder<Item, BlockItem> WAREHOUSE_CONTROL_ITEM = registerBlockItem("warehouse_control", WAREHOUSE_CONTROL);
    public static final DeferredHolder<Item, BlockItem> WAREHOUSE_STORAGE_ITEM = registerBlockItem("warehouse_storage", WAREHOUSE_STORAGE);
    public static final DeferredHolder<Item, BlockItem> SUPPLY_POINT_ITEM = registerBlockItem("supply_point", SUPPLY_POINT);
    public static final DeferredHolder<Item, BlockItem> SPAWN_POINT_ITEM = registerBlockItem("spawn_point", SPAWN_POINT);
    /**
     * Gives the placeholder an item that can be placed by hand, since the block itself drops
     * nothing when broken.
     */
    public static final DeferredHolder<Item, BlockItem> PLACEHOLDER_BLOCK_ITEM = registerBlockItem("placeholder_block", PLACEHOLDER_BLOCK);
    public static final DeferredHolder<Item, BlockItem> BASE_STRUCTURE_CORE_ITEM = registerBlockItem("base_structure_core", BASE_STRUCTURE_CORE);

    // 辅助注册方法
    private static DeferredHolder<Item, BlockItem> registerBlockItem(String name, Supplier<? extends Block> block) {
        // block.get() sits inside the lambda, so the block is looked up only when the item
        // registry fires, after blocks are registered; calling it while the field initialises
        // would hit a holder that is not yet bound. A DeferredHolder passes as the Supplier here.
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Wooden work furniture: as hard as a crafting table, and it needs no tool to drop.
     */
    private static BlockBehaviour.Properties workstationProperties() {
        // Builds a new Properties object on each call, because Properties is a mutable builder:
        // the transport workstation appends noLootTable to its own copy without giving that
        // setting to the other blocks.
        return BlockBehaviour.Properties.of()
                .strength(2.5F)
                .sound(SoundType.WOOD);
    }

    /**
     * Must be called on the mod event bus during construction, before the registry events run;
     * blocks register before their items and block entity types.
     */
    public static void register(IEventBus eventBus) {
        // Both registers must be attached; a register left off the bus never adds its entries, and
        // get() on any of its holders then fails.
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
    }
}
