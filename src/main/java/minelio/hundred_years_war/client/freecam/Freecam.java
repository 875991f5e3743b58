package minelio.hundred_years_war.client.freecam;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMapping;
import minelio.hundred_years_war.client.freecam.mixins.MouseHandlerAccessor;
import minelio.hundred_years_war.client.freecam.selection.ClientPuppetStateHandler;
import minelio.hundred_years_war.client.freecam.util.FreeCamera;
import minelio.hundred_years_war.client.freecam.util.FreecamPosition;
import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.FreecamExternalCameraCompat;

/**
 * The RTS camera mode. While it is on, a {@link FreeCamera} entity is the camera: it flies over the
 * level, moved by the physical movement keys and by the cursor touching the window edge, while the
 * cursor stays free for RTS clicks. Holding the middle mouse button turns the view instead.
 * Everything here runs on the client thread.
 */
public final class Freecam {
    public static final Minecraft MC = Minecraft.getInstance();

    /**
     * Entity id of the camera entity; negative so it never meets an id the server hands out.
     */
    private static final int FREE_CAMERA_ID = -420;
    /**
     * Cursor distance from the window edge, in screen pixels, that starts edge scrolling.
     */
    private static final double EDGE_MARGIN = 4.0D;
    /**
     * Blocks per tick at a horizontal or vertical speed setting of 1 and a multiplier of 1.
     */
    private static final double BASE_SPEED = 0.5D;
    /**
     * The camera position is sent to the server at least this often while it moves little.
     */
    private static final int POSITION_SYNC_INTERVAL_TICKS = 20;
    /**
     * A move farther than this from the last sent position is sent at once.
     */
    private static final double POSITION_SYNC_DISTANCE = 1.0D;

    private static boolean enabled;
    private static boolean disableNextTick;
    /**
     * Starts true, so the mode can be used until the server refuses it.
     */
    private static boolean serverAllowed = true;
    private static FreeCamera freeCamera;
    private static CameraType rememberedCameraType;

    private static double speedMultiplier = 1.0D;

    /**
     * True while the middle button turns the view; the cursor is grabbed only then.
     */
    private static boolean rotateCamera;
    private static boolean shouldGrabMouse;
    private static double lastMouseX;
    private static double lastMouseY;
    /**
     * Ticks the camera-control (middle) button has been held; 0 when it is not held.
     */
    private static int camRollHoldTicks;

    /**
     * Saved camera positions, by hotbar slot (1 to 9). The tripod the camera was entered at gets
     * the camera's position back when the mode is left.
     */
    private static final Map<Integer, FreecamPosition> TRIPODS = new HashMap<>();
    private static int activeTripod;

    private static Vec3 lastSentPosition;
    private static int ticksSinceSync;

    private Freecam() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static FreeCamera getFreeCamera() {
        return freeCamera;
    }

    /**
     * Tap action of the toggle key: turns the mode on at the player, or off. A stray toggle from the
     * press that the original-freecam compat layer already handled is dropped.
     */
    public static void toggle() {
        if (OriginalFreecamCompat.consumeSuppressedRtsToggle()) {
            return;
        }
        if (enabled) {
            disable();
        } else {
            // Tripod 0 means no tripod, so leaving the mode saves no position.
            activeTripod = 0;
            enable(null);
        }
    }

    /**
     * Hold action of the toggle key: a hotbar key pressed while it is held enters (or leaves) the
     * camera at that tripod. Returns true once a hotbar key was handled, so the release does not
     * also toggle.
     */
    public static boolean activateTripodHandler() {
        int slot = consumeHotbarSlot();
        if (slot <= 0) {
            return false;
        }
        // While the mode is on, any hotbar key leaves it. The position is saved into the tripod
        // the camera was entered at, not into the pressed slot.
        if (enabled) {
            disable();
        } else {
            activeTripod = slot;
            // A slot with no saved position gives null, and enable then starts at the player as a
            // plain toggle does.
            enable(TRIPODS.get(slot));
            notifyTripod("msg.hyw.rts_freecam.tripod.enabled", slot);
        }
        return true;
    }

    /**
     * Hold action of the tripod reset key: a hotbar key pressed while it is held forgets that
     * tripod's saved position.
     */
    public static boolean resetTripodHandler() {
        int slot = consumeHotbarSlot();
        if (slot <= 0) {
            return false;
        }
        TRIPODS.remove(slot);
        if (activeTripod == slot) {
            activeTripod = 0;
        }
        notifyTripod("msg.hyw.rts_freecam.tripod.reset", slot);
        return true;
    }

