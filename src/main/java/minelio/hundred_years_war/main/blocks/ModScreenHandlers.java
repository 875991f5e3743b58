/*
 * Registers the mod's menu types in a deferred register under the hundred_years_war namespace.
 * Unlike ModBlockEntities, no entry builds its MenuType here. Each supplier returns the static
 * TYPE field of its handler class, so the registered object is whatever that field holds when
 * registration runs. register attaches the register to the mod event bus, and no supplier resolves
 * before that.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;

public class ModScreenHandlers {

    /**
     * Entries below get ids of the form hundred_years_war:<name> in the menu registry.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hundred_years_war");

    /**
     * TYPE is only read inside the lambda, so each handler class is first loaded at registration
     * time, not when this class initializes.
     */
    public static final Supplier<MenuType<LumberWorkstationScreenHandler>> LUMBER_WORKSTATION =
            MENUS.register("lumber_workstation", () -> LumberWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<FarmingWorkstationScreenHandler>> FARMING_WORKSTATION =
            MENUS.register("farming_workstation", () -> FarmingWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<MiningWorkstationScreenHandler>> MINING_WORKSTATION =
            MENUS.register("mining_workstation", () -> MiningWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<BreedingWorkstationScreenHandler>> BREEDING_WORKSTATION =
            MENUS.register("breeding_workstation", () -> BreedingWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<FishingWorkstationScreenHandler>> FISHING_WORKSTATION =
            MENUS.register("fishing_workstation", () -> FishingWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<TransportWorkstationScreenHandler>> TRANSPORT_WORKSTATION =
            MENUS.register("transport_workstation", () -> TransportWorkstationScreenHandler.TYPE);

    /**
     * The transport order and crafting inventory menus have no block entity type of the same name
     * in ModBlockEntities.
     */
    public static final Supplier<MenuType<TransportOrderScreenHandler>> TRANSPORT_ORDER =
            MENUS.register("transport_order", () -> TransportOrderScreenHandler.TYPE);

    public static final Supplier<MenuType<CraftingWorkstationScreenHandler>> CRAFTING_WORKSTATION =
            MENUS.register("crafting_workstation", () -> CraftingWorkstationScreenHandler.TYPE);

    public static final Supplier<MenuType<CraftingWorkstationInventoryScreenHandler>> CRAFTING_WORKSTATION_INVENTORY =
            MENUS.register("crafting_workstation_inventory", () -> CraftingWorkstationInventoryScreenHandler.TYPE);

    public static final Supplier<MenuType<WarehouseControlScreenHandler>> WAREHOUSE_CONTROL =
            MENUS.register("warehouse_control", () -> WarehouseControlScreenHandler.TYPE);

    public static final Supplier<MenuType<WarehouseStorageScreenHandler>> WAREHOUSE_STORAGE =
            MENUS.register("warehouse_storage", () -> WarehouseStorageScreenHandler.TYPE);

    public static final Supplier<MenuType<SupplyPointScreenHandler>> SUPPLY_POINT =
            MENUS.register("supply_point", () -> SupplyPointScreenHandler.TYPE);

    /**
     * The player supply menu is registered next to the supply point menu but has its own handler
     * class and TYPE.
     */
    public static final Supplier<MenuType<PlayerSupplyScreenHandler>> PLAYER_SUPPLY =
            MENUS.register("player_supply", () -> PlayerSupplyScreenHandler.TYPE);

    public static final Supplier<MenuType<SpawnPointScreenHandler>> SPAWN_POINT =
            MENUS.register("spawn_point", () -> SpawnPointScreenHandler.TYPE);

    /**
     * Call once with the mod event bus during mod construction. Until then, calling get on any
     * supplier here fails because the menu types are not yet registered.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
