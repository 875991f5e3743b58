/*
 * Holds the mod's fifteen command key bindings and a set of client-side mode flags, all as static
 * state. getInstance lazily builds the single instance, and its constructor is what creates every
 * binding, so the static key getters return null until getInstance has run once. register() then
 * hands the bindings to Fabric's KeyBindingHelper so the game tracks them. The toggle methods flip
 * a mode flag and report the new state to the client player as a translated message. setQueueMode
 * also clears currentActive when queue mode switches off, so the two pieces of state change
 * together.
 */
package minelio.hundred_years_war.freecam.config.keys;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public class HotKeyManager {
    /**
     * Set once by getInstance; because the constructor assigns the static key fields, creating
     * this object is what fills them in.
     */
    private static HotKeyManager instance;

    // commands keys
    private static class_304 attackCommandKey;
    private static class_304 queueModeCommandKey;
    private static class_304 selectCommandKey;
    private static class_304 moveCommandKey;
    private static class_304 formationToggleKey;
    private static class_304 teamColorToggleKey;
    private static class_304 buildModeToggleKey;
    private static class_304 rotateTemplateKey;
    private static class_304 holdCommandKey;
    private static class_304 patrolToggleKey;
    private static class_304 cancelCommandKey;
    private static class_304 ctrlModeKey;
    private static class_304 siegeModeToggleKey;
    private static class_304 bombardPositionKey;
    private static class_304 commandWheelKey;

    /**
     * Free-form marker set by callers; reset to the empty string whenever queue mode goes from on
     * to off.
     */
    private static String currentActive = "";
    /**
     * All mode flags start false. Queue and ctrl change only through their setters; formation,
     * team colour, patrol and siege change only through their toggle methods.
     */
    private static boolean queueMode = false;
    private static boolean ctrlMode = false;
    private static boolean formationMode = false;
    private static boolean teamColorMode = false;
    private static boolean patrolMode = false;
    private static boolean siegeMode = false;

    /**
     * Each binding receives a translation key, an input type, a default code and the shared
     * "hyw.commands" category. Select and move use a different input type from the rest, so their
     * codes 0 and 1 are read within that type's numbering rather than as keyboard codes.
     */
    private HotKeyManager() {
        // commands keys
        attackCommandKey = new HywKeyMapping("key.hyw.attackCommand", class_3675.class_307.field_1668, 65, "hyw.commands");
        queueModeCommandKey = new HywKeyMapping("key.hyw.queueModeCommand", class_3675.class_307.field_1668, 340, "hyw.commands");
        selectCommandKey = new HywKeyMapping("key.hyw.selectCommand", class_3675.class_307.field_1672, 0, "hyw.commands");
        moveCommandKey = new HywKeyMapping("key.hyw.moveCommand", class_3675.class_307.field_1672, 1, "hyw.commands");
        formationToggleKey = new HywKeyMapping("key.hyw.formationToggle", class_3675.class_307.field_1668, 70, "hyw.commands");
        teamColorToggleKey = new HywKeyMapping("key.hyw.teamColorToggle", class_3675.class_307.field_1668, 67, "hyw.commands");
        buildModeToggleKey = new HywKeyMapping("key.hyw.buildModeToggle", class_3675.class_307.field_1668, 66, "hyw.commands");
        rotateTemplateKey = new HywKeyMapping("key.hyw.rotateTemplate", class_3675.class_307.field_1668, 82, "hyw.commands");
        holdCommandKey = new HywKeyMapping("key.hyw.holdToggle", class_3675.class_307.field_1668, 72, "hyw.commands");
        patrolToggleKey = new HywKeyMapping("key.hyw.patrolToggle", class_3675.class_307.field_1668, 80, "hyw.commands");
        cancelCommandKey = new HywKeyMapping("key.hyw.cancelCommand", class_3675.class_307.field_1668, 83, "hyw.commands");
        ctrlModeKey = new HywKeyMapping("key.hyw.ctrlModeCommand", class_3675.class_307.field_1668, 341, "hyw.commands");
        siegeModeToggleKey = new HywKeyMapping("key.hyw.siegeModeToggle", class_3675.class_307.field_1668, 79, "hyw.commands");
        bombardPositionKey = new HywKeyMapping("key.hyw.bombardPosition", class_3675.class_307.field_1668, 86, "hyw.commands");
        commandWheelKey = new HywKeyMapping("key.hyw.commandWheel", class_3675.class_307.field_1668, 342, "hyw.commands");
    }

    /**
     * Only bindings passed to KeyBindingHelper here are picked up by the game. Creating them in
     * the constructor alone does not make them respond to input.
     */
    public void register() {
        KeyBindingHelper.registerKeyBinding(attackCommandKey);
        KeyBindingHelper.registerKeyBinding(queueModeCommandKey);
        KeyBindingHelper.registerKeyBinding(selectCommandKey);
        KeyBindingHelper.registerKeyBinding(moveCommandKey);
        KeyBindingHelper.registerKeyBinding(formationToggleKey);
        KeyBindingHelper.registerKeyBinding(teamColorToggleKey);
        KeyBindingHelper.registerKeyBinding(buildModeToggleKey);
        KeyBindingHelper.registerKeyBinding(rotateTemplateKey);
        KeyBindingHelper.registerKeyBinding(holdCommandKey);
        KeyBindingHelper.registerKeyBinding(patrolToggleKey);
        KeyBindingHelper.registerKeyBinding(cancelCommandKey);
        KeyBindingHelper.registerKeyBinding(ctrlModeKey);
        KeyBindingHelper.registerKeyBinding(siegeModeToggleKey);
        KeyBindingHelper.registerKeyBinding(bombardPositionKey);
        KeyBindingHelper.registerKeyBinding(commandWheelKey);
    }

    /**
     * Synchronized, so two threads calling this for the first time still build only one instance,
     * and the static key fields are assigned only once.
     */
    public static synchronized HotKeyManager getInstance() {
        if (instance == null) {
            instance = new HotKeyManager();
        }
        return instance;
    }

    public static String getCurrentActive() {
        return currentActive;
    }

    /**
     * Stores the value as given, with no checks.
     */
    public static void setCurrentActive(String currentActive) {
        HotKeyManager.currentActive = currentActive;
    }

    public static boolean isQueueMode() {
        return queueMode;
    }

    /**
     * The old value is read before it is overwritten, so only a true-to-false change clears
     * currentActive. For example, calling true then false clears it, while calling false then
     * false leaves it unchanged.
     */
    public static void setQueueMode(boolean queueMode) {
        if (HotKeyManager.queueMode && !queueMode) {
            setCurrentActive("");
        }
        HotKeyManager.queueMode = queueMode;
    }

    public static void setCtrlMode(boolean ctrlMode) {
        HotKeyManager.ctrlMode = ctrlMode;
    }

    /**
     * Returns the same flag as isQueueMode.
     */
    public static boolean getQueueMode() {
        return queueMode;
    }

    public static boolean getFormationMode() {
        return formationMode;
    }

    public static boolean getTeamColorMode() {
        return teamColorMode;
    }

    /**
     * The flag is flipped first, so the message reports the new state: the translated mode label
     * is followed by a translated true or false word, styled by that same state. A player must
     * exist at this point, and the assert checks this only when assertions are enabled.
     */
    public static void toggleFormationMode() {
        formationMode = !formationMode;
        class_5250 message = class_2561.method_43471("msg.hyw.formationMode")
                .method_10852(class_2561.method_43471(formationMode?"msg.hyw.true":"msg.hyw.false")
                        .method_27692(formationMode?class_124.field_1060:class_124.field_1061));
        assert class_310.method_1551().field_1724 != null;
        class_310.method_1551().field_1724.method_7353(message, true);
    }
    /**
     * Works the same way as toggleFormationMode, applied to the team colour flag and its label.
     */
    public static void toggleTeamColorMode() {
        teamColorMode = !teamColorMode;
        class_5250 message = class_2561.method_43471("msg.hyw.teamColorMode")
                .method_10852(class_2561.method_43471(teamColorMode?"msg.hyw.true":"msg.hyw.false")
                        .method_27692(teamColorMode?class_124.field_1060:class_124.field_1061));
        assert class_310.method_1551().field_1724 != null;
        class_310.method_1551().field_1724.method_7353(message, true);
    }

    /**
     * Works the same way as toggleFormationMode, applied to the patrol flag and its label.
     */
    public static void togglePatrolMode() {
        patrolMode = !patrolMode;
        class_5250 message = class_2561.method_43471("msg.hyw.patrolMode")
                .method_10852(class_2561.method_43471(patrolMode?"msg.hyw.true":"msg.hyw.false")
                        .method_27692(patrolMode?class_124.field_1060:class_124.field_1061));
        assert class_310.method_1551().field_1724 != null;
        class_310.method_1551().field_1724.method_7353(message, true);
    }

    /**
     * Works the same way as toggleFormationMode, applied to the siege flag and its label.
     */
    public static void toggleSiegeMode() {
        siegeMode = !siegeMode;
        class_5250 message = class_2561.method_43471("msg.hyw.siegeMode")
                .method_10852(class_2561.method_43471(siegeMode?"msg.hyw.true":"msg.hyw.false")
                        .method_27692(siegeMode?class_124.field_1060:class_124.field_1061));
        assert class_310.method_1551().field_1724 != null;
        class_310.method_1551().field_1724.method_7353(message, true);
    }

    /**
     * This getter and the other key getters return null if called before getInstance has
     * constructed the manager.
     */
    public static class_304 getAttackCommandKey() {
        return attackCommandKey;
    }

    public static class_304 getQueueModeCommandKey() {
        return queueModeCommandKey;
    }

    public static class_304 getSelectCommandKey() {
        return selectCommandKey;
    }

    public static class_304 getMoveCommandKey() {
        return moveCommandKey;
    }

    public static class_304 getFormationToggleKey() {
        return formationToggleKey;
    }

    public static class_304 getTeamColorToggleKey() {
        return teamColorToggleKey;
    }

    public static class_304 getBuildModeToggleKey() {
        return buildModeToggleKey;
    }

    public static class_304 getRotateTemplateKey() {
        return rotateTemplateKey;
    }

    public static class_304 getHoldCommandKey() {
        return holdCommandKey;
    }

    public static class_304 getPatrolToggleKey() {
        return patrolToggleKey;
    }

    public static class_304 getCancelCommandKey() {
        return cancelCommandKey;
    }

    public static class_304 getCtrlModeKey() {
        return ctrlModeKey;
    }

    public static boolean isPatrolMode() {
        return patrolMode;
    }

    public static boolean isCtrlMode() {
        return ctrlMode;
    }

    public static class_304 getSiegeModeToggleKey() {
        return siegeModeToggleKey;
    }

    public static boolean isSiegeMode() {
        return siegeMode;
    }

    public static class_304 getBombardPositionKey() {
        return bombardPositionKey;
    }

    public static class_304 getCommandWheelKey() {
        return commandWheelKey;
    }
}