    /**
     * The tripod number (1 to 9) of the first hotbar key with a pending click, or 0.
     */
    private static int consumeHotbarSlot() {
        KeyMapping[] hotbar = MC.options.keyHotbarSlots;
        // Only the first key with a pending click is consumed; clicks on later keys stay queued.
        // Index 0 maps to tripod 1.
        for (int i = 0; i < hotbar.length; i++) {
            if (hotbar[i].consumeClick()) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void enable(FreecamPosition startPosition) {
        // Returns before enabled is set, so without a player or level nothing changes.
        if (MC.player == null || MC.level == null) {
            return;
        }
        if (!serverAllowed) {
            MC.player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.restrictedByServer"), true);
            return;
        }

        freeCamera = new FreeCamera(FREE_CAMERA_ID);
        if (startPosition != null) {
            freeCamera.applyPosition(startPosition);
        } else {
            freeCamera.copyPosition(MC.player);
            // The perspective is applied only when starting at the player; a tripod start keeps
            // the saved view.
            freeCamera.applyPerspective(HywFreecamConfig.Perspective.THIRD_PERSON,
                    HywFreecamConfig.INSTANCE.collision.alwaysCheck || !HywFreecamConfig.INSTANCE.collision.ignoreAll);
        }
        // Clamped before spawning, so the camera never appears outside the allowed range.
        constrainFreeCameraPosition(freeCamera);
        freeCamera.spawn();
        MC.setCameraEntity(freeCamera);

        // Saved before first person is forced, so disable can restore the player's own choice.
        rememberedCameraType = MC.options.getCameraType();
        if (!rememberedCameraType.isFirstPerson()) {
            MC.options.setCameraType(CameraType.FIRST_PERSON);
        }

        enabled = true;
        disableNextTick = false;
        rotateCamera = false;
        shouldGrabMouse = false;
        camRollHoldTicks = 0;
        FreecamExternalCameraCompat.onFreecamEnable();
        // The cursor is freed for RTS clicks, and a right button held across the switch is let go,
        // unless the right click that chose RTS asked to skip that release.
        MC.mouseHandler.releaseMouse();
        if (!OriginalFreecamCompat.consumeSkipSyntheticRightReleaseOnNextRtsEnable()
                && MC.mouseHandler instanceof MouseHandlerAccessor accessor) {
            accessor.callOnPress(MC.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
        }

        // The server learns of the mode before the first position arrives; the forced sync sends
        // that position even if it barely moved.
        ClientPacketHandler.sendFreecamTogglePacket(true);
        syncPosition(true);

        // Tripod entries get their own message from the caller, so the general one is skipped for
        // them.
        if (HywFreecamConfig.INSTANCE.notification.notifyFreecam && activeTripod == 0) {
            MC.player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.enabled"), true);
        }
    }

    private static void disable() {
        if (!enabled) {
            return;
        }
        // Saved while the player's puppet is still there; restored when the mode comes back.
        ClientPuppetStateHandler.savePuppetSelectionState();
        enabled = false;
        disableNextTick = false;
        rotateCamera = false;
        shouldGrabMouse = false;
        camRollHoldTicks = 0;

        if (freeCamera != null) {
            // The position is saved before despawn, while the camera still has it.
            if (activeTripod > 0) {
                TRIPODS.put(activeTripod, new FreecamPosition(freeCamera));
            }
            freeCamera.despawn();
        }
        freeCamera = null;
        // Cleared so the next enable starts sync afresh.
        lastSentPosition = null;

        if (MC.player != null) {
            MC.setCameraEntity(MC.player);
        }
        if (rememberedCameraType != null) {
            MC.options.setCameraType(rememberedCameraType);
            rememberedCameraType = null;
        }
        // With a screen open the cursor stays free for that screen.
        if (MC.screen == null) {
            MC.mouseHandler.grabMouse();
        }

        ClientPacketHandler.sendFreecamTogglePacket(false);
        FreecamExternalCameraCompat.onFreecamDisable();

        if (MC.player != null) {
            if (activeTripod > 0) {
                notifyTripod("msg.hyw.rts_freecam.tripod.disabled", activeTripod);
            } else if (HywFreecamConfig.INSTANCE.notification.notifyFreecam) {
                MC.player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.disabled"), true);
            }
        }
        // Reset last because the tripod message above still needs the slot.
        activeTripod = 0;
    }

    private static void notifyTripod(String key, int slot) {
        if (MC.player != null && HywFreecamConfig.INSTANCE.notification.notifyTripod) {
            MC.player.displayClientMessage(Component.translatable(key, slot), true);
        }
    }

    /**
     * Leaves the mode at the start of the next client tick, not inside the caller (used from the
     * health update when the player takes damage).
     */
    public static void disableNextTick() {
        // Ignored while off, so a flag can't linger and end a later session.
        if (enabled) {
            disableNextTick = true;
        }
    }

    /**
     * The server's word on whether this player may use the mode; a refusal ends it at once.
     */
    public static void applyServerPermission(boolean allowed) {
        serverAllowed = allowed;
        if (!allowed && enabled) {
            disable();
        }
    }

    /**
     * Start of each client tick: deferred disabling, the freecam key mappings, and the
     * camera-control button's hold counter.
     */
    public static void preTick(Minecraft mc) {
        if (disableNextTick) {
            disable();
        }
        // Losing the player, level or camera entity, as when leaving a world, ends the mode.
        if (enabled && (mc.player == null || mc.level == null || freeCamera == null)) {
            disable();
        }
        ModBindings.forEach(FreecamKeyMapping::tick);
        // Counts only after startCameraControl set it to 1; at 0 it stays 0.
        if (camRollHoldTicks > 0) {
            camRollHoldTicks++;
        }
    }

    /**
     * End of each client tick: keeps the camera inside the allowed range and tells the server where
     * it is.
     */
    public static void postTick(Minecraft mc) {
        if (!enabled || freeCamera == null) {
            return;
        }
        FreecamExternalCameraCompat.keepDisabledDuringFreecam();
        // Clamped before syncing, so the server is only sent positions inside the range.
        constrainFreeCameraPosition(freeCamera);
        syncPosition(false);
    }

    private static void syncPosition(boolean force) {
        if (freeCamera == null) {
            return;
        }
        Vec3 position = freeCamera.position();
        // Counted on every call and reset only when a packet goes out, so a still camera is resent
        // every 20 ticks.
        ticksSinceSync++;
        if (force || lastSentPosition == null || ticksSinceSync >= POSITION_SYNC_INTERVAL_TICKS
                || position.distanceToSqr(lastSentPosition) > POSITION_SYNC_DISTANCE * POSITION_SYNC_DISTANCE) {
            ClientPacketHandler.sendFreecamPositionPacket(position);
            lastSentPosition = position;
            ticksSinceSync = 0;
        }
    }

    /**
     * Movement for the DEFAULT flight mode, where vanilla flight adds nothing: the physical
     * movement keys and the cursor at the window edge move the camera in the plane of its yaw,
     * jump and sneak move it up and down; both scaled by the speed settings and the scroll
     * multiplier.
     */
    public static void doEdgeMotion() {
        if (freeCamera == null) {
            return;
        }
        Input input = freeCamera.input;
        float forward = input.forwardImpulse;
        float strafe = input.leftImpulse;

        // Edge scrolling only with a free cursor and no screen open.
        if (!rotateCamera && MC.screen == null && !MC.mouseHandler.isMouseGrabbed()) {
            double mouseX = MC.mouseHandler.xpos();
            double mouseY = MC.mouseHandler.ypos();
            int screenWidth = MC.getWindow().getScreenWidth();
            int screenHeight = MC.getWindow().getScreenHeight();
            if (screenWidth > 0 && screenHeight > 0) {
                // Within 4 pixels of an edge: on a 1920-pixel-wide window the left zone is x ≤ 4
                // and the right zone is x ≥ 1915.
                if (mouseX <= EDGE_MARGIN) {
                    strafe += 1.0F;
                } else if (mouseX >= screenWidth - 1 - EDGE_MARGIN) {
                    strafe -= 1.0F;
                }
                if (mouseY <= EDGE_MARGIN) {
                    forward += 1.0F;
                } else if (mouseY >= screenHeight - 1 - EDGE_MARGIN) {
                    forward -= 1.0F;
                }
            }
        }
        // A key and the edge pushing the same way would add up to 2. Clamping keeps that at full
        // speed; opposite pushes cancel out.
        forward = Math.max(-1.0F, Math.min(1.0F, forward));
        strafe = Math.max(-1.0F, Math.min(1.0F, strafe));

        // Example: speed setting 1 and multiplier 2 give 1.0 block per tick.
        double horizontal = HywFreecamConfig.INSTANCE.movement.horizontalSpeed * speedMultiplier * BASE_SPEED;
        double vertical = HywFreecamConfig.INSTANCE.movement.verticalSpeed * speedMultiplier * BASE_SPEED;
        double yaw = Math.toRadians(freeCamera.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Rotates by the yaw. At yaw 0, forward is +z and left strafe is +x; at yaw 90, forward is
        // −x.
        double dx = (strafe * cos - forward * sin) * horizontal;
        double dz = (forward * cos + strafe * sin) * horizontal;
        double dy = 0.0D;
        // Jump and sneak held together cancel out.
        if (input.jumping) {
            dy += vertical;
        }
        if (input.shiftKeyDown) {
            dy -= vertical;
        }
        // Replaces the whole motion, so nothing carries over from the last tick.
        freeCamera.setDeltaMovement(dx, dy, dz);
    }

    /**
     * Shortens the movement planned for this tick so that it ends inside the allowed range.
     */
    public static void limitPlannedFreeCameraMovement(FreeCamera camera) {
        if (camera == null || !FreecamRangeLimiter.hasSurvivalRangeLimit(MC.player)) {
            return;
        }
        Vec3 position = camera.position();
        Vec3 planned = position.add(camera.getDeltaMovement());
        Vec3 allowed = FreecamRangeLimiter.clampToAllowedRange(MC.player, planned);
        // Motion is changed only when the clamp moved the planned end point.
        if (!allowed.equals(planned)) {
            camera.setDeltaMovement(allowed.subtract(position));
        }
    }

    /**
     * Puts the camera back inside the allowed range and stops the motion that carried it out.
     */
    public static void constrainFreeCameraPosition(FreeCamera camera) {
        if (camera == null || !FreecamRangeLimiter.hasSurvivalRangeLimit(MC.player)) {
            return;
        }
        Vec3 position = camera.position();
        Vec3 allowed = FreecamRangeLimiter.clampToAllowedRange(MC.player, position);
        if (!allowed.equals(position)) {
            camera.setPos(allowed.x, allowed.y, allowed.z);
            Vec3 motion = camera.getDeltaMovement();
            // Only the clamped axes lose their motion, so the camera can still slide along the
            // range edge.
            camera.setDeltaMovement(allowed.x != position.x ? 0.0D : motion.x,
                    allowed.y != position.y ? 0.0D : motion.y,
                    allowed.z != position.z ? 0.0D : motion.z);
        }
    }

    public static double getSpeedMultiplier() {
        return speedMultiplier;
    }

    public static void setSpeedMultiplier(double multiplier) {
        // Stored as given; doEdgeMotion multiplies both speeds by it.
        speedMultiplier = multiplier;
    }

    public static boolean isRotateCamera() {
        return rotateCamera;
    }

    public static boolean getShouldGrabMouse() {
        return shouldGrabMouse;
    }

    public static double getLastMouseX() {
        return lastMouseX;
    }

    public static double getLastMouseY() {
        return lastMouseY;
    }

    public static int getCamRollButtonHoldTicks() {
        return camRollHoldTicks;
    }

    public static void setCamRollHoldTicks(int ticks) {
        camRollHoldTicks = ticks;
    }

    /**
     * Camera-control button pressed: the view turns with the mouse until the button is released.
     * The cursor position is kept so it can be put back afterwards.
     */
    public static void startCameraControl() {
        if (!enabled) {
            return;
        }
        // Each press restarts the hold count at 1, and preTick advances it.
        camRollHoldTicks = 1;
        // A repeated press while turning keeps the cursor position saved by the first press.
        if (!rotateCamera) {
            lastMouseX = MC.mouseHandler.xpos();
            lastMouseY = MC.mouseHandler.ypos();
            rotateCamera = true;
            shouldGrabMouse = true;
            MC.mouseHandler.grabMouse();
        }
    }

    /**
     * Ends view turning; the caller releases the cursor and puts it back.
     */
    public static void deactivateRotateHandler() {
        // The cursor itself is not touched here.
        rotateCamera = false;
        shouldGrabMouse = false;
    }
}
