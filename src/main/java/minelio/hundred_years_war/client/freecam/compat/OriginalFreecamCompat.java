/*
 * Arbitrates one key that is bound both to this mod's RTS camera toggle and to the toggle of an
 * external freecam mod, which is reached only by reflection. A shared key press is captured in
 * static state. If either camera is active, that camera is turned off at once. Otherwise,
 * releasing the key arms an in-world choice: left click enables the external freecam, right click
 * enables RTS, and Escape cancels. A hotbar key pressed while the shared key is still held enters
 * an external tripod instead. Other input handlers query the consume and suppress methods so the
 * captured press does not also fire the RTS toggle or a stray move command.
 */
package minelio.hundred_years_war.client.freecam.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMapping;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.mixins.KeyMappingAccessor;

/**
 * Has only static state and no instances; every public method reads or writes the shared flags
 * below, so the order of input events decides the outcome.
 */
public final class OriginalFreecamCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger(OriginalFreecamCompat.class);
    /**
     * Debug lines are written only when this constant and the logger's debug level are both on.
     */
    private static final boolean DEBUG_LOGGING = false;
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Looked up by name with Class.forName, so the external mod is optional and its absence only
     * makes the reflective paths return false or null.
     */
    private static final String ORIGINAL_FREECAM_CLASS = "net.xolt.freecam.Freecam";
    private static final String ORIGINAL_MOD_BINDINGS_CLASS = "net.xolt.freecam.config.ModBindings";
    /**
     * Translation key that identifies the external toggle mapping when scanning registered
     * mappings.
     */
    private static final String TOGGLE_TRANSLATION_KEY = "key.freecam.toggle";
    /**
     * Translation key that identifies an RTS toggle mapping other than the ModBindings instance.
     */
    private static final String RTS_TOGGLE_TRANSLATION_KEY = "key.hyw.freecamToggle";

    /**
     * Reflective handles into the external freecam class, filled lazily by
     * resolveOriginalFreecamReflection; null means the member was not found.
     */
    @Nullable
    private static Method toggleMethod;
    @Nullable
    private static Method enabledMethod;
    @Nullable
    private static Method getFreecamBindMethod;
    /**
     * Tripod handles filled by resolveOriginalTripodReflection; the slot-based pair is tried
     * before the Integer-based legacy method.
     */
    @Nullable
    private static Method toggleTripodMethod;
    @Nullable
    private static Method legacyToggleTripodMethod;
    @Nullable
    private static Method tripodSlotOfKeyCodeMethod;
    @Nullable
    private static Field freecamBindField;

    /**
     * Key captured on a shared press; non-null means the press is still held and its release has
     * not been seen.
     */
    @Nullable
    private static InputConstants.Key capturedSharedToggleKey;
    /**
     * Armed on capture so that consumeSuppressedRtsToggle swallows one RTS toggle before
     * suppressRtsToggleUntil, which is 500 ms after capture and is reset to 500 ms after release.
     */
    private static boolean suppressNextRtsToggle;
    /**
     * One-shot pass set by triggerRtsMode: the next consumeSuppressedRtsToggle call returns false
     * even while suppression is armed.
     */
    private static boolean allowExplicitRtsToggle;
    private static long suppressRtsToggleUntil;
    /**
     * True once a shared press found neither camera active; the overlay and mouse choice go live
     * only after the key is released.
     */
    private static boolean pendingChoiceScreen;
    /**
     * Marks that RTS, the external toggle or a tripod already acted on the current shared press,
     * which blocks the pending choice.
     */
    private static boolean sharedActionHandled;
    /**
     * Set together with the next flag when a right click on the choice enters RTS; each is read
     * once through its consume method.
     */
    private static boolean skipSyntheticRightReleaseOnNextRtsEnable;
    private static boolean suppressNextMoveCommandOnRtsRightRelease;

    /**
     * Set before the first lookup, so each reflection pass runs at most once even when the lookup
     * fails.
     */
    private static boolean reflectionResolved;
    private static boolean tripodReflectionResolved;

    private OriginalFreecamCompat() {
    }

    /**
     * Returns true when the press is on the key both toggles share and is taken over here; false
     * leaves the press to normal handling. Example: both toggles are on F6 and F6 is pressed while
     * RTS is active, so RTS is turned off immediately. If neither camera is active, nothing
     * toggles and the choice waits for release.
     */
    public static boolean handleSharedTogglePress(InputConstants.Key pressedKey) {
        KeyMapping originalToggle = getOriginalToggleKeyMapping();
        boolean shared = sharesToggleKeyWithOriginal(pressedKey, originalToggle);
        logSharedKeyCheck("press", pressedKey, originalToggle, shared);
        if (!shared) {
            return false;
        }

        // Capture comes first so the suppression window is armed before any toggle; the held state
        // on both mappings is then cleared so neither fires from this same press.
        captureSharedToggle(pressedKey);
        resetAllToggleStates();

        if (Freecam.isEnabled()) {
            debug("HYW camera compat | shared key resolved to RTS | action=disable_rts");
            triggerRtsMode();
            return true;
        }

        if (isOriginalFreecamEnabled()) {
            debug("HYW camera compat | shared key resolved to original freecam | action=disable_original");
            triggerOriginalFreecam();
            return true;
        }

        // The captured key is still non-null here, so isPendingMouseChoice stays false until the
        // release is seen.
        pendingChoiceScreen = true;
        sharedActionHandled = false;
        debug("HYW camera compat | shared key armed choice screen on release");
        return true;
    }

    public static boolean isDebugLoggingEnabled() {
        return DEBUG_LOGGING && LOGGER.isDebugEnabled();
    }

    /**
     * The message uses SLF4J {} placeholders filled from args.
     */
    public static void debug(String message, Object... args) {
        if (isDebugLoggingEnabled()) {
            LOGGER.debug(message, args);
        }
    }

    /**
     * True only while the captured shared key is held, letting other key handlers swallow events
     * for that key.
     */
    public static boolean shouldConsumeCapturedSharedToggle(InputConstants.Key inputKey) {
        return capturedSharedToggleKey != null && capturedSharedToggleKey.equals(inputKey);
    }

    /**
     * Ends the capture only for the same key. If suppression is still pending, the 500 ms window
     * is measured again from release. The choice survives only if it was armed and nothing handled
     * the press; a tripod hotbar press, for example, clears it.
     */
    public static void releaseCapturedSharedToggle(InputConstants.Key inputKey) {
        if (capturedSharedToggleKey != null && capturedSharedToggleKey.equals(inputKey)) {
            if (suppressNextRtsToggle) {
                suppressRtsToggleUntil = System.currentTimeMillis() + 500L;
            }
            boolean keepPendingChoice = pendingChoiceScreen && !sharedActionHandled;
            if (keepPendingChoice) {
                debug("HYW camera compat | shared key release arms in-world mouse choice");
            }
            debug("HYW camera compat | release captured shared key={}", inputKey);
            // Clearing the key is what makes isPendingMouseChoice true when the choice was kept.
            capturedSharedToggleKey = null;
            pendingChoiceScreen = keepPendingChoice;
            sharedActionHandled = false;
        }
    }

    /**
     * Returns whether the mouse event was consumed. While the choice is pending, every button and
     * action is consumed, but only a left or right press resolves it; releases and other buttons
     * are swallowed with no effect.
     */
    public static boolean handlePendingChoiceMousePress(int button, int action) {
        if (!isPendingMouseChoice()) {
            return false;
        }
        if (action != GLFW.GLFW_PRESS) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            debug("HYW camera compat | in-world mouse choice resolved | action=original_freecam");
            triggerOriginalFreecam();
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            debug("HYW camera compat | in-world mouse choice resolved | action=rts_mode");
            triggerRtsModeFromPendingRightMouse();
            return true;
        }
        return true;
    }

    /**
     * Only an Escape press is consumed; any other key returns false and still reaches the game
     * while the choice stays pending.
     */
    public static boolean handlePendingChoiceCancelKey(int key, int action) {
        if (!isPendingMouseChoice()) {
            return false;
        }
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) {
            cancelPendingChoice();
            return true;
        }
        return false;
    }

    /**
     * Drawn only when no screen is open; the choice stays armed under a screen but is not shown.
     */
    public static void renderPendingChoiceOverlay(GuiGraphics guiGraphics) {
        if (!isPendingMouseChoice() || MC.screen != null) {
            return;
        }

        int width = MC.getWindow().getGuiScaledWidth();
        int height = MC.getWindow().getGuiScaledHeight();
        int centerX = width / 2;
        int centerY = height / 2;

        // Translucent dark fill over the whole scaled window, with four lines at fixed offsets
        // from the center. Example: on a 480x270 scaled window, centerY is 135, so the title sits
        // at y=111 and the cancel hint at y=167.
        guiGraphics.fill(0, 0, width, height, 0x90000000);
        guiGraphics.drawCenteredString(MC.font, Component.translatable("ui.hundred_years_war.freecam_choice.title"), centerX, centerY - 24, 0xFFFFFF);
        guiGraphics.drawCenteredString(MC.font, Component.translatable("ui.hundred_years_war.freecam_choice.left_hint"), centerX, centerY - 4, 0xE0E0E0);
        guiGraphics.drawCenteredString(MC.font, Component.translatable("ui.hundred_years_war.freecam_choice.right_hint"), centerX, centerY + 12, 0xE0E0E0);
        guiGraphics.drawCenteredString(MC.font, Component.translatable("ui.hundred_years_war.freecam_choice.cancel_hint"), centerX, centerY + 32, 0xA0A0A0);
    }

    /**
     * Pending means armed, not yet handled, and no key still captured, so it becomes true only
     * after release.
     */
    public static boolean isPendingMouseChoice() {
        return pendingChoiceScreen && !sharedActionHandled && capturedSharedToggleKey == null;
    }

    /**
     * Drops every choice and suppression flag, including both right-click RTS flags; the cached
     * reflection handles are kept.
     */
    public static void cancelPendingChoice() {
        debug("HYW camera compat | cancel in-world mouse choice");
        pendingChoiceScreen = false;
        sharedActionHandled = false;
        capturedSharedToggleKey = null;
        suppressNextRtsToggle = false;
        suppressRtsToggleUntil = 0L;
        skipSyntheticRightReleaseOnNextRtsEnable = false;
        suppressNextMoveCommandOnRtsRightRelease = false;
    }

    /**
     * One-shot read: returns true once after a right click on the choice entered RTS, then resets.
     */
    public static boolean consumeSkipSyntheticRightReleaseOnNextRtsEnable() {
        if (!skipSyntheticRightReleaseOnNextRtsEnable) {
            return false;
        }
        skipSyntheticRightReleaseOnNextRtsEnable = false;
        return true;
    }

    /**
     * One-shot read like the one above; the caller uses it to skip the first move command after a
     * right-click entry into RTS.
     */
    public static boolean consumeSuppressNextMoveCommandOnRtsRightRelease() {
        if (!suppressNextMoveCommandOnRtsRightRelease) {
            return false;
        }
        suppressNextMoveCommandOnRtsRightRelease = false;
        debug("HYW camera compat | suppress first move command after pending-choice right click entered RTS");
        return true;
    }

    /**
     * Called when the external freecam is chosen and when a right-click RTS entry left RTS off, so
     * the flags do not carry into a later RTS session.
     */
    public static void clearRtsRightMouseSelectionState() {
        skipSyntheticRightReleaseOnNextRtsEnable = false;
        suppressNextMoveCommandOnRtsRightRelease = false;
    }

    /**
     * Acts only while the shared key is still held and no camera was active at the press. The
     * hotbar mapping's default key, not its current binding, is forwarded, so a remapped slot
     * still names the same tripod. Returns true even when forwarding fails, so the hotbar press is
     * consumed and the choice stays armed.
     */
    public static boolean handleSharedTripodHotbarPress(InputConstants.Key pressedKey) {
        if (!pendingChoiceScreen || sharedActionHandled || capturedSharedToggleKey == null) {
            return false;
        }

        KeyMapping hotbarKey = getHotbarKeyMapping(pressedKey);
        if (hotbarKey == null) {
            return false;
        }

        int defaultKeyCode = hotbarKey.getDefaultKey().getValue();
        debug("HYW camera compat | shared key + hotbar pressed | pressedKey={} defaultKeyCode={} action=original_tripod", pressedKey, defaultKeyCode);
        if (triggerOriginalTripod(defaultKeyCode)) {
            sharedActionHandled = true;
            pendingChoiceScreen = false;
        } else {
            debug("HYW camera compat | original tripod forward failed | keep choice screen pending");
        }
        return true;
    }

    /**
     * The checks run in a fixed order: an explicit pass from triggerRtsMode wins first, then an
     * expired window clears suppression, and only a toggle inside the window is swallowed.
     * Example: a capture at t=1000 sets the deadline to 1500, so a call at 1400 returns true and a
     * call at 1600 returns false.
     */
    public static boolean consumeSuppressedRtsToggle() {
        if (allowExplicitRtsToggle) {
            allowExplicitRtsToggle = false;
            return false;
        }
        if (!suppressNextRtsToggle) {
            return false;
        }
        if (System.currentTimeMillis() > suppressRtsToggleUntil) {
            suppressNextRtsToggle = false;
            return false;
        }
        suppressNextRtsToggle = false;
        debug("HYW camera compat | suppress stray RTS toggle after shared-key capture");
        return true;
    }

    /**
     * Clears held toggle state before and after the toggle so the shared key cannot toggle again.
     * The explicit pass lets this toggle through, and the handled flag closes any pending choice.
     */
    public static void triggerRtsMode() {
        resetAllToggleStates();
        allowExplicitRtsToggle = true;
        suppressNextRtsToggle = false;
        suppressRtsToggleUntil = 0L;
        pendingChoiceScreen = false;
        sharedActionHandled = true;
        debug("HYW camera compat | trigger RTS mode | originalInstalled={} originalEnabled={} sharedKey={}",
                isOriginalFreecamInstalled(), isOriginalFreecamEnabled(), hasSharedToggleBinding());
        Freecam.toggle();
        resetAllToggleStates();
    }

    /**
     * The flags are set before toggling so they are in place while RTS enables; if the toggle left
     * RTS off, they are cleared again.
     */
    public static void triggerRtsModeFromPendingRightMouse() {
        skipSyntheticRightReleaseOnNextRtsEnable = true;
        suppressNextMoveCommandOnRtsRightRelease = true;
        debug("HYW camera compat | pending-choice right click enters RTS | skipSyntheticRelease=true suppressFirstReleaseMove=true");
        triggerRtsMode();
        if (!Freecam.isEnabled()) {
            clearRtsRightMouseSelectionState();
        }
    }

    /**
     * Marks the press handled even when the external class has no toggle method. In that case only
     * a debug line is written and no key state of the other mod is changed.
     */
    public static void triggerOriginalFreecam() {
        clearRtsRightMouseSelectionState();
        resetAllToggleStates();
        pendingChoiceScreen = false;
        sharedActionHandled = true;
        debug("HYW camera compat | trigger original freecam | originalInstalled={} originalEnabled={} sharedKey={}",
                isOriginalFreecamInstalled(), isOriginalFreecamEnabled(), hasSharedToggleBinding());
        resolveOriginalFreecamReflection();

        // A failed reflective call is swallowed, and control drops to the log line below.
        if (toggleMethod != null) {
            try {
                toggleMethod.invoke(null);
                resetAllToggleStates();
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        KeyMapping mapping = getOriginalToggleKeyMapping();
        debug("HYW camera compat | original toggle reflection unavailable; refusing to mutate external key state | mapping={}",
                mapping == null ? "null" : mapping.getClass().getName());
    }

    public static boolean sharesToggleKeyWithOriginal(InputConstants.Key pressedKey) {
        return sharesToggleKeyWithOriginal(pressedKey, getOriginalToggleKeyMapping());
    }

    /**
     * True when the RTS toggle and the external toggle are bound to the same known key.
     */
    public static boolean hasSharedToggleBinding() {
        return sharesToggleKeyWithOriginal(getToggleKey(ModBindings.KEY_TOGGLE.getKeyMapping()), getOriginalToggleKeyMapping());
    }

    /**
     * Counted as installed if the external toggle mapping is found or its main class loads.
     */
    public static boolean isOriginalFreecamInstalled() {
        return getOriginalToggleKeyMapping() != null || hasOriginalFreecamClass();
    }

    /**
     * Identity is checked first so this mod's own toggle is never treated as external whatever its
     * name; otherwise the match is by translation key.
     */
    public static boolean isOriginalToggleMapping(@Nullable KeyMapping keyMapping) {
        if (keyMapping == null || keyMapping == ModBindings.KEY_TOGGLE.getKeyMapping()) {
            return false;
        }
        return TOGGLE_TRANSLATION_KEY.equals(((KeyMappingAccessor) keyMapping).getName());
    }

    /**
     * Matches by identity or by the RTS translation key, so another instance with that name also
     * counts.
     */
    public static boolean isRtsToggleMapping(@Nullable KeyMapping keyMapping) {
        if (keyMapping == null) {
            return false;
        }
        return keyMapping == ModBindings.KEY_TOGGLE.getKeyMapping()
                || RTS_TOGGLE_TRANSLATION_KEY.equals(((KeyMappingAccessor) keyMapping).getName());
    }

    /**
     * True only for an RTS and external toggle pair in either order; null or any other pairing
     * gives false.
     */
    public static boolean shouldKeepIndependent(@Nullable KeyMapping first, @Nullable KeyMapping second) {
        if (first == null || second == null) {
            return false;
        }
        return (isRtsToggleMapping(first) && isOriginalToggleMapping(second))
                || (isOriginalToggleMapping(first) && isRtsToggleMapping(second));
    }

    /**
     * Any failed lookup or call, or a result that is not a Boolean, reads as disabled.
     */
    public static boolean isOriginalFreecamEnabled() {
        resolveOriginalFreecamReflection();
        if (enabledMethod == null) {
            return false;
        }
        try {
            Object value = enabledMethod.invoke(null);
            return value instanceof Boolean enabled && enabled;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Tries reflection first, then scans all registered mappings by translation key; returns null
     * when neither finds it.
     */
    @Nullable
    private static KeyMapping getOriginalToggleKeyMapping() {
        KeyMapping reflected = getOriginalToggleKeyMappingReflectively();
        if (reflected != null) {
            return reflected;
        }

        for (KeyMapping keyMapping : getRegisteredKeyMappings()) {
            if (isOriginalToggleMapping(keyMapping)) {
                return keyMapping;
            }
        }
        return null;
    }

    /**
     * Both bindings must be bound and equal, and the pressed key must equal them. Example: RTS on
     * F6, external on F6 and F6 pressed gives true; with the external toggle unbound the result is
     * false even though F6 matches RTS.
     */
    private static boolean sharesToggleKeyWithOriginal(@Nullable InputConstants.Key pressedKey, @Nullable KeyMapping originalToggle) {
        if (originalToggle == null || pressedKey == null) {
            return false;
        }

        InputConstants.Key rtsToggleKey = getToggleKey(ModBindings.KEY_TOGGLE.getKeyMapping());
        InputConstants.Key originalToggleKey = getToggleKey(originalToggle);
        if (!isBound(rtsToggleKey) || !isBound(originalToggleKey)) {
            return false;
        }
        return rtsToggleKey.equals(originalToggleKey) && rtsToggleKey.equals(pressedKey);
    }

    /**
     * Merges the options list with KeyMapping's static ALL map, which is read by reflection. The
     * LinkedHashSet drops mappings found in both and keeps the options order first. If the field
     * cannot be read, only the options entries are returned.
     */
    private static Set<KeyMapping> getRegisteredKeyMappings() {
        Set<KeyMapping> mappings = new LinkedHashSet<>();
        if (MC.options != null && MC.options.keyMappings != null) {
            for (KeyMapping keyMapping : MC.options.keyMappings) {
                mappings.add(keyMapping);
            }
        }
        try {
            Field allField = KeyMapping.class.getDeclaredField("ALL");
            allField.setAccessible(true);
            Object value = allField.get(null);
            if (value instanceof Map<?, ?> map) {
                Collection<?> values = map.values();
                for (Object entry : values) {
                    if (entry instanceof KeyMapping keyMapping) {
                        mappings.add(keyMapping);
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return mappings;
    }

    /**
     * Tries three sources in order: the external bindings enum's KEY_TOGGLE.get(), the
     * getFreecamBind method, then the freecamBind field. Each result must also pass
     * isOriginalToggleMapping.
     */
    @Nullable
    private static KeyMapping getOriginalToggleKeyMappingReflectively() {
        try {
            Class<?> bindingsClass = Class.forName(ORIGINAL_MOD_BINDINGS_CLASS);
            Object enumConstant = bindingsClass.getField("KEY_TOGGLE").get(null);
            Method getter = bindingsClass.getMethod("get");
            Object value = getter.invoke(enumConstant);
            if (value instanceof KeyMapping keyMapping && isOriginalToggleMapping(keyMapping)) {
                return keyMapping;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        resolveOriginalFreecamReflection();
        if (getFreecamBindMethod != null) {
            try {
                Object value = getFreecamBindMethod.invoke(null);
                if (value instanceof KeyMapping keyMapping && isOriginalToggleMapping(keyMapping)) {
                    return keyMapping;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (freecamBindField != null) {
            try {
                Object value = freecamBindField.get(null);
                // The field is the last source, so its match or null is returned directly.
                return value instanceof KeyMapping keyMapping && isOriginalToggleMapping(keyMapping) ? keyMapping : null;
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The resolved flag is set before any lookup so a missing class is not retried on each call.
     * Each member is looked up on its own, so one missing member does not null the others.
     */
    private static void resolveOriginalFreecamReflection() {
        if (reflectionResolved) {
            return;
        }
        reflectionResolved = true;

        Class<?> freecamClass;
        try {
            freecamClass = Class.forName(ORIGINAL_FREECAM_CLASS);
        } catch (ReflectiveOperationException ignored) {
            toggleMethod = null;
            enabledMethod = null;
            getFreecamBindMethod = null;
            freecamBindField = null;
            return;
        }

        try {
            toggleMethod = freecamClass.getMethod("toggle");
        } catch (ReflectiveOperationException ignored) {
            toggleMethod = null;
        }
        try {
            enabledMethod = freecamClass.getMethod("isEnabled");
        } catch (ReflectiveOperationException ignored) {
            enabledMethod = null;
        }
        try {
            getFreecamBindMethod = freecamClass.getMethod("getFreecamBind");
        } catch (ReflectiveOperationException ignored) {
            getFreecamBindMethod = null;
        }
        try {
            freecamBindField = freecamClass.getDeclaredField("freecamBind");
            freecamBindField.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
            freecamBindField = null;
        }

        debug("HYW camera compat | freecam reflection resolved | toggle={} enabled={} bindGetter={} bindField={}",
                toggleMethod != null, enabledMethod != null, getFreecamBindMethod != null, freecamBindField != null);
    }

    /**
     * Follows the same one-shot pattern. The slot-based pair is all or nothing: if either lookup
     * fails, both are nulled. getDeclaredMethod can return non-public methods, which is why
     * setAccessible follows it.
     */
    private static void resolveOriginalTripodReflection() {
        if (tripodReflectionResolved) {
            return;
        }
        tripodReflectionResolved = true;

        Class<?> freecamClass;
        try {
            freecamClass = Class.forName(ORIGINAL_FREECAM_CLASS);
        } catch (ReflectiveOperationException ignored) {
            toggleTripodMethod = null;
            tripodSlotOfKeyCodeMethod = null;
            return;
        }

        try {
            Class<?> tripodSlotClass = Class.forName("net.xolt.freecam.tripod.TripodSlot");
            toggleTripodMethod = freecamClass.getDeclaredMethod("toggleTripod", tripodSlotClass);
            toggleTripodMethod.setAccessible(true);
            tripodSlotOfKeyCodeMethod = tripodSlotClass.getMethod("ofKeyCode", int.class);
        } catch (ReflectiveOperationException ignored) {
            toggleTripodMethod = null;
            tripodSlotOfKeyCodeMethod = null;
        }

        try {
            legacyToggleTripodMethod = freecamClass.getDeclaredMethod("toggleTripod", Integer.class);
            legacyToggleTripodMethod.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
            legacyToggleTripodMethod = null;
        }

        debug("HYW camera compat | tripod reflection resolved | modernPrivateToggle={} legacyPrivateToggle={}",
                toggleTripodMethod != null && tripodSlotOfKeyCodeMethod != null,
                legacyToggleTripodMethod != null);
    }

    private static boolean hasOriginalFreecamClass() {
        try {
            Class.forName(ORIGINAL_FREECAM_CLASS);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Builds a debug line describing the pressed key, the RTS key, the external mapping and every
     * related mapping.
     */
    private static void logSharedKeyCheck(String stage, InputConstants.Key pressedKey,
                                          @Nullable KeyMapping originalToggle, boolean shared) {
        InputConstants.Key rtsKey = getToggleKey(ModBindings.KEY_TOGGLE.getKeyMapping());
        String originalInfo = originalToggle == null
                ? "null"
                : ((KeyMappingAccessor) originalToggle).getName()
                + " class=" + originalToggle.getClass().getName()
                + " key=" + getToggleKey(originalToggle);
        debug("HYW camera compat | stage={} pressedKey={} rtsKey={} original={} shared={} candidates={}",
                stage, pressedKey, rtsKey, originalInfo, shared, describeRelevantMappings(pressedKey));
    }

    /**
     * Reads the currently bound key through the accessor mixin, not the default key.
     */
    private static InputConstants.Key getToggleKey(KeyMapping keyMapping) {
        return ((KeyMappingAccessor) keyMapping).getKey();
    }

    /**
     * A key counts as unbound when it is null or has the UNKNOWN key's value.
     */
    private static boolean isBound(InputConstants.Key key) {
        return key != null && key.getValue() != InputConstants.UNKNOWN.getValue();
    }

    /**
     * Opens a 500 ms window from now and clears any earlier choice, so each shared press starts
     * fresh.
     */
    private static void captureSharedToggle(InputConstants.Key pressedKey) {
        capturedSharedToggleKey = pressedKey;
        suppressNextRtsToggle = true;
        suppressRtsToggleUntil = System.currentTimeMillis() + 500L;
        pendingChoiceScreen = false;
        sharedActionHandled = false;
        debug("HYW camera compat | capture shared key={} and suppress next RTS toggle", pressedKey);
    }

    /**
     * Lists mappings on the pressed key plus both toggles found by name, each as name@key#class.
     */
    private static List<String> describeRelevantMappings(@Nullable InputConstants.Key pressedKey) {
        List<String> descriptions = new ArrayList<>();
        for (KeyMapping mapping : getRegisteredKeyMappings()) {
            InputConstants.Key boundKey = getToggleKey(mapping);
            String name = ((KeyMappingAccessor) mapping).getName();
            if (pressedKey != null && pressedKey.equals(boundKey)
                    || TOGGLE_TRANSLATION_KEY.equals(name)
                    || RTS_TOGGLE_TRANSLATION_KEY.equals(name)) {
                descriptions.add(name + "@" + boundKey + "#" + mapping.getClass().getName());
            }
        }
        return descriptions;
    }

    /**
     * Clears held state on both toggles; the external toggle is skipped when it is not found.
     */
    private static void resetAllToggleStates() {
        resetToggleState("rts", ModBindings.KEY_TOGGLE.getKeyMapping());
        resetToggleState("original", getOriginalToggleKeyMapping());
    }

    /**
     * Turns RTS off first, then tries the slot-based tripod method, then the legacy numbered one.
     * Returns true only when one of those calls succeeded.
     */
    private static boolean triggerOriginalTripod(int defaultKeyCode) {
        resetAllToggleStates();
        if (Freecam.isEnabled()) {
            debug("HYW camera compat | disable RTS before entering original tripod");
            triggerRtsMode();
        }

        resolveOriginalTripodReflection();
        if (toggleTripodMethod != null && tripodSlotOfKeyCodeMethod != null) {
            try {
                Object tripodSlot = tripodSlotOfKeyCodeMethod.invoke(null, defaultKeyCode);
                toggleTripodMethod.invoke(null, tripodSlot);
                resetAllToggleStates();
                debug("HYW camera compat | original tripod entered via private toggle | defaultKeyCode={}", defaultKeyCode);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Example: a default key of 3 gives tripod 3; a default key of 0, or any key that is not a
        // digit, gives -1 and skips the legacy path.
        int tripodNumber = toLegacyTripodNumber(defaultKeyCode);
        if (legacyToggleTripodMethod != null && tripodNumber > 0) {
            try {
                legacyToggleTripodMethod.invoke(null, tripodNumber);
                resetAllToggleStates();
                debug("HYW camera compat | original tripod entered via legacy private toggle | tripodNumber={} defaultKeyCode={}",
                        tripodNumber, defaultKeyCode);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        resetAllToggleStates();
        debug("HYW camera compat | original tripod reflection unavailable; refusing to mutate external hotbar state | defaultKeyCode={}",
                defaultKeyCode);
        return false;
    }

    /**
     * Relies on GLFW number-row key codes being consecutive from GLFW_KEY_0; only the results 1 to
     * 9 are accepted.
     */
    private static int toLegacyTripodNumber(int defaultKeyCode) {
        int tripodNumber = defaultKeyCode - GLFW.GLFW_KEY_0;
        return tripodNumber >= 1 && tripodNumber <= 9 ? tripodNumber : -1;
    }

    /**
     * Touches only mappings that HywInputRouter owns: a FreecamKeyMapping uses its own reset, and
     * any other owned mapping is cleared through the router. Unowned mappings are left alone.
     */
    private static void resetToggleState(String label, @Nullable KeyMapping keyMapping) {
        if (keyMapping == null) {
            return;
        }
        InputConstants.Key boundKey = getToggleKey(keyMapping);
        debug("HYW camera compat | reset toggle state | label={} key={} owned={} class={}",
                label, boundKey, HywInputRouter.isOwned(keyMapping), keyMapping.getClass().getName());
        if (HywInputRouter.isOwned(keyMapping)) {
            if (keyMapping instanceof FreecamKeyMapping freecamKeyMapping) {
                freecamKeyMapping.reset();
            } else {
                HywInputRouter.clear(keyMapping);
            }
        }
    }

    /**
     * Compares the pressed key against the current hotbar bindings; the first match wins, and null
     * means no match or no options yet.
     */
    @Nullable
    private static KeyMapping getHotbarKeyMapping(InputConstants.Key pressedKey) {
        if (MC.options == null || MC.options.keyHotbarSlots == null) {
            return null;
        }

        for (KeyMapping hotbarKey : MC.options.keyHotbarSlots) {
            if (pressedKey.equals(getToggleKey(hotbarKey))) {
                return hotbarKey;
            }
        }
        return null;
    }
}
