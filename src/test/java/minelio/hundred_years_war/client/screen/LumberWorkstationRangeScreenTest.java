package minelio.hundred_years_war.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;

/** The lumber workstation range screen leaves the render state as it found it. */
class LumberWorkstationRangeScreenTest {
    @AfterEach
    void closeScreen() {
        // The Minecraft instance is shared by every test, so the screen set here is closed again
        // and does not carry into the next test.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void renderRestoresTheShaderColour() {
        ModRegistration.ensure();
        Minecraft minecraft = Minecraft.getInstance();
        LumberWorkstationRangeScreen screen = new LumberWorkstationRangeScreen(new LumberWorkstationBlockEntity(BlockPos.ZERO,
                ModBlocks.LUMBER_WORKSTATION.get().defaultBlockState()));
        minecraft.setScreen(screen);
        screen.render(new GuiGraphics(minecraft, null), 0, 0, 0.0F);
        // Index 3 of the shader colour is alpha. Any value below 1 left by the screen would make
        // every later draw translucent.
        assertEquals(1.0F, RenderSystem.getShaderColor()[3], "later rendering is not left translucent");
    }
}
