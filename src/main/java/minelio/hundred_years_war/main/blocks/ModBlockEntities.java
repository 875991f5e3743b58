/*
 * Declares the mod's block entity types in a deferred register under the hundred_years_war
 * namespace. Each entry pairs one block entity constructor with one block from ModBlocks. The
 * builder lambdas only run when the registry event fires after register(eventBus), so the
 * ModBlocks entries must be registered by then. Each Supplier field only yields its type after
 * that point.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

public class ModBlockEntities {

    /**
     * Every entry registered below gets the id hundred_years_war:<name> in the block entity type
     * registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hundred_years_war");

    /**
     * Each type lists exactly one valid block, so only that block may host this block entity.
     * build(null) supplies no data-fixer type.
     */
    public static final Supplier<BlockEntityType<LumberWorkstationBlockEntity>> LUMBER_WORKSTATION =
            BLOCK_ENTITIES.register("lumber_workstation", () ->
                    BlockEntityType.Builder.of(LumberWorkstationBlockEntity::new,
                            ModBlocks.LUMBER_WORKSTATION.get()).build(null));

    public static final Supplier<BlockEntityType<FarmingWorkstationBlockEntity>> FARMING_WORKSTATION =
            BLOCK_ENTITIES.register("farming_workstation", () ->
                    BlockEntityType.Builder.of(FarmingWorkstationBlockEntity::new,
                            ModBlocks.FARMING_WORKSTATION.get()).build(null));

    /**
     * This field carries a _BLOCK_ENTITY suffix while some others do not; callers must use the
     * exact field name, but the registry id follows the same pattern as the rest.
     */
    public static final Supplier<BlockEntityType<MiningWorkstationBlockEntity>> MINING_WORKSTATION_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("mining_workstation", () ->
                    BlockEntityType.Builder.of(MiningWorkstationBlockEntity::new,
                            ModBlocks.MINING_WORKSTATION.get()).build(null));

    public static final Supplier<BlockEntityType<BreedingWorkstationBlockEntity>> BREEDING_WORKSTATION_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("breeding_workstation", () ->
                    BlockEntityType.Builder.of(BreedingWorkstationBlockEntity::new,
                            ModBlocks.BREEDING_WORKSTATION.get()).build(null));

    public static final Supplier<BlockEntityType<FishingWorkstationBlockEntity>> FISHING_WORKSTATION_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("fishing_workstation", () ->
                    BlockEntityType.Builder.of(FishingWorkstationBlockEntity::new,
                            ModBlocks.FISHING_WORKSTATION.get()).build(null));

    public static final Supplier<BlockEntityType<TransportWorkstationBlockEntity>> TRANSPORT_WORKSTATION =
            BLOCK_ENTITIES.register("transport_workstation", () ->
                    BlockEntityType.Builder.of(TransportWorkstationBlockEntity::new,
                            ModBlocks.TRANSPORT_WORKSTATION.get()).build(null));

    public static final Supplier<BlockEntityType<CraftingWorkstationBlockEntity>> CRAFTING_WORKSTATION =
            BLOCK_ENTITIES.register("crafting_workstation", () ->
                    BlockEntityType.Builder.of(CraftingWorkstationBlockEntity::new,
                            ModBlocks.CRAFTING_WORKSTATION.get()).build(null));

    /**
     * The warehouse control and storage blocks get separate types, each bound to its own block.
     */
    public static final Supplier<BlockEntityType<WarehouseControlBlockEntity>> WAREHOUSE_CONTROL =
            BLOCK_ENTITIES.register("warehouse_control", () ->
                    BlockEntityType.Builder.of(WarehouseControlBlockEntity::new,
                            ModBlocks.WAREHOUSE_CONTROL.get()).build(null));

    public static final Supplier<BlockEntityType<WarehouseStorageBlockEntity>> WAREHOUSE_STORAGE =
            BLOCK_ENTITIES.register("warehouse_storage", () ->
                    BlockEntityType.Builder.of(WarehouseStorageBlockEntity::new,
                            ModBlocks.WAREHOUSE_STORAGE.get()).build(null));

    /**
     * The supply and spawn point types come from classes outside this blocks package and are
     * pulled in by the imports above.
     */
    public static final Supplier<BlockEntityType<SupplyPointBlockEntity>> SUPPLY_POINT =
            BLOCK_ENTITIES.register("supply_point", () ->
                    BlockEntityType.Builder.of(SupplyPointBlockEntity::new,
                            ModBlocks.SUPPLY_POINT.get()).build(null));

    public static final Supplier<BlockEntityType<SpawnPointBlockEntity>> SPAWN_POINT =
            BLOCK_ENTITIES.register("spawn_point", () ->
                    BlockEntityType.Builder.of(SpawnPointBlockEntity::new,
                            ModBlocks.SPAWN_POINT.get()).build(null));

    /**
     * BaseStructureCoreBlockEntity is used without an import, so it must resolve within this
     * package.
     */
    public static final Supplier<BlockEntityType<BaseStructureCoreBlockEntity>> BASE_STRUCTURE_CORE =
            BLOCK_ENTITIES.register("base_structure_core", () ->
                    BlockEntityType.Builder.of(BaseStructureCoreBlockEntity::new,
                            ModBlocks.BASE_STRUCTURE_CORE.get()).build(null));

    /**
     * Call once with the mod event bus during mod construction. Skipping it leaves every supplier
     * above unresolved, and any block that creates these block entities would then fail.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
