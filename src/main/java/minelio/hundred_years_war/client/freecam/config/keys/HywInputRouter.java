/*
 * Keeps two parallel views of keyboard and mouse input. One is per-mapping state for registered
 * mappings: a down flag, queued clicks, and the verdict on the latest routed event. The other is
 * raw physical state: keys held and presses counted per key. Input hooks feed each event to
 * trackPhysicalEvent and routeOwnedEvent, and callers then query isDown, consumeClick,
 * isActiveEvent, consumePhysicalClick or isPhysicalDown. Whether a routed press counts depends on
 * the modifiers a mapping requires, which are detected reflectively once and cached until clear or
 * mappingsChanged drops them.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.mixins.KeyMappingAccessor;

public final class HywInputRouter {
    /**
     * Keyed by instance identity, so mappings that compare equal still get separate state; entries
     * are only added here, by register, and no method removes them.
     */
    private static final Map<KeyMapping, BindingState> OWNED_BINDINGS = new IdentityHashMap<>();
    /**
     * Physical keys currently held, fed only by trackPhysicalEvent and independent of which
     * mapping, if any, uses them.
     */
    private static final Set<InputConstants.Key> PHYSICAL_KEYS_DOWN = new HashSet<>();
    /**
     * Presses per physical key not yet consumed; a key with no pending presses has no entry rather
     * than a zero.
     */
    private static final Map<InputConstants.Key, Integer> PHYSICAL_CLICKS = new HashMap<>();
    /**
     * Required-modifier mask per mapping, filled lazily by detectRequiredModifiers; weak keys let
     * a collected mapping drop out, and the synchronized wrapper guards concurrent access.
     */
    private static final Map<KeyMapping, Integer> MODIFIER_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Bit values match GLFW's modifier flags (shift 1, control 2, alt 4), so event modifier masks
     * can be tested against them directly.
     */
    private static final int MOD_SHIFT = 1;
    private static final int MOD_CTRL = 2;
    private static final int MOD_ALT = 4;

    private HywInputRouter() {
    }

    /**
     * Registering the same instance again keeps its existing state.
     */
    public static void register(KeyMapping mapping) {
        OWNED_BINDINGS.computeIfAbsent(mapping, ignored -> new BindingState());
    }

    public static boolean isOwned(KeyMapping mapping) {
        return mapping != null && OWNED_BINDINGS.containsKey(mapping);
    }

    /**
     * A release removes the key, while press and repeat both mark it held; only a press adds a
     * click, so holding a key down counts as one click however long it repeats.
     */
    public static void trackPhysicalEvent(InputConstants.Key key, int action) {
        if (key == null) {
            return;
        }
        if (action == GLFW.GLFW_RELEASE) {
            PHYSICAL_KEYS_DOWN.remove(key);
            return;
        }
        PHYSICAL_KEYS_DOWN.add(key);
        if (action == GLFW.GLFW_PRESS) {
            PHYSICAL_CLICKS.merge(key, 1, Integer::sum);
        }
    }

    /**
     * Updates every registered mapping bound to this key, so one key can drive several mappings. A
     * press or repeat activates a mapping only when acceptPress is true and the event carries
     * every modifier it requires; extra modifiers are allowed. Example: required control plus
     * shift (3) with event modifiers 1 fails, while required 0 with event modifiers 2 passes. A
     * rejected press leaves the down flag unchanged.
     */
    public static void routeOwnedEvent(InputConstants.Key key, int action, int modifiers, boolean acceptPress) {
        if (key == null) {
            return;
        }

        for (Map.Entry<KeyMapping, BindingState> entry : OWNED_BINDINGS.entrySet()) {
            KeyMapping mapping = entry.getKey();
            BindingState state = entry.getValue();
            if (!matches(mapping, key)) {
                continue;
            }
            state.lastEventAction = action;
            if (action == GLFW.GLFW_RELEASE) {
                // A release counts as active only if the mapping was down, so releasing a key
                // whose press was rejected is not reported as this mapping's release.
                state.lastEventActive = state.down;
                state.down = false;
            } else if (acceptPress && modifiersSatisfied(mapping, modifiers)) {
                state.lastEventActive = true;
                state.down = true;
                if (action == GLFW.GLFW_PRESS) {
                    state.clicks++;
                }
            } else {
                state.lastEventActive = false;
            }
        }
    }

    /**
     * Reads the verdict stored by routeOwnedEvent, so it must run after that call for the same
     * event; the action must also match, so a press verdict is not mistaken for a release.
     */
    public static boolean isActiveEvent(KeyMapping mapping, InputConstants.Key inputKey, int action) {
        BindingState state = OWNED_BINDINGS.get(mapping);
        return state != null
                && matches(mapping, inputKey)
                && state.lastEventAction == action
                && state.lastEventActive;
    }

    /**
     * Takes one queued click per call; a mapping that got three accepted presses returns true
     * three times, then false.
     */
    public static boolean consumeClick(KeyMapping mapping) {
        BindingState state = OWNED_BINDINGS.get(mapping);
        if (state == null || state.clicks <= 0) {
            return false;
        }
        state.clicks--;
        return true;
    }

    public static boolean isDown(KeyMapping mapping) {
        BindingState state = OWNED_BINDINGS.get(mapping);
        return state != null && state.down;
    }

    /**
     * Also drops the cached modifier mask, so the next check detects the mapping's modifiers
     * again.
     */
    public static void clear(KeyMapping mapping) {
        BindingState state = OWNED_BINDINGS.get(mapping);
        if (state != null) {
            state.clear();
        }
        MODIFIER_CACHE.remove(mapping);
    }

    /**
     * Resets held and queued state for every registered mapping and all physical tracking;
     * FreecamKeyMapping instances go through their own reset instead of a direct state clear.
     */
    public static void releaseAll() {
        for (KeyMapping mapping : OWNED_BINDINGS.keySet()) {
            if (mapping instanceof FreecamKeyMapping freecamKeyMapping) {
                freecamKeyMapping.reset();
            } else {
                OWNED_BINDINGS.get(mapping).clear();
            }
        }
        PHYSICAL_KEYS_DOWN.clear();
        PHYSICAL_CLICKS.clear();
    }

    /**
     * Besides releasing everything, forgets all cached modifier masks so rebound mappings are
     * re-detected on next use.
     */
    public static void mappingsChanged() {
        releaseAll();
        MODIFIER_CACHE.clear();
    }

    /**
     * Consumes one press of the key the mapping is bound to, ignoring modifiers. Example: a count
     * of 3 becomes 2, and a count of 1 removes the entry, so the map keeps no zero counts.
     */
    public static boolean consumePhysicalClick(KeyMapping mapping) {
        if (mapping == null) {
            return false;
        }
        InputConstants.Key key = getKey(mapping);
        int clicks = PHYSICAL_CLICKS.getOrDefault(key, 0);
        if (clicks <= 0) {
            return false;
        }
        if (clicks == 1) {
            PHYSICAL_CLICKS.remove(key);
        } else {
            PHYSICAL_CLICKS.put(key, clicks - 1);
        }
        return true;
    }

    public static void clearPhysicalClicks() {
        PHYSICAL_CLICKS.clear();
    }

    /**
     * Requires the mapping's modifiers to be held right now, then accepts the key if it is tracked
     * as held. Otherwise it polls GLFW for the window's current keyboard or mouse-button state;
     * unknown keys and other input types report not down.
     */
    public static boolean isPhysicalDown(KeyMapping mapping) {
        if (mapping == null) {
            return false;
        }
        if (!physicalModifiersSatisfied(mapping)) {
            return false;
        }

        InputConstants.Key key = getKey(mapping);
        if (PHYSICAL_KEYS_DOWN.contains(key)) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null || key.getValue() == InputConstants.UNKNOWN.getValue()) {
            return false;
        }
        long window = minecraft.getWindow().getWindow();
        if (key.getType() == InputConstants.Type.KEYSYM) {
            return InputConstants.isKeyDown(window, key.getValue());
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        return false;
    }

    /**
     * Compares against the key the mapping is bound to, read through the accessor mixin; a null on
     * either side never matches.
     */
    public static boolean matches(KeyMapping mapping, InputConstants.Key inputKey) {
        return mapping != null && inputKey != null && getKey(mapping).equals(inputKey);
    }

    private static InputConstants.Key getKey(KeyMapping mapping) {
        return ((KeyMappingAccessor) mapping).getKey();
    }

    /**
     * Each required bit must be present in the event mask, and bits the mapping does not require
     * are ignored.
     */
    private static boolean modifiersSatisfied(KeyMapping mapping, int eventModifiers) {
        int required = MODIFIER_CACHE.computeIfAbsent(mapping, HywInputRouter::detectRequiredModifiers);
        if ((required & MOD_CTRL) != 0 && (eventModifiers & MOD_CTRL) == 0) {
            return false;
        }
        if ((required & MOD_SHIFT) != 0 && (eventModifiers & MOD_SHIFT) == 0) {
            return false;
        }
        return (required & MOD_ALT) == 0 || (eventModifiers & MOD_ALT) != 0;
    }

    /**
     * Same rule as modifiersSatisfied, but it reads modifiers held at this moment through Screen
     * instead of those carried by an event.
     */
    private static boolean physicalModifiersSatisfied(KeyMapping mapping) {
        int required = MODIFIER_CACHE.computeIfAbsent(mapping, HywInputRouter::detectRequiredModifiers);
        if ((required & MOD_CTRL) != 0 && !Screen.hasControlDown()) {
            return false;
        }
        if ((required & MOD_SHIFT) != 0 && !Screen.hasShiftDown()) {
            return false;
        }
        return (required & MOD_ALT) == 0 || Screen.hasAltDown();
    }

    /**
     * Tries, in order, a getter method, any field whose name contains "modifier", then the saved
     * key string less the key's own name, so a binding to a shift, control or alt key does not
     * require itself. A mapping with no detectable modifier requires none (0).
     */
    private static int detectRequiredModifiers(KeyMapping mapping) {
        Object modifier = readModifierFromMethod(mapping);
        Integer parsed = parseModifierObject(modifier);
        if (parsed != null) {
            return parsed;
        }

        modifier = readModifierFromField(mapping);
        parsed = parseModifierObject(modifier);
        if (parsed != null) {
            return parsed;
        }

        String saved = mapping.saveString();
        parsed = parseModifierString(saved == null ? null : saved.replace(getKey(mapping).getName(), ""));
        return parsed != null ? parsed : 0;
    }

    /**
     * Invokes the first candidate found as a no-argument method on the mapping's class chain. Its
     * result is returned even when null, so later names are tried only when a method is missing or
     * its invocation throws.
     */
    private static Object readModifierFromMethod(KeyMapping mapping) {
        String[] candidates = {
                "getKeyModifier",
                "getKeyModifierDefault",
                "getKeybindModifier",
                "getBoundKeyModifier",
                "getModifier",
                "getModifiers"
        };
        for (String name : candidates) {
            Method method = findNoArgMethod(mapping.getClass(), name);
            if (method == null) {
                continue;
            }
            try {
                return method.invoke(mapping);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the value of the first
     * field whose lowercase name contains "modifier", even if that value is null.
     */
    private static Object readModifierFromField(KeyMapping mapping) {
        for (Class<?> type = mapping.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.getName().toLowerCase().contains("modifier")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return field.get(mapping);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Searches declared methods, private ones included, from the given class upward, and makes the
     * first match accessible.
     */
    private static Method findNoArgMethod(Class<?> type, String name) {
        for (Class<?> search = type; search != null; search = search.getSuperclass()) {
            for (Method method : search.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns a mask, or null when the value is not understood, which lets detectRequiredModifiers
     * fall through to its next source. Integers are read as masks, strings and enum names by
     * keyword, and collections as the union of their parsable items, so SHIFT and ALT give 5.
     * Other objects are read through a getMask or getValue method that returns an Integer.
     */
    private static Integer parseModifierObject(Object modifier) {
        if (modifier == null) {
            return null;
        }
        if (modifier instanceof Integer integerValue) {
            return parseModifierMask(integerValue);
        }
        if (modifier instanceof String stringValue) {
            return parseModifierString(stringValue);
        }
        if (modifier instanceof Enum<?> enumValue) {
            return parseModifierString(enumValue.name());
        }
        if (modifier instanceof Collection<?> collection) {
            int mask = 0;
            boolean found = false;
            for (Object item : collection) {
                Integer parsed = parseModifierObject(item);
                if (parsed != null) {
                    mask |= parsed;
                    found = true;
                }
            }
            return found ? mask : null;
        }

        Method maskMethod = findNoArgMethod(modifier.getClass(), "getMask");
        if (maskMethod == null) {
            maskMethod = findNoArgMethod(modifier.getClass(), "getValue");
        }
        if (maskMethod == null) {
            return null;
        }
        try {
            Object maskValue = maskMethod.invoke(modifier);
            if (maskValue instanceof Integer intValue) {
                return parseModifierMask(intValue);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    /**
     * Keeps only the shift, control and alt bits; for example 9 becomes 1, because bit 8 is not
     * one of them.
     */
    private static Integer parseModifierMask(int mask) {
        int required = 0;
        if ((mask & MOD_CTRL) != 0) {
            required |= MOD_CTRL;
        }
        if ((mask & MOD_SHIFT) != 0) {
            required |= MOD_SHIFT;
        }
        if ((mask & MOD_ALT) != 0) {
            required |= MOD_ALT;
        }
        return required;
    }

    /**
     * Matches keywords anywhere in the upper-cased text: "CONTROL+SHIFT" gives 3, anything
     * containing NONE gives 0 even if it also names a modifier, and text with no keyword gives
     * null.
     */
    private static Integer parseModifierString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String upper = value.toUpperCase();
        if (upper.contains("NONE") || upper.contains("NOMOD") || upper.contains("NO_MOD")) {
            return 0;
        }
        int required = 0;
        boolean found = false;
        if (upper.contains("CTRL") || upper.contains("CONTROL")) {
            required |= MOD_CTRL;
            found = true;
        }
        if (upper.contains("SHIFT")) {
            required |= MOD_SHIFT;
            found = true;
        }
        if (upper.contains("ALT")) {
            required |= MOD_ALT;
            found = true;
        }
        return found ? required : null;
    }

    /**
     * Per-mapping input state; lastEventAction is -1 when no event has been routed, a value no
     * GLFW action uses.
     */
    private static final class BindingState {
        private boolean down;
        private int clicks;
        private int lastEventAction = -1;
        private boolean lastEventActive;

        private void clear() {
            down = false;
            clicks = 0;
            lastEventAction = -1;
            lastEventActive = false;
        }
    }
}
