/*
 * Connects the mod's client side to NeoForge. A static initializer runs once when the class is
 * first initialized: it loads client configuration and gives the network buffer a way to look up
 * registries. Mod-bus handlers then register an item property, block-entity renderers, key
 * bindings, a resource-reload listener, an item tint and menu screens as each event arrives. Setup
 * work is queued onto the main thread, and the optional compat layers start only when
 * TaczIntegration reports its mod loaded. A nested class listens on a different bus to add client
 * commands.
 */
package minelio.hundred_years_war.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import minelio.hundred_years_war.client.commands.ClientCommands;
import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.handler.BuildingToolTickHandler;
import minelio.hundred_years_war.client.handler.LootTableToolTickHandler;
import minelio.hundred_years_war.client.render.BuildingToolRenderer;
import minelio.hundred_years_war.client.render.GroupPathDebugRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkBarrierRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkDebugRenderer;
import minelio.hundred_years_war.client.render.RoadDebugRenderer;
import minelio.hundred_years_war.client.render.StructureAttemptDebugRenderer;
import minelio.hundred_years_war.client.render.skin.EntitySkinTextureManager;
import minelio.hundred_years_war.client.renderer.CommandStaffTargetRenderer;
import minelio.hundred_years_war.client.renderer.FreecamTargetRenderer;
import minelio.hundred_years_war.client.renderer.LootTableToolRenderer;
import minelio.hundred_years_war.client.renderer.TransportTargetRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.BreedingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FarmingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FishingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.LumberWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.MiningWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.SpawnPointRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.SupplyPointRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.WarehouseControlRenderer;
import minelio.hundred_years_war.client.screen.BreedingWorkstationScreen;
import minelio.hundred_years_war.client.screen.CraftingWorkstationInventoryScreen;
import minelio.hundred_years_war.client.screen.CraftingWorkstationScreen;
import minelio.hundred_years_war.client.screen.FarmingWorkstationScreen;
import minelio.hundred_years_war.client.screen.FishingWorkstationScreen;
import minelio.hundred_years_war.client.screen.LumberWorkstationScreen;
import minelio.hundred_years_war.client.screen.MiningWorkstationScreen;
import minelio.hundred_years_war.client.screen.PlayerSupplyScreen;
import minelio.hundred_years_war.client.screen.SpawnPointScreen;
import minelio.hundred_years_war.client.screen.SupplyPointScreen;
import minelio.hundred_years_war.client.screen.TransportOrderScreen;
import minelio.hundred_years_war.client.screen.TransportWorkstationScreen;
import minelio.hundred_years_war.client.screen.WarehouseControlScreen;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;
import minelio.hundred_years_war.client.utils.HywTaczNpcAnimationCompat;
import minelio.hundred_years_war.client.utils.HywTaczNpcNativeEffectsCompat;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.utils.TaczIntegration;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HundredYearsWarClient {
    static {
        // A supplier is handed over instead of a fixed value, so the buffer asks for registry
        // access at the moment it decodes; it can receive null, as getClientRegistryAccess
        // explains.
        LegacyItemStackBuffer.setClientRegistryAccessSupplier(HundredYearsWarClient::getClientRegistryAccess);
        // These calls run during class initialization, so the freecam, client, spoiler and skin
        // settings are loaded before any event handler in this class executes.
        HywFreecamConfig.init();
        ClientModConfig.load();
        ClientSpoilerUnlocks.load();
        EntitySkinPackClientConfig.init();
        EntitySkinPermissionClientManager.initialize();
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the lambda to the main thread, because setup handlers can run in
        // parallel with other mods and the vanilla renderer and item-property registries are not
        // synchronized.
        event.enqueueWork(() -> {
            // The "blocking" property lets the shield's model switch to its raised pose: it yields
            // 1.0 only when the entity is using this exact stack, compared by identity, so a
            // second shield in the other hand stays at 0.0, and a null entity also yields 0.0.
            ItemProperties.register(
                    HywItemRegistry.DESERT_ROUND_SHIELD.get(),
                    ResourceLocation.withDefaultNamespace("blocking"),
                    (stack, level, entity, seed) -> entity != null
                            && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F
            );

            // Each block entity type is paired with a renderer constructor that vanilla calls with
            // its render context whenever block-entity renderers are built.
            BlockEntityRenderers.register(ModBlockEntities.LUMBER_WORKSTATION.get(),
                    LumberWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FARMING_WORKSTATION.get(),
                    FarmingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.MINING_WORKSTATION_BLOCK_ENTITY.get(),
                    MiningWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BREEDING_WORKSTATION_BLOCK_ENTITY.get(),
                    BreedingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FISHING_WORKSTATION_BLOCK_ENTITY.get(),
                    FishingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.WAREHOUSE_CONTROL.get(),
                    WarehouseControlRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SUPPLY_POINT.get(),
                    SupplyPointRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SPAWN_POINT.get(),
                    SpawnPointRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BASE_STRUCTURE_CORE.get(),
                    BaseStructureCoreRenderer::new);

            CommandWheelHandler.init();
            TemplateManager.getInstance().initializeClient();
            // Touching the target renderer classes here loads them during setup rather than at
            // their first use in a frame.
            ensureTargetRenderersClasses();
            // The compat class is touched only inside this check, so its references to the other
            // mod's classes are never resolved when that mod is absent.
            if (TaczIntegration.isModLoaded()) {
                HywTaczNpcNativeEffectsCompat.init();
            }
            // Animation compat needs both the other mod and the player animation library, which is
            // detected by probing one of its class names without initializing it.
            if (TaczIntegration.isModLoaded() && isClassPresent("dev.kosmx.playerAnim.impl.IAnimatedPlayer")) {
                HywTaczNpcAnimationCompat.init();
            }
            // Tool tick handlers and the tool and debug renderers register themselves here, after
            // the target renderer classes above have been loaded.
            BuildingToolTickHandler.register();
            LootTableToolTickHandler.register();
            BuildingToolRenderer.register();
            RoadDebugRenderer.register();
            StructureAttemptDebugRenderer.register();
            GroupPathDebugRenderer.register();
            HiddenChunkDebugRenderer.register();
            HiddenChunkBarrierRenderer.register();
        });
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // ModBindings passes each of its key mappings to event.register, so a binding missing from
        // ModBindings never appears in the controls screen.
        ModBindings.forEach(event::register);
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks ResourceManagerReloadListener as the lambda's interface, so this body
        // runs after every client resource reload, such as a resource pack change.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Cached skin textures are dropped so that the next render rebuilds them from the
            // reloaded resources instead of showing stale images.
            EntitySkinTextureManager.invalidateAll();
            if (TaczIntegration.isModLoaded()) {
                // The fallback sound cache is cleared only when the compat layer could have filled
                // it, which matches the guard used at setup.
                HywTaczNpcNativeEffectsCompat.clearReloadFallbackSoundCache();
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint layer 0 takes the stack's dye colour, or 0xFFA06540 when it is undyed. Any higher
        // layer returns -1, which is 0xFFFFFFFF, a white multiplier that leaves that layer's
        // texture unchanged. For example, tintIndex 1 gives -1.
        event.register(
                (stack, tintIndex) -> tintIndex > 0
                        ? -1
                        : DyedItemColor.getOrDefault(stack, 0xFFA06540),
                HywItemRegistry.LEATHER_CAMEL_ARMOR.get()
        );
    }

    // References the target renderer classes so they are loaded during setup.
    private static void ensureTargetRenderersClasses() {
        // getName is called only to force each class to load, and its result is discarded.
        CommandStaffTargetRenderer.class.getName();
        FreecamTargetRenderer.class.getName();
        LootTableToolRenderer.class.getName();
        TransportTargetRenderer.class.getName();
    }
    /**
     * Passing false to Class.forName skips static initializers, so probing cannot run the
     * library's own setup code. Catching Throwable turns both ClassNotFoundException and linkage
     * errors into false.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, HundredYearsWarClient.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * With no bus given, this subscriber attaches to the game event bus, which is where
     * RegisterClientCommandsEvent is posted rather than the mod bus used by the outer class.
     */
    @EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
    public static final class ForgeClientCommandEvents {
        /**
         * The private constructor keeps this holder of static handlers from being instantiated.
         */
        private ForgeClientCommandEvents() {
        }

        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            // Client commands are added to the dispatcher supplied by the event, which is rebuilt
            // whenever the client's command tree is refreshed.
            ClientCommands.register(event.getDispatcher());
        }
    }

    /**
     * Returns a registry lookup only on the client thread, because calls from network threads must
     * not read the level or connection while the main thread may be changing them. Returns null
     * when no lookup is available.
     */
    private static HolderLookup.Provider getClientRegistryAccess() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            return null;
        }
        // The level's registries are preferred while in a world, and the connection's registries
        // cover the stage before a level exists. When neither is present the method returns null.
        if (minecraft.level != null) {
            return minecraft.level.registryAccess();
        }
        if (minecraft.getConnection() != null) {
            return minecraft.getConnection().registryAccess();
        }
        return null;
    }

    /**
     * Each menu type is mapped to a screen constructor, so when the server opens a menu of that
     * type the client builds the matching screen from the synced menu. A type left out here would
     * have no screen to open on the client.
     */
    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(LumberWorkstationScreenHandler.TYPE,
                LumberWorkstationScreen::new);
        event.register(FarmingWorkstationScreenHandler.TYPE,
                FarmingWorkstationScreen::new);
        event.register(MiningWorkstationScreenHandler.TYPE,
                MiningWorkstationScreen::new);
        event.register(BreedingWorkstationScreenHandler.TYPE,
                BreedingWorkstationScreen::new);
        event.register(FishingWorkstationScreenHandler.TYPE,
                FishingWorkstationScreen::new);
        event.register(TransportWorkstationScreenHandler.TYPE,
                TransportWorkstationScreen::new);
        event.register(TransportOrderScreenHandler.TYPE,
                TransportOrderScreen::new);
        event.register(CraftingWorkstationScreenHandler.TYPE,
                CraftingWorkstationScreen::new);
        event.register(CraftingWorkstationInventoryScreenHandler.TYPE,
                CraftingWorkstationInventoryScreen::new);
        event.register(WarehouseControlScreenHandler.TYPE,
                WarehouseControlScreen::new);
        event.register(SupplyPointScreenHandler.TYPE,
                SupplyPointScreen::new);
        event.register(PlayerSupplyScreenHandler.TYPE,
                PlayerSupplyScreen::new);
        event.register(SpawnPointScreenHandler.TYPE,
                SpawnPointScreen::new);
    }
}
