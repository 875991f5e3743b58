/*
 * Adds freecam drawing to the HUD render pass and hides parts of the vanilla HUD. At the head of
 * render, an active selection drag gets the current mouse position. At the return, while freecam
 * is on, it draws the selection box, the selection HUD and the action list, and it calls the
 * formation-mode and button overlays on every frame. Hotbar rendering is cancelled at its start
 * whenever freecam is enabled, and the crosshair is cancelled only while the command wheel is
 * closed.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.ui.ActionDisplayHandler;
import minelio.hundred_years_war.freecam.ui.FormationModeOverlay;
import minelio.hundred_years_war.freecam.ui.MouseControlInfoHandler;
import minelio.hundred_years_war.freecam.ui.SelectionHUD;
import minelio.hundred_years_war.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.item.CommandStaffInfoHandler;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class GuiMixin {
    @Inject(method = "render", at = @At("RETURN"))
    private void renderSelectionBox(class_332 guiGraphics,float tickDelta, CallbackInfo ci) {
        if (Freecam.isEnabled()) {
            // The box is drawn only during a drag, while the HUD and action list below are drawn
            // on every freecam frame.
            if (SelectionHandler.getInstance().isSelecting()) {
                SelectionHandler.getInstance().renderSelectionBox();
            }
            SelectionHUD.render(guiGraphics);
            ActionDisplayHandler.getInstance().renderActionList(guiGraphics);
        }
    }
    @Inject(method = "render", at = @At("RETURN"))
    private void renderFreecamUI(class_332 guiGraphics, float tickDelta, CallbackInfo ci) {
        FormationModeOverlay.render(guiGraphics);
        UIButtonOverlay.render(guiGraphics);

        // Exactly one of the two info panels is drawn each frame: mouse control help in freecam,
        // command staff info otherwise.
        if (Freecam.isEnabled()) {
            MouseControlInfoHandler.getInstance().renderMouseControlInfo(guiGraphics);
        } else {
            CommandStaffInfoHandler.getInstance().renderCommandStaffInfo(guiGraphics);
        }
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void updateSelection(class_332 guiGraphics, float tickDelta, CallbackInfo ci) {
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // This runs at HEAD whether or not freecam is on, so the selection rectangle holds this
        // frame's mouse position before the RETURN hooks draw it.
        if (selectionHandler.isSelecting()) {
            double mouseX = Freecam.MC.field_1729.method_1603();
            double mouseY = Freecam.MC.field_1729.method_1604();
            selectionHandler.updateSelection(mouseX, mouseY);
        }
    }

    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void onRenderCrosshair(class_332 guiGraphics, CallbackInfo ci) {
        if (Freecam.isEnabled() && !CommandWheelHandler.getInstance().isWheelOpen()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderHotbar", at = @At("HEAD"), cancellable = true)
    private void onRenderHotbar(float tickDelta, class_332 guiGraphics, CallbackInfo ci) {
        if (Freecam.isEnabled()) {
            ci.cancel();
        }
    }
}
