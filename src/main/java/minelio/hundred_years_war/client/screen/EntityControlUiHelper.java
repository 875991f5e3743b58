/*
 * Draws the dark, boxed chrome of the entity control screens: window frames, title bars, inset
 * panels, separators and text lifted forward in depth. Text wider than its slot scrolls back and
 * forth inside a scissor box. It also renders mouse-following previews of living entities. A
 * cavalry unit riding a horse takes a custom path that temporarily overrides both entities'
 * rotations and then restores them. attachRecruitmentPreviewMount seats such a unit on a
 * client-side horse, which is what later sends renderEntityPreview down that mounted path.
 * CompactButton is a flat button whose drawing and hover test can be confined to a clip rectangle,
 * and it reuses the same scaled and scrolling text helpers.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.IntSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * Holds only static drawing helpers; the private constructor blocks instances.
 */
final class EntityControlUiHelper {
    static final int WINDOW_BORDER_COLOR = 0xFF000000;
    static final int WINDOW_BACKGROUND_COLOR = 0xFFC6C6C6;
    static final int TITLE_BAR_COLOR = 0xFF4A4A4A;
    static final int TITLE_TEXT_COLOR = 0xFFF0F0F0;
    static final int PANEL_BORDER_COLOR = 0xFF000000;
    static final int INSET_BORDER_COLOR = 0xFF000000;
    /**
     * Colors are ARGB ints. Among these constants only this fill has partial alpha (0xCC), so
     * whatever lies behind an inset box shows through faintly.
     */
    static final int INSET_FILL_COLOR = 0xCC141414;
    static final int INSET_HIGHLIGHT_COLOR = 0xFF2E2E2E;
    static final int TEXT_COLOR = 0xFFF0F0F0;
    static final int MUTED_TEXT_COLOR = 0xFFB8B8B8;
    static final int FOLLOW_ON_COLOR = 0xFF6DD97D;
    static final int FOLLOW_OFF_COLOR = 0xFFFF7B7B;
    static final float SMALL_TEXT_SCALE = 0.85F;
    static final float TINY_TEXT_SCALE = 0.75F;
    private static final float PANEL_TEXTURE_TINT = 0.18F;
    private static final float BUTTON_TEXT_SCALE = 0.85F;
    private static final int DEFAULT_ENTITY_PREVIEW_SCALE = 28;
    private static final int ENTITY_PREVIEW_HALF_WIDTH = 48;
    private static final int ENTITY_PREVIEW_HEIGHT = 86;
    /**
     * Depth offset added to every string drawn through drawString, so text sits in front of fills
     * and of entity models, which are drawn at z 50.
     */
    private static final float TEXT_RENDER_Z = 300.0F;

    private EntityControlUiHelper() {
    }

