package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.screen.CraftingWorkstationInventoryScreen;
import minelio.hundred_years_war.client.screen.CraftingWorkstationScreen;

/**
 * Mixin to detect CraftingUI switches (Player <-> Workstation) and handle mouse/cursor state.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftClientScreenMixin {

    @Shadow
    public Screen screen;

    @Shadow
    public MouseHandler mouseHandler;

    @Unique
    private boolean isSwitchingCraftingUI = false;

    @Unique
    private Screen previousScreen = null;

    @Unique
    private double savedMouseX;

    @Unique
    private double savedMouseY;

    @Unique
    private boolean hasSavedMousePosition = false;

    /**
     * Detect when switching between CraftingWorkstationScreen and CraftingWorkstationInventoryScreen.
     * This is needed because Minecraft normally releases the mouse when screen changes.
     */
    @Inject(method = "setScreen", at = @At("HEAD"))
    private void checkCraftingUISwitch(Screen newScreen, CallbackInfo ci) {
        // Captured before vanilla replaces the current screen, for the case checks below.
        this.previousScreen = this.screen;

        // Case 1: leaving a crafting UI for another crafting UI (or for no screen)
        boolean leavingWorkstation = (this.screen instanceof CraftingWorkstationScreen) || 
                                      (this.screen instanceof CraftingWorkstationInventoryScreen);
        // Closing to no screen also counts, so the cursor state is kept during the brief null step
        // of a switch.
        boolean goingToPlayer = (newScreen instanceof CraftingWorkstationScreen) || 
                                (newScreen instanceof CraftingWorkstationInventoryScreen) ||
                                newScreen == null;

        // The position is saved only on the first hop of a switch; later hops keep the original.
        if (leavingWorkstation && goingToPlayer) {
            this.isSwitchingCraftingUI = true;
            this.saveMousePosition();
        }
        // Case 2: opening a screen from no screen while a switch is in progress
        else if (newScreen != null && this.previousScreen == null && this.isSwitchingCraftingUI) {
            // Keep the flag as true
            this.isSwitchingCraftingUI = true;
        }
        // Reset flag for other transitions
        else {
            // Any other transition drops both the switch and the saved position.
            this.isSwitchingCraftingUI = false;
            this.hasSavedMousePosition = false;
        }
    }

    /**
     * Save current mouse position to restore after UI switch
     */
    @Unique
    private void saveMousePosition() {
        // Guards against a second save overwriting the position taken at the start of the switch.
        if (!this.hasSavedMousePosition) {
            this.savedMouseX = this.mouseHandler.xpos();
            this.savedMouseY = this.mouseHandler.ypos();
            this.hasSavedMousePosition = true;
        }
    }

    /**
     * Prevent mouseHandler.releaseMouse() call when switching between Workstation and Player UI.
     */
    @Redirect(
            method = "setScreen",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;releaseMouse()V")
    )
    private void preventMouseRelease(MouseHandler instance) {
        // Releasing would recentre the cursor; skipping it keeps the pointer where the player left
        // it.
        if (!this.isSwitchingCraftingUI) {
            // Call original method only if not switching UIs
            instance.releaseMouse();
        }
        // If switching UIs, do nothing (keep mouse as is)
    }

    /**
     * Prevent mouseHandler.grabMouse() call when switching between Workstation and Player UI.
     */
    @Redirect(
            method = "setScreen",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;grabMouse()V")
    )
    private void preventMouseGrab(MouseHandler instance) {
        if (!this.isSwitchingCraftingUI) {
            // Call original method only if not switching UIs
            instance.grabMouse();
        }
        // If switching UIs, do nothing (keep mouse as is)
    }

    /**
     * Reset state after screen change
     */
    @Inject(method = "setScreen", at = @At("TAIL"))
    private void resetSwitchState(Screen newScreen, CallbackInfo ci) {
        // Restore mouse position if switching between crafting UIs
        if (this.isSwitchingCraftingUI && 
            (newScreen instanceof CraftingWorkstationScreen || 
             newScreen instanceof CraftingWorkstationInventoryScreen)) {
            
            // Restore mouse cursor position
            if (this.hasSavedMousePosition) {
                // Raw GLFW call on the window handle to put the cursor back where it was saved.
                GLFW.glfwSetCursorPos(
                    ((Minecraft)(Object)this).getWindow().getWindow(),
                    this.savedMouseX,
                    this.savedMouseY
                );
                this.hasSavedMousePosition = false;
            }
            
            // The flag is cleared once a crafting screen is reached; closing to no screen
            // leaves it set for the next open until the next task runs.
            this.isSwitchingCraftingUI = false;
        }
        else if (this.isSwitchingCraftingUI && newScreen == null) {
            // If no screen follows the null step, the UI was really closed: grab the mouse.
            ((Minecraft)(Object)this).tell(() -> {
                if (this.screen == null && this.isSwitchingCraftingUI) {
                    this.isSwitchingCraftingUI = false;
                    this.hasSavedMousePosition = false;
                    this.mouseHandler.grabMouse();
                }
            });
        }
    }
}
