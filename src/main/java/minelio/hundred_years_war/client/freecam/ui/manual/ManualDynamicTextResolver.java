/*
 * Replaces [key|id] placeholders in manual text with the display name of the key currently bound
 * to that action, so the manual reflects the player's own bindings. parseContent runs it over the
 * whole text before image tags are parsed.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;

import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

public final class ManualDynamicTextResolver {

    /**
     * Captures everything after the bar up to the first closing bracket, for example command_wheel
     * in [key|command_wheel].
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\[key\\|([^\\]]+)]");

    private ManualDynamicTextResolver() {
    }

    /**
     * Null or empty input gives an empty string. quoteReplacement stops a $ or backslash in a key
     * name from being read as a group reference.
     */
    public static String resolve(final String text) {
        if (text == null || text.isEmpty()) return "";

        final Matcher matcher = KEY_PATTERN.matcher(text);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String keyName = resolveKeyName(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(keyName));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Unknown ids, and ids whose getter returns null, resolve to a question mark.
     */
    private static String resolveKeyName(final String keyId) {
        final KeyMapping mapping = switch (keyId) {
            case "freecam_toggle" -> ModBindings.KEY_TOGGLE.getKeyMapping();
            case "command_wheel" -> HotKeyManager.getCommandWheelKey();
            case "ctrl_mode" -> HotKeyManager.getCtrlModeKey();
            case "queue_mode" -> HotKeyManager.getQueueModeCommandKey();
            case "patrol_toggle" -> HotKeyManager.getPatrolToggleKey();
            case "formation_toggle" -> HotKeyManager.getFormationToggleKey();
            case "team_color_toggle" -> HotKeyManager.getTeamColorToggleKey();
            case "transport_action" -> HotKeyManager.getTransportActionKey();
            case "summon_relation_toggle" -> HotKeyManager.getSummonRelationToggleKey();
            default -> null;
        };

        return mapping == null ? "?" : mapping.getTranslatedKeyMessage().getString();
    }
}
