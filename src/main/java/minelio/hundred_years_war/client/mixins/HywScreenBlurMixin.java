/*
 * Stops screens whose class name starts with minelio.hundred_years_war.client. from drawing their
 * background twice in one frame. A head injection on renderBackground notes when the screen called
 * it itself. A redirect on the call inside Screen.render skips the default background in that
 * case, and for two overlay screens always. A tail injection on render clears both flags. Other
 * screens keep vanilla behaviour.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class HywScreenBlurMixin {

    @Unique
    private boolean hyw$manualBackgroundRendered;

    /**
     * True only while the redirect itself is calling renderBackground, so that call is not
     * mistaken for a manual one.
     */
    @Unique
    private boolean hyw$insideSuperRenderBackground;

    /**
     * 记录 HYW 界面是否已经自己调用过 renderBackground。
     */
    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("HEAD"))
    private void hyw$trackManualBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!hyw$isHywScreen()) {
            return;
        }

        // A manual call made earlier in the same frame marks the background as already drawn,
        // which suppresses the default call later in render.
        if (!hyw$insideSuperRenderBackground) {
            hyw$manualBackgroundRendered = true;
        }
    }

    /**
     * 如果 HYW 界面已经手动调用过 renderBackground，
     * 就跳过 render 中默认的 renderBackground。
     * <p>
     * 覆盖层界面（CommandWheelUI、EntitySkinOptionsScreen）总是跳过默认背景。
     */
    @Redirect(
            method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"
            )
    )
    private void hyw$skipDuplicateSuperBackground(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!hyw$isHywScreen()) {
            // Screens outside the HYW package keep the original call unchanged.
            screen.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        // Overlay screens never get the default background, even if they did not draw one
        // themselves.
        if (hyw$isOverlayScreen() || hyw$manualBackgroundRendered) {
            return;
        }

        hyw$insideSuperRenderBackground = true;
        // The finally block clears the guard even if renderBackground throws, so later manual
        // calls are still recorded.
        try {
            screen.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        } finally {
            hyw$insideSuperRenderBackground = false;
        }
    }

    /**
     * 每帧渲染结束后重置状态。
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("TAIL"))
    private void hyw$resetBackgroundTracking(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        hyw$manualBackgroundRendered = false;
        hyw$insideSuperRenderBackground = false;
    }

    @Unique
    private boolean hyw$isHywScreen() {
        // The runtime class is tested, so any subclass in this package or its subpackages counts
        // as an HYW screen.
        return getClass().getName().startsWith("minelio.hundred_years_war.client.");
    }

    @Unique
    private boolean hyw$isCommandWheelScreen() {
        // An exact name match, so subclasses of these screens are not treated as overlays.
        return getClass().getName().equals(
                "minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelUI"
        );
    }

    @Unique
    private boolean hyw$isSkinOptionsScreen() {
        return getClass().getName().equals(
                "minelio.hundred_years_war.client.screen.EntitySkinOptionsScreen"
        );
    }

    @Unique
    private boolean hyw$isOverlayScreen() {
        return hyw$isCommandWheelScreen() || hyw$isSkinOptionsScreen();
    }
}
