/*
 * Holds the freecam client settings as one mutable object reached through the static INSTANCE,
 * grouped into public per-category objects whose defaults come from field initializers. init()
 * recreates INSTANCE if it is null and then replaces any null category with a fresh default, so
 * readers can safely dereference INSTANCE.movement and the like after it runs; save() reruns that
 * same step. ModBindings reads the key codes in keyBindings when it first builds its mappings, and
 * writes the current codes back there.
 */
package minelio.hundred_years_war.client.freecam.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe racine de configuration.
 */
public class HywFreecamConfig {
    /**
     * Static and non-final, so it can be replaced or set to null; init() and
     * shouldWheelRemoveEntityWithFormation both guard against a null value.
     */
    public static HywFreecamConfig INSTANCE = new HywFreecamConfig();

    // --- CATEGORIES ---
    public MovementConfig movement = new MovementConfig();
    public CollisionConfig collision = new CollisionConfig();
    public VisualConfig visual = new VisualConfig();
    public UtilityConfig utility = new UtilityConfig();
    public NotificationConfig notification = new NotificationConfig();
    public CommandWheelConfig commandWheel = new CommandWheelConfig();
    public KeyBindingsConfig keyBindings = new KeyBindingsConfig();

    // --- ENUMS ---
    public enum FlightMode { CREATIVE, DEFAULT }
    public enum InteractionMode { CAMERA, PLAYER }
    public enum Perspective { FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_MIRROR, INSIDE }

    // --- SUB-CONFIGS ---
    public static class MovementConfig {
        public FlightMode flightMode = FlightMode.DEFAULT;
        public double horizontalSpeed = 1.0;
        public double verticalSpeed = 1.0;
    }

    public static class CollisionConfig {
        public boolean ignoreTransparent = true;
        public boolean ignoreOpenable = true;
        public boolean ignoreCustom = true;
        public CollisionWhitelist whitelist = new CollisionWhitelist();
        public boolean ignoreAll = false;
        public boolean alwaysCheck = true;
    }

    public static class VisualConfig {
        public boolean showPlayer = true;
        public boolean showHand = false;
        public boolean fullBright = false;
        public boolean showSubmersion = true;
        public double playerRenderMinDistance = 1.0;
        public double unitRenderMinDistance = 1.0;
    }

    public static class UtilityConfig {
        public boolean disableOnDamage = false;
        public boolean freezePlayer = false;
        public boolean allowInteract = false;
        public InteractionMode interactionMode = InteractionMode.CAMERA;
    }

    public static class NotificationConfig {
        public boolean notifyFreecam = true;
        public boolean notifyTripod = true;
    }

    public static class CommandWheelConfig {
        /**
         * Boxed Boolean, so the field can hold null; shouldWheelRemoveEntityWithFormation treats
         * null the same as true.
         */
        public Boolean removeEntityWithFormation = true;
    }

    public static class KeyBindingsConfig {
        /**
         * Default key code for the toggle mapping built in ModBindings; updateKeyBindings
         * overwrites it with the mapping's current code.
         */
        public int toggleKey = 293;

        // -1: no key assigned.
        public int tripodResetKey = -1;
    }

    public static class CollisionWhitelist {
        public List<String> ids = new ArrayList<>();
        public List<String> patterns = new ArrayList<>();
    }

    // --- LIFECYCLE ---
    public static void init() {
        if (INSTANCE == null) {
            INSTANCE = new HywFreecamConfig();
        }
        // Runs even when INSTANCE already existed, so a category set to null after startup is
        // restored by the next init() or save().
        INSTANCE.ensureDefaults();
    }

    public static void save() {
        // Nothing is written to disk; only the in-memory defaults are ensured.
        init();
    }

    /**
     * Only null categories are repaired; fields inside an existing category, such as a null
     * whitelist or flightMode, are left as they are.
     */
    private void ensureDefaults() {
        if (movement == null) movement = new MovementConfig();
        if (collision == null) collision = new CollisionConfig();
        if (visual == null) visual = new VisualConfig();
        if (utility == null) utility = new UtilityConfig();
        if (notification == null) notification = new NotificationConfig();
        if (commandWheel == null) commandWheel = new CommandWheelConfig();
        if (keyBindings == null) keyBindings = new KeyBindingsConfig();
    }

    /**
     * Client-side policy accessor for command-wheel removal behavior.
     */
    public static boolean shouldWheelRemoveEntityWithFormation() {
        // A missing config or missing category falls back to removal enabled.
        if (INSTANCE == null || INSTANCE.commandWheel == null) {
            return true;
        }
        // Only an explicit FALSE disables removal: TRUE gives true, FALSE gives false, and a null
        // field gives true.
        return !Boolean.FALSE.equals(INSTANCE.commandWheel.removeEntityWithFormation);
    }
}
