/*
 * Declares the mod's client command key and mouse mappings as static constants, registers them
 * with the game during NeoForge's key-mapping registration event, and exposes them through getters
 * so other client code can poll them. It also keeps client-side mode state: an active string plus
 * queue, ctrl, team colour, patrol, siege and build flags that other code reads and writes through
 * static methods. The toggle methods flip a flag and report the new value to the local player. All
 * state is static, so every caller shares the same values whether or not it goes through
 * getInstance.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Manages command components of the game
 */
@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HotKeyManager {
    /**
     * Only set by getInstance; every other member is static and does not use it.
     */
    private static HotKeyManager instance;
    /**
     * Each mapping is created once, when the class loads, with its translation key, input type
     * (keyboard or mouse), default GLFW code and the shared category; it becomes visible in the
     * controls menu only after registerKeyMappings registers it.
     */
    private static final KeyMapping attackCommandKey = new HywKeyMapping(
            "key.hyw.attackCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "hyw.commands");
    private static final KeyMapping queueModeCommandKey = new HywKeyMapping(
            "key.hyw.queueModeCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "hyw.commands");
    private static final KeyMapping selectCommandKey = new HywKeyMapping(
            "key.hyw.selectCommand", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "hyw.commands");
    private static final KeyMapping moveCommandKey = new HywKeyMapping(
            "key.hyw.moveCommand", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "hyw.commands");
    private static final KeyMapping formationToggleKey = new HywKeyMapping(
            "key.hyw.formationToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "hyw.commands");
    private static final KeyMapping formationFacingKey = new HywKeyMapping(
            "key.hyw.formationFacing", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "hyw.commands");
    private static final KeyMapping teamColorToggleKey = new HywKeyMapping(
            "key.hyw.teamColorToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "hyw.commands");
    private static final KeyMapping rotateTemplateKey = new HywKeyMapping(
            "key.hyw.rotateTemplate", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "hyw.commands");
    private static final KeyMapping holdCommandKey = new HywKeyMapping(
            "key.hyw.holdToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "hyw.commands");
    private static final KeyMapping patrolToggleKey = new HywKeyMapping(
            "key.hyw.patrolToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "hyw.commands");
    private static final KeyMapping cancelCommandKey = new HywKeyMapping(
            "key.hyw.cancelCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "hyw.commands");
    private static final KeyMapping shieldModeToggleKey = new HywKeyMapping(
            "key.hyw.shieldModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "hyw.commands");
    private static final KeyMapping archerAttackModeToggleKey = new HywKeyMapping(
            "key.hyw.archerAttackModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "hyw.commands");
    private static final KeyMapping combatFormToggleKey = new HywKeyMapping(
            "key.hyw.combatFormToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "hyw.commands");
    private static final KeyMapping ctrlModeKey = new HywKeyMapping(
            "key.hyw.ctrlModeCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, "hyw.commands");
    private static final KeyMapping siegeModeToggleKey = new HywKeyMapping(
            "key.hyw.siegeModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "hyw.commands");
    private static final KeyMapping horseModeToggleKey = new HywKeyMapping(
            "key.hyw.horseToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "hyw.commands");
    private static final KeyMapping dismountKey = new HywKeyMapping(
            "key.hyw.dismount", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "hyw.commands");
    private static final KeyMapping bombardPositionKey = new HywKeyMapping(
            "key.hyw.bombardPosition", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    private static final KeyMapping commandWheelKey = new HywKeyMapping(
            "key.hyw.commandWheel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, "hyw.commands");
    /**
     * The default D key is also the default of buildingDestroyKey.
     */
    private static final KeyMapping unloadPassengersKey = new HywKeyMapping(
            "key.hyw.unloadPassengers", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "hyw.commands");
    /**
     * Uses the key.hundred_years_war prefix instead of key.hyw, so its language entry must use
     * that same prefix; its default V is also the default of bombardPositionKey, buildingToolKey
     * and lootTableToolKey.
     */
    private static final KeyMapping transportActionKey = new HywKeyMapping(
            "key.hundred_years_war.transport_action", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    /**
     * The middle mouse button default is shared with buildingToolSwitchKey.
     */
    private static final KeyMapping summonRelationToggleKey = new HywKeyMapping(
            "key.hyw.summonRelationToggle", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "hyw.commands");

    /**
     * The default A key is also the default of attackCommandKey.
     */
    private static final KeyMapping selectAllUnitsKey = new HywKeyMapping(
            "key.hyw.selectAllUnits", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "hyw.commands");

    private static final KeyMapping buildingToolKey = new HywKeyMapping(
            "key.hundred_years_war.building_tool", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    private static final KeyMapping buildingToolSwitchKey = new HywKeyMapping(
            "key.hundred_years_war.building_tool_switch", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "hyw.commands");
    private static final KeyMapping lootTableToolKey = new HywKeyMapping(
            "key.hundred_years_war.loot_table_tool", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    private static final KeyMapping buildModeToggleKey = new HywKeyMapping(
            "key.hyw.buildModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "hyw.commands");
    private static final KeyMapping buildingDestroyKey = new HywKeyMapping(
            "key.hyw.buildingDestroy", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "hyw.commands");
    private static final KeyMapping buildingDemolishKey = new HywKeyMapping(
            "key.hyw.buildingDemolish", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "hyw.commands");
    private static final KeyMapping buildingRepairKey = new HywKeyMapping(
            "key.hyw.buildingRepair", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "hyw.commands");
    private static final KeyMapping rtsKeyHintsToggleKey = new HywKeyMapping(
            "key.hyw.rtsKeyHintsToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, "hyw.commands");

    /**
     * Starts as the empty string and is reset to it by setQueueMode when queue mode turns off;
     * other code sets it through setCurrentActive.
     */
    private static String currentActive = "";
    /**
     * Queue and ctrl are changed only through their setters; teamColorMode and patrolMode and
     * siegeMode change only through their toggles; buildMode has both a toggle and a silent
     * setter.
     */
    private static boolean queueMode = false;
    private static boolean ctrlMode = false;
    private static boolean teamColorMode = false;
    private static boolean patrolMode = false;
    private static boolean siegeMode = false;
    private static boolean buildMode = false;

    /**
     * Called by NeoForge on the mod bus on the client side; it registers every mapping declared
     * above, so a new mapping field must also be added here to appear in the controls menu.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(attackCommandKey);
        event.register(queueModeCommandKey);
        event.register(selectCommandKey);
        event.register(moveCommandKey);
        event.register(formationToggleKey);
        event.register(formationFacingKey);
        event.register(teamColorToggleKey);
        event.register(rotateTemplateKey);
        event.register(holdCommandKey);
        event.register(patrolToggleKey);
        event.register(cancelCommandKey);
        event.register(shieldModeToggleKey);
        event.register(archerAttackModeToggleKey);
        event.register(combatFormToggleKey);
        event.register(ctrlModeKey);
        event.register(siegeModeToggleKey);
        event.register(horseModeToggleKey);
        event.register(dismountKey);
        event.register(bombardPositionKey);
        event.register(commandWheelKey);
        event.register(unloadPassengersKey);
        event.register(transportActionKey);
        event.register(summonRelationToggleKey);
        event.register(selectAllUnitsKey);
        event.register(buildingToolKey);
        event.register(buildingToolSwitchKey);
        event.register(lootTableToolKey);
        event.register(buildModeToggleKey);
        event.register(buildingDestroyKey);
        event.register(buildingDemolishKey);
        event.register(buildingRepairKey);
        event.register(rtsKeyHintsToggleKey);
    }

    /**
     * Synchronized lazy creation means concurrent first calls still end up sharing one instance.
     */
    public synchronized static HotKeyManager getInstance() {
        if (instance == null)
            instance = new HotKeyManager();
        return instance;
    }

    public static String getCurrentActive() {
        return currentActive;
    }

    public static void setCurrentActive(String currentActive) {
        HotKeyManager.currentActive = currentActive;
    }

    public static boolean isQueueMode() {
        return queueMode;
    }
    public static void setQueueMode(boolean queueMode) { 
        // Only a true-to-false change clears the active value: with queueMode true,
        // setQueueMode(false) resets it to the empty string, while setQueueMode(true) or a
        // repeated false leaves it unchanged. The check reads the old flag, so it must come before
        // the assignment.
        if (HotKeyManager.queueMode && !queueMode) {
            setCurrentActive("");
        }
        HotKeyManager.queueMode = queueMode;
    }
    public static void setCtrlMode(boolean ctrlMode) {
        HotKeyManager.ctrlMode = ctrlMode;
    }
    /**
     * Returns the same value as isQueueMode.
     */
    public static boolean getQueueMode() {
        return queueMode;
    }
    public static boolean getTeamColorMode() {
        return teamColorMode;
    }
    /**
     * Flips the flag, then reports the new value: the mode label followed by the translated true
     * in green or false in red, shown on the action bar because displayClientMessage is passed
     * true.
     */
    public static void toggleTeamColorMode() {
        teamColorMode = ! teamColorMode;
        var msg = Component.translatable("msg.hyw.teamColorMode").append(Component.translatable(teamColorMode?"msg.hyw.true":"msg.hyw.false").withStyle(
                teamColorMode?ChatFormatting.GREEN:ChatFormatting.RED));
        // The assert only runs when assertions are enabled; otherwise a null player fails with a
        // NullPointerException on the next line, so callers need a loaded player.
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(msg, true);
    }
    /**
     * Same flip-and-report steps as toggleTeamColorMode, applied to patrol mode.
     */
    public static void togglePatrolMode() {
        patrolMode = ! patrolMode;
        var msg = Component.translatable("msg.hyw.patrolMode").append(Component.translatable(patrolMode?"msg.hyw.true":"msg.hyw.false").withStyle(
                patrolMode?ChatFormatting.GREEN:ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(msg, true);
    }
    /**
     * Same flip-and-report steps as toggleTeamColorMode, applied to siege mode.
     */
    public static void toggleSiegeMode() {
        siegeMode = ! siegeMode;
        var msg = Component.translatable("msg.hyw.siegeMode").append(Component.translatable(siegeMode?"msg.hyw.true":"msg.hyw.false").withStyle(
                siegeMode?ChatFormatting.GREEN:ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(msg, true);
    }
    /**
     * Same flip-and-report steps as toggleTeamColorMode; setBuildMode changes the same flag
     * without any message.
     */
    public static void toggleBuildMode() {
        buildMode = ! buildMode;
        var msg = Component.translatable("msg.hyw.buildMode").append(Component.translatable(buildMode?"msg.hyw.true":"msg.hyw.false").withStyle(
                buildMode?ChatFormatting.GREEN:ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(msg, true);
    }

    /**
     * These getters return the mapping objects themselves rather than copies, so polling code sees
     * the pressed state the game updates on them and any key the player rebinds.
     */
    public static KeyMapping getAttackCommandKey() {
        return attackCommandKey;
    }

    public static KeyMapping getQueueModeCommandKey() {
        return queueModeCommandKey;
    }

    public static KeyMapping getSelectCommandKey() {
        return selectCommandKey;
    }

    public static KeyMapping getMoveCommandKey() {
        return moveCommandKey;
    }

    public static KeyMapping getFormationToggleKey() {
        return formationToggleKey;
    }

    public static KeyMapping getFormationFacingKey() {
        return formationFacingKey;
    }

    public static KeyMapping getTeamColorToggleKey() {
        return teamColorToggleKey;
    }

    public static KeyMapping getRotateTemplateKey() {
        return rotateTemplateKey;
    }

    public static KeyMapping getHoldCommandKey() {
        return holdCommandKey;
    }

    public static KeyMapping getPatrolToggleKey() {
        return patrolToggleKey;
    }

    public static KeyMapping getCancelCommandKey() {
        return cancelCommandKey;
    }

    public static KeyMapping getShieldModeToggleKey() {
        return shieldModeToggleKey;
    }
    public static KeyMapping getArcherAttackModeToggleKey() {
        return archerAttackModeToggleKey;
    }
    public static KeyMapping getCombatFormToggleKey() {
        return combatFormToggleKey;
    }
    /**
     * Pairs with setCtrlMode and isCtrlMode; the key only supplies input, the flag is changed by
     * whatever code calls setCtrlMode.
     */
    public static KeyMapping getCtrlModeKey() { return ctrlModeKey; }
    public static boolean isPatrolMode() {
        return patrolMode;
    }

    public static boolean isCtrlMode() {
        return ctrlMode;
    }

    public static KeyMapping getSiegeModeToggleKey() {
        return siegeModeToggleKey;
    }

    public static KeyMapping getHorseModeToggleKey() {
        return horseModeToggleKey;
    }

    public static KeyMapping getDismountKey() {
        return dismountKey;
    }

    public static boolean isSiegeMode() {
        return siegeMode;
    }

    public static KeyMapping getBombardPositionKey() {
        return bombardPositionKey;
    }

    public static KeyMapping getCommandWheelKey() {
        return commandWheelKey;
    }

    public static KeyMapping getUnloadPassengersKey() {
        return unloadPassengersKey;
    }

    public static KeyMapping getTransportActionKey() {
        return transportActionKey;
    }

    public static KeyMapping getSummonRelationToggleKey() {
        return summonRelationToggleKey;
    }

    public static KeyMapping getSelectAllUnitsKey() {
        return selectAllUnitsKey;
    }

    public static KeyMapping getBuildingToolKey() {
        return buildingToolKey;
    }

    public static KeyMapping getBuildingToolSwitchKey() {
        return buildingToolSwitchKey;
    }

    public static KeyMapping getLootTableToolKey() {
        return lootTableToolKey;
    }

    public static KeyMapping getBuildModeToggleKey() {
        return buildModeToggleKey;
    }

    public static KeyMapping getBuildingDestroyKey() {
        return buildingDestroyKey;
    }

    public static KeyMapping getBuildingDemolishKey() {
        return buildingDemolishKey;
    }

    public static KeyMapping getBuildingRepairKey() {
        return buildingRepairKey;
    }

    public static KeyMapping getRtsKeyHintsToggleKey() {
        return rtsKeyHintsToggleKey;
    }

    /**
     * Reads the flag changed by both toggleBuildMode and setBuildMode.
     */
    public static boolean isBuildModeEnabled() {
        return buildMode;
    }

    /**
     * Sets the flag silently, without the action-bar message that toggleBuildMode shows.
     */
    public static void setBuildMode(boolean buildMode) {
        HotKeyManager.buildMode = buildMode;
    }
}
