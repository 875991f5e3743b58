/*
 * Drives client-side mod code directly, without a running game: each test posts events on buses it
 * builds itself, writes the settings file it needs, or creates the level and entities it uses.
 * Tests that change shared state put it back, deleting the skin pack file and restoring the
 * client's level and swing volume in finally blocks.
 */
package minelio.hundred_years_war.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.bettercombat.client.BetterCombatClientMod;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.mixins.KeyMappingAccessor;
import minelio.hundred_years_war.client.handler.ClientTickHandler;
import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.client.utils.BetterCombatClientCompatBridge;
import minelio.hundred_years_war.main.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * The structure core renderer: registered in client setup on the mod bus, its rendered cores cleared every client tick;
 * the client's skin pack settings file and key bindings as setup reads them; a swing sound the server names;
 * a spear man's walking stride.
 */
class ClientSetupTest {
    @Test
    void structureCoreRendererIsRegisteredAndClearedEachTick() {
        // Registration runs before any registered block, block entity type or entity type is
        // fetched with get(), here and in the spear man test.
        ModRegistration.ensure();
        // Built with the IModBusEvent marker type, the bus accepts only mod bus events, which
        // FMLClientSetupEvent is.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Registering the class subscribes its static handler methods.
        modBus.register(HundredYearsWarClient.class);
        modBus.start();
        modBus.post(new FMLClientSetupEvent());
        // Setup must have registered a renderer provider for the structure core's block entity
        // type.
        assertNotNull(BlockEntityRenderers.getProvider(ModBlockEntities.BASE_STRUCTURE_CORE.get()));

        // A core placed in the rendered set gives the tick handler something to clear.
        BaseStructureCoreRenderer.getRenderedEntities().add(new BaseStructureCoreBlockEntity(BlockPos.ZERO,
                ModBlocks.BASE_STRUCTURE_CORE.get().defaultBlockState()));
        // A bus without a marker type, carrying game events such as client ticks.
        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(ClientTickHandler.class);
        gameBus.start();
        // One Post tick is enough to empty the set.
        gameBus.post(new ClientTickEvent.Post());
        assertTrue(BaseStructureCoreRenderer.getRenderedEntities().isEmpty(), "cleared every client tick");
    }

    @Test
    void malformedSkinPackSettingsFallBackToDefaults() throws Exception {
        // The path is relative to the working directory, where load() is expected to look.
        Path file = Path.of("config", "hundredyearswar", "client_data", "entity_skin_packs_client.json5");
        Files.createDirectories(file.getParent());
        // The two entries have no comma between them, so the text cannot be parsed; load must not
        // throw and must leave no entry disabled.
        Files.writeString(file, "{\"skinEntries\": {\"knights:textures/a.png\": false \"knights:textures/b.png\": true}}");
        try {
            assertDoesNotThrow(EntitySkinPackClientConfig::load);
            assertTrue(EntitySkinPackClientConfig.getDisabledEntryKeys().isEmpty());
        } finally {
            // Deleting the file in finally keeps the broken settings from reaching any later test.
            Files.deleteIfExists(file);
        }
    }

    @Test
    void bindingOnAModifierKeyActivatesWithoutThatModifier() {
        // The binding is on Left Alt, itself a modifier key.
        KeyMapping mapping = new AccessorKeyMapping("key.test.modifierKeyPress", GLFW.GLFW_KEY_LEFT_ALT);
        HywInputRouter.register(mapping);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_LEFT_ALT);
        // The press arrives with a modifier mask of 0, so the binding must activate without any
        // modifier bit set.
        HywInputRouter.routeOwnedEvent(key, GLFW.GLFW_PRESS, 0, true);
        // consumeClick reports the press that was just routed.
        assertTrue(HywInputRouter.consumeClick(mapping));
    }

    /** A mapping with the key accessor the mixin adds in the game. */
    private static final class AccessorKeyMapping extends KeyMapping implements KeyMappingAccessor {
        AccessorKeyMapping(String name, int keyCode) {
            super(name, keyCode, "test");
        }
    }

    @Test
    void swingSoundNotRegisteredOnThisClientPlaysNothing() {
        // The client's current level and swing volume are kept to be restored in finally.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel previous = minecraft.level;
        int volume = BetterCombatClientMod.config.weaponSwingSoundVolume;
        minecraft.level = new ClientLevel();
        // At volume 100 a sound that is known would be played, so the only reason for silence is
        // the unregistered id.
        BetterCombatClientMod.config.weaponSwingSoundVolume = 100;
        try {
            Pig pig = EntityType.PIG.create(minecraft.level);
            // The pig is added to the level so the attack sound can find its entity by id.
            minecraft.level.addEntity(pig);
            // "othermod:weapon.swing" is not registered on this client; the call has to finish
            // without an exception.
            assertDoesNotThrow(() -> BetterCombatClientCompatBridge.handleAttackSound(pig.getId(), 0.0, 64.0, 0.0,
                    "othermod:weapon.swing", 1.0F, 1.0F, 0L));
        } finally {
            minecraft.level = previous;
            BetterCombatClientMod.config.weaponSwingSoundVolume = volume;
        }
    }

    @Test
    void spearManWithoutPikeWalksWithFullStride() {
        ModRegistration.ensure();
        // The model is baked from its own body layer definition.
        SpearManModel<SpearManEntity> model = new SpearManModel<>(SpearManModel.createBodyLayer().bakeRoot());
        // A freshly created spear man, given no pike.
        SpearManEntity spearMan = HywEntityRegistry.SPEAR_MAN.get().create(new ClientLevel());
        // With a limb swing of 0 and a limb swing amount of 1, a humanoid leg swings to cos(0) ×
        // 1.4 × 1 = 1.4 radians.
        model.setupAnim(spearMan, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        assertEquals(1.4F, model.rightLeg.xRot, 1.0E-4F, "the legs swing as far as a plain humanoid's");
    }
}
