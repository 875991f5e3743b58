package minelio.hundred_years_war.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.handler.ClientTickHandler;
import minelio.hundred_years_war.client.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.main.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.ModBlocks;

/**
 * The structure core renderer: registered in client setup on the mod bus, its rendered cores cleared every client tick;
 * the client's skin pack settings file as setup reads it.
 */
class ClientSetupTest {
    @Test
    void structureCoreRendererIsRegisteredAndClearedEachTick() {
        ModRegistration.ensure();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        modBus.register(HundredYearsWarClient.class);
        modBus.start();
        modBus.post(new FMLClientSetupEvent());
        assertNotNull(BlockEntityRenderers.getProvider(ModBlockEntities.BASE_STRUCTURE_CORE.get()));

        BaseStructureCoreRenderer.getRenderedEntities().add(new BaseStructureCoreBlockEntity(BlockPos.ZERO,
                ModBlocks.BASE_STRUCTURE_CORE.get().defaultBlockState()));
        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(ClientTickHandler.class);
        gameBus.start();
        gameBus.post(new ClientTickEvent.Post());
        assertTrue(BaseStructureCoreRenderer.getRenderedEntities().isEmpty(), "cleared every client tick");
    }

    @Test
    void malformedSkinPackSettingsFallBackToDefaults() throws Exception {
        Path file = Path.of("config", "hundredyearswar", "client_data", "entity_skin_packs_client.json5");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"skinEntries\": {\"knights:textures/a.png\": false \"knights:textures/b.png\": true}}");
        try {
            assertDoesNotThrow(EntitySkinPackClientConfig::load);
            assertTrue(EntitySkinPackClientConfig.getDisabledEntryKeys().isEmpty());
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