    /**
     * The border lies outside the given bounds: a 2-pixel larger black rectangle is filled first
     * and the background is painted over its middle. For example, x=10 and width=100 give a border
     * spanning 8 to 112.
     */
    static void drawWindowFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, WINDOW_BORDER_COLOR);
        graphics.fill(x, y, x + width, y + height, WINDOW_BACKGROUND_COLOR);
    }

    static void drawTitleBar(GuiGraphics graphics, Font font, Component title, int x, int y, int width) {
        // The bar is inset 2 pixels from the frame edges and runs from y+2 to y+20. The title is
        // centered on the frame's midpoint at y+7.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 20, TITLE_BAR_COLOR);
        drawCenteredString(graphics, font, title, x + width / 2, y + 7, TITLE_TEXT_COLOR);
    }

    /**
     * Fill order matters because each fill paints over the previous one: black border, dark body,
     * then a 1-pixel lighter strip along the inner top edge.
     */
    static void drawTexturedPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL_BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF202020);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFF343434);
    }

    /**
     * Same layering as drawTexturedPanel, but the body is the translucent inset fill.
     */
    static void drawInsetBox(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, INSET_BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, INSET_FILL_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, INSET_HIGHLIGHT_COLOR);
    }

    static void drawSeparator(GuiGraphics graphics, int x, int top, int bottom) {
        graphics.fill(x, top, x + 1, bottom, 0xFF5A5A5A);
    }

    static void drawString(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        drawString(graphics, font, text, x, y, color, false);
    }

    /**
     * The current pose matrix is copied before shifting it by TEXT_RENDER_Z, so the pose stack
     * itself is left unchanged. Text is drawn at full brightness, and the flush emits it
     * immediately instead of leaving it batched behind later draws.
     */
    static void drawString(GuiGraphics graphics, Font font, Component text, int x, int y, int color, boolean dropShadow) {
        Matrix4f matrix = new Matrix4f(graphics.pose().last().pose())
                .translate(0.0F, 0.0F, TEXT_RENDER_Z);
        font.drawInBatch(text, x, y, color, dropShadow, matrix, graphics.bufferSource(),
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        graphics.flush();
    }

    static void drawCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(graphics, font, text, centerX, y, color, false);
    }

    static void drawCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color,
            boolean dropShadow) {
        // The left edge is found by subtracting half the unscaled text width with integer
        // division, so odd widths land half a pixel to the left.
        drawString(graphics, font, text, centerX - font.width(text) / 2, y, color, dropShadow);
    }

    static void drawScaledString(GuiGraphics graphics, Font font, Component text, int x, int y, int color, float scale) {
        // The pose is scaled and the coordinates are divided by the same factor, so the text lands
        // at the requested screen position. For example, x=100 at 0.85 becomes floor(117.6)=117,
        // which draws at about 99.5 on screen. Push and pop keep the scale from leaking to later
        // draws.
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        drawString(graphics, font, text, Mth.floor(x / scale), Mth.floor(y / scale), color);
        graphics.pose().popPose();
    }

    static void drawScaledCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color,
            float scale) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // The centering inside drawCenteredString happens in scaled space, so the unscaled font
        // width is the correct offset there.
        drawCenteredString(graphics, font, text, Mth.floor(centerX / scale), Mth.floor(y / scale), color);
        graphics.pose().popPose();
    }

    static void drawScrollingClippedString(GuiGraphics graphics, Font font, Component text, int x, int y, int maxWidth,
            int color, float scale) {
        // A zero or negative slot draws nothing.
        if (maxWidth <= 0) {
            return;
        }

        // The scaled width is rounded before comparing, so text that fits within half a pixel is
        // drawn normally without scrolling.
        int scaledTextWidth = Math.round(font.width(text) * scale);
        if (scaledTextWidth <= maxWidth) {
            drawScaledString(graphics, font, text, x, y, color, scale);
            return;
        }

        int overflow = scaledTextWidth - maxWidth;
        int scrollOffset = getScrollingTextOffset(overflow);
        // The scissor is given in screen pixels: the slot width by the scaled line height plus 2
        // pixels. The text is shifted left by the current offset, so only the visible window of it
        // shows.
        int textHeight = Math.max(1, Mth.ceil(font.lineHeight * scale));
        graphics.enableScissor(x, y, x + maxWidth, y + textHeight + 2);
        drawScaledString(graphics, font, text, x - scrollOffset, y, color, scale);
        graphics.disableScissor();
    }

    static void drawScrollingClippedCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y,
            int maxWidth, int color, float scale) {
        if (maxWidth <= 0) {
            return;
        }

        int scaledTextWidth = Math.round(font.width(text) * scale);
        if (scaledTextWidth <= maxWidth) {
            drawScaledCenteredString(graphics, font, text, centerX, y, color, scale);
            return;
        }

        // An overflowing label becomes a left-aligned scrolling window centered on centerX. It
        // does not stay centered, because scrolling needs the text to start at the window's left
        // edge.
        drawScrollingClippedString(graphics, font, text, centerX - maxWidth / 2, y, maxWidth, color, scale);
    }

    // Cycle: pause at start, scroll to the end, pause at end, scroll back.
    private static int getScrollingTextOffset(int overflow) {
        if (overflow <= 0) {
            return 0;
        }

        // Example: overflow 30 px at 0.025 px/ms gives 1200 ms of travel, so one cycle lasts 900*2
        // + 1200*2 = 4200 ms. The phase comes from Util.getMillis, so every label with the same
        // overflow scrolls in step.
        long pauseDurationMs = 900L;
        float pixelsPerMs = 0.025F;
        // The minimum of 1 ms keeps the cycle length positive for the modulo.
        long travelDurationMs = Math.max(1L, (long) Math.ceil(overflow / pixelsPerMs));
        long cycleDurationMs = pauseDurationMs * 2L + travelDurationMs * 2L;
        long cycleTime = Util.getMillis() % cycleDurationMs;

        if (cycleTime < pauseDurationMs) {
            return 0;
        }
        cycleTime -= pauseDurationMs;

        if (cycleTime < travelDurationMs) {
            // In the 30 px example, cycleTime 600 ms after the first pause gives 15 px. The clamp
            // keeps rounding near the end from overshooting the overflow.
            return Mth.clamp(Math.round(cycleTime * pixelsPerMs), 0, overflow);
        }
        cycleTime -= travelDurationMs;

        if (cycleTime < pauseDurationMs) {
            return overflow;
        }
        cycleTime -= pauseDurationMs;

        // The return leg mirrors the forward leg, counting down from the full overflow back to 0.
        return Mth.clamp(overflow - Math.round(cycleTime * pixelsPerMs), 0, overflow);
    }

    static void renderEntityPreview(GuiGraphics graphics, LivingEntity entity, int centerX, int bottomY, int mouseX,
            int mouseY) {
        // A cavalry unit sitting on a horse is drawn together with its mount through the custom
        // path. Every other entity uses the vanilla inventory renderer.
        LivingEntity vehicle = getMountedPreviewVehicle(entity);
        if (vehicle != null) {
            renderMountedEntityPreview(graphics, vehicle, entity, centerX, bottomY, mouseX, mouseY);
            return;
        }

        // The vanilla path uses an 80-pixel wide, 70-pixel tall box whose bottom is pushed 6
        // pixels below bottomY, with a 0.0625 vertical offset.
        int scale = calculateEntityPreviewScale(entity);
        final int renderBottomY = bottomY + 6;
        RenderingEntityTracker.runWithPreviewRendering(() -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics, centerX - 40, renderBottomY - 70,
                centerX + 40, renderBottomY, scale, 0.0625F, mouseX, mouseY, entity));
        // The vanilla renderer changes blend and depth state, so the GUI state is reset before the
        // caller draws anything else.
        restoreGuiRenderState(graphics);
    }

    /**
     * Does nothing for non-cavalry entities, for entities already riding something (so repeated
     * calls do not stack mounts) or when no client level exists to create the horse in.
     */
    static void attachRecruitmentPreviewMount(LivingEntity entity, int equipmentLevel) {
        if (!(entity instanceof CavalryUnit) || entity.isPassenger()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // A unit whose registry id path contains "skeleton" gets the skeleton horse; all others
        // get the regular horse.
        EntityType<? extends AbstractHorse> horseType = shouldUseSkeletonHorse(entity)
                ? HywEntityRegistry.HYW_SKELETON_HORSE.get()
                : HywEntityRegistry.HORSE.get();

        AbstractHorse horse = horseType.create(minecraft.level);
        if (horse == null) {
            return;
        }

        // Equipment is applied through HywHorseEntity's preview-specific method when available,
        // otherwise through BaseCombatSupport. Any other horse type keeps its defaults.
        if (horse instanceof HywHorseEntity hywHorse) {
            hywHorse.prepareRecruitmentPreviewEquipment(equipmentLevel);
        } else if (horse instanceof BaseCombatSupport support) {
            support.setEquipment(equipmentLevel);
        }

        // The horse copies the unit's position and facing so the pair turns the same way. Starting
        // the ride is forced. positionRider moves the unit into the saddle at once, which gives
        // the preview the rider-to-horse offset it reads later.
        horse.setPos(entity.getX(), entity.getY(), entity.getZ());
        horse.setYRot(entity.getYRot());
        horse.yRotO = entity.yRotO;
        horse.yBodyRot = entity.yBodyRot;
        horse.yBodyRotO = entity.yBodyRotO;
        entity.startRiding(horse, true);
        horse.positionRider(entity);
    }

    @Nullable
    private static LivingEntity getMountedPreviewVehicle(LivingEntity entity) {
        // Returns the mount only when a CavalryUnit rides an AbstractHorse; otherwise null, and
        // the entity is drawn alone.
        if (entity instanceof CavalryUnit && entity.getVehicle() instanceof AbstractHorse horse) {
            return horse;
        }
        return null;
    }

    private static boolean shouldUseSkeletonHorse(LivingEntity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A type with no registry key is treated as not skeletal.
        return entityId != null && entityId.getPath().contains("skeleton");
    }

    private static void renderMountedEntityPreview(GuiGraphics graphics, LivingEntity vehicle, LivingEntity rider,
            int centerX, int bottomY, int mouseX, int mouseY) {
        int scale = calculateMountedPreviewScale(vehicle, rider);
        PreviewBounds bounds = getPreviewBounds(centerX, bottomY);

        // atan keeps the mouse-derived angles within (-pi/2, pi/2), as the vanilla follow-mouse
        // preview does. For a mouse 40 pixels left of center, atan(1) = 0.785, so
        // applyPreviewRotation turns the head to about 211.4 degrees and the body to about 195.7.
        float yawMouse = (float) Math.atan((centerX - mouseX) / 40.0F);
        float pitchMouse = (float) Math.atan((bottomY - 20 - mouseY) / 40.0F);
        // Rotating by pi about Z turns the model upright in GUI space, where y grows downward. The
        // camera rotation tilts the view by pitch times 20 degrees.
        Quaternionf rotation = new Quaternionf().rotateZ(Mth.PI);
        Quaternionf cameraRotation = new Quaternionf().rotateX(pitchMouse * 20.0F * (Mth.PI / 180.0F));
        rotation.mul(cameraRotation);

        // The rotations are captured before they are overwritten and restored after rendering, so
        // the live entities keep their real orientation.
        RotationState vehicleRotation = RotationState.capture(vehicle);
        RotationState riderRotation = RotationState.capture(rider);
        applyPreviewRotation(vehicle, yawMouse, pitchMouse);
        applyPreviewRotation(rider, yawMouse, pitchMouse);

        // The vehicle is rendered at the origin, so the rider is placed at its offset from the
        // vehicle, which puts it on the saddle.
        double riderX = rider.getX() - vehicle.getX();
        double riderY = rider.getY() - vehicle.getY();
        double riderZ = rider.getZ() - vehicle.getZ();

        RenderingEntityTracker.runWithPreviewRendering(() -> renderEntitiesInInventory(graphics, bounds, centerX,
                bottomY, scale, rotation, cameraRotation, vehicle, rider, riderX, riderY, riderZ));

        vehicleRotation.restore(vehicle);
        riderRotation.restore(rider);
        restoreGuiRenderState(graphics);
    }

    private static PreviewBounds getPreviewBounds(int centerX, int bottomY) {
        return new PreviewBounds(centerX - ENTITY_PREVIEW_HALF_WIDTH, bottomY - ENTITY_PREVIEW_HEIGHT,
                centerX + ENTITY_PREVIEW_HALF_WIDTH, bottomY);
    }

    private static int calculateMountedPreviewScale(LivingEntity vehicle, LivingEntity rider) {
        float scaleFactor = rider instanceof BaseCombatEntity combatEntity
                ? combatEntity.getEntityControlUiScale()
                : 1.0F;
        // The base scale is 21.84 times the unit's UI scale factor, with the factor floored at
        // 0.05. A factor of 1 gives 21, and 0.05 gives floor(1.092)=1. The outer max keeps the
        // scale at least 1.
        int scale = Mth.floor(21.84F * Math.max(0.05F, scaleFactor));
        return Math.max(1, scale);
    }

    private static void applyPreviewRotation(LivingEntity entity, float yawMouse, float pitchMouse) {
        // Body yaw follows the mouse at half the rate of the head yaw. The base of 180 degrees
        // makes the entity face the viewer.
        entity.yBodyRot = 180.0F + yawMouse * 20.0F;
        entity.setYRot(180.0F + yawMouse * 40.0F);
        entity.setXRot(-pitchMouse * 20.0F);
        entity.yHeadRot = entity.getYRot();
        entity.yHeadRotO = entity.getYRot();
    }

    private static void renderEntitiesInInventory(GuiGraphics graphics, PreviewBounds bounds, int x, int y, int scale,
            Quaternionf rotation, @Nullable Quaternionf cameraRotation, LivingEntity vehicle, LivingEntity rider,
            double riderX, double riderY, double riderZ) {
        // Rendering is clipped to the preview box. The negative z scale flips depth so the model
        // faces out of the screen at GUI scale.
        graphics.enableScissor(bounds.x1(), bounds.y1(), bounds.x2(), bounds.y2());
        graphics.pose().pushPose();
        graphics.pose().translate((float) x, (float) y, 50.0D);
        graphics.pose().scale((float) scale, (float) scale, (float) (-scale));
        graphics.pose().mulPose(rotation);
        Lighting.setupForEntityInInventory();
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        if (cameraRotation != null) {
            // Conjugating mutates cameraRotation itself. It was already folded into rotation
            // before this call, so only the dispatcher sees the inverted orientation.
            cameraRotation.conjugate();
            dispatcher.overrideCameraOrientation(cameraRotation);
        }

        // Shadows are switched off for the preview. The flush draws the buffered models before
        // shadows and item lighting are restored for normal world rendering.
        dispatcher.setRenderShadow(false);
        RenderSystem.runAsFancy(() -> {
            dispatcher.render(vehicle, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, graphics.pose(), graphics.bufferSource(),
                    LightTexture.FULL_BRIGHT);
            dispatcher.render(rider, riderX, riderY, riderZ, 0.0F, 1.0F, graphics.pose(), graphics.bufferSource(),
                    LightTexture.FULL_BRIGHT);
        });
        graphics.flush();
        dispatcher.setRenderShadow(true);
        graphics.pose().popPose();
        graphics.disableScissor();
        Lighting.setupFor3DItems();
    }

    /**
     * Resets tint, depth test and blending to what flat GUI drawing expects after a 3D entity
     * render.
     */
    private static void restoreGuiRenderState(GuiGraphics graphics) {
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static int calculateEntityPreviewScale(LivingEntity entity) {
        float scaleFactor = entity instanceof BaseCombatEntity combatEntity
                ? combatEntity.getEntityControlUiScale()
                : 1.0F;
        // Example: a factor of 1 gives 28 and 0.5 gives 14. A factor of 0 still yields
        // floor(28*0.05)=1.
        return Math.max(1, Mth.floor(DEFAULT_ENTITY_PREVIEW_SCALE * Math.max(0.05F, scaleFactor)));
    }

    /**
     * Top-left and bottom-right corners, passed directly to the scissor.
     */
    private record PreviewBounds(int x1, int y1, int x2, int y2) {
    }

    /**
     * Snapshot of every rotation field that applyPreviewRotation overwrites, including the
     * previous-tick values that feed interpolation.
     */
    private record RotationState(float bodyRot, float yRot, float xRot, float headRotO, float headRot, float yRotO,
            float bodyRotO) {
        static RotationState capture(LivingEntity entity) {
            return new RotationState(entity.yBodyRot, entity.getYRot(), entity.getXRot(), entity.yHeadRotO,
                    entity.yHeadRot, entity.yRotO, entity.yBodyRotO);
        }

        void restore(LivingEntity entity) {
            entity.yBodyRot = this.bodyRot;
            entity.setYRot(this.yRot);
            entity.setXRot(this.xRot);
            entity.yHeadRotO = this.headRotO;
            entity.yHeadRot = this.headRot;
            entity.yRotO = this.yRotO;
            entity.yBodyRotO = this.bodyRotO;
        }
    }

    /**
     * Flat button drawn with solid fills instead of the vanilla texture, with an optional icon and
     * a text color that is re-read on every frame.
     */
    static class CompactButton extends Button {
        private final ResourceLocation iconTexture;
        private final int iconSize;
        private final IntSupplier textColorSupplier;
        /**
         * The clip fields only take effect while clipped is true.
         */
        private int clipX;
        private int clipY;
        private int clipWidth;
        private int clipHeight;
        private boolean clipped;

        CompactButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            this(x, y, width, height, message, onPress, () -> TEXT_COLOR);
        }

        CompactButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                IntSupplier textColorSupplier) {
            this(x, y, width, height, message, onPress, null, 0, textColorSupplier);
        }

        CompactButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                ResourceLocation iconTexture, int iconSize) {
            this(x, y, width, height, message, onPress, iconTexture, iconSize, () -> TEXT_COLOR);
        }

        /**
         * A null iconTexture, passed by the text-only constructors, selects the centered-text
         * layout when rendering.
         */
        CompactButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                ResourceLocation iconTexture, int iconSize, IntSupplier textColorSupplier) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
            this.iconTexture = iconTexture;
            this.iconSize = iconSize;
            this.textColorSupplier = textColorSupplier;
        }

        /**
         * Confines both the drawing and the hover test to this rectangle until clearClipRect is
         * called.
         */
        void setClipRect(int x, int y, int width, int height) {
            this.clipX = x;
            this.clipY = y;
            this.clipWidth = width;
            this.clipHeight = height;
            this.clipped = true;
        }

        void clearClipRect() {
            this.clipped = false;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // The clip rectangle is half-open (left and top included, right and bottom excluded).
            // Outside it the button reports no mouse-over, even within its own bounds.
            if (this.clipped
                    && (mouseX < this.clipX || mouseX >= this.clipX + this.clipWidth
                    || mouseY < this.clipY || mouseY >= this.clipY + this.clipHeight)) {
                return false;
            }
            return super.isMouseOver(mouseX, mouseY);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (this.clipped) {
                graphics.enableScissor(this.clipX, this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight);
            }
            this.renderButtonContents(graphics, mouseX, mouseY, partialTick);
            if (this.clipped) {
                graphics.disableScissor();
            }
        }

        private void renderButtonContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int outerColor;
            int innerColor;
            // Disabled buttons are darkest, hovered or focused ones lightest.
            if (!this.active) {
                outerColor = 0xFF202020;
                innerColor = 0xFF383838;
            } else if (this.isHoveredOrFocused()) {
                outerColor = 0xFF606060;
                innerColor = 0xFF808080;
            } else {
                outerColor = 0xFF404040;
                innerColor = 0xFF606060;
            }

            graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, outerColor);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + this.height - 1, innerColor);

            // Disabled buttons ignore the color supplier and use muted text.
            int textColor = this.active ? this.textColorSupplier.getAsInt() : MUTED_TEXT_COLOR;
            // The widget's alpha replaces the text color's alpha byte: 1.0 gives 0xFF, and 0.5
            // gives ceil(127.5)=128, which is 0x80.
            int alpha = Mth.ceil(this.alpha * 255.0F) << 24;
            textColor = (textColor & 0x00FFFFFF) | alpha;

            Minecraft minecraft = Minecraft.getInstance();
            if (this.iconTexture != null) {
                // The icon, a 4-pixel gap and the scaled text are centered together as one block.
                // The icon is centered vertically, and the text sits 4 pixels below the top.
                int scaledTextWidth = Math.round(minecraft.font.width(this.getMessage()) * BUTTON_TEXT_SCALE);
                int contentWidth = this.iconSize + 4 + scaledTextWidth;
                int startX = this.getX() + (this.width - contentWidth) / 2;
                int iconX = startX;
                int iconY = this.getY() + (this.height - this.iconSize) / 2;
                int textY = this.getY() + 4;

                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The whole texture is drawn as an iconSize square.
                graphics.blit(this.iconTexture, iconX, iconY, 0.0F, 0.0F, this.iconSize, this.iconSize,
                        this.iconSize, this.iconSize);
                drawScaledString(graphics, minecraft.font, this.getMessage(), iconX + this.iconSize + 4, textY, textColor,
                        BUTTON_TEXT_SCALE);
            } else {
                // A "..." label on a button 10 pixels tall or less is raised to 2 pixels below the
                // top so it fits.
                int textY = "...".equals(this.getMessage().getString()) && this.height <= 10
                        ? this.getY() + 2
                        : this.getY() + 4;
                int innerX = this.getX() + 4;
                int innerWidth = Math.max(1, this.width - 8);
                int scaledTextWidth = Math.round(minecraft.font.width(this.getMessage()) * BUTTON_TEXT_SCALE);
                // Scrolling is used only when no clip rect is set. With a clip rect, overflowing
                // text is centered and trimmed only by the scissor.
                if (!this.clipped && scaledTextWidth > innerWidth) {
                    drawScrollingClippedString(graphics, minecraft.font, this.getMessage(), innerX, textY, innerWidth,
                            textColor, BUTTON_TEXT_SCALE);
                } else {
                    drawScaledCenteredString(graphics, minecraft.font, this.getMessage(),
                            this.getX() + this.width / 2, textY, textColor, BUTTON_TEXT_SCALE);
                }
            }
        }
    }
}
