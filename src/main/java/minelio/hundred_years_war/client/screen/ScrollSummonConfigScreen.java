/*
 * Edits a working copy of a ScrollSummonConfig: the owner, level, hold flag and attack strategy.
 * init asks for relation data and builds the owner choices from the cached players and teams;
 * onRelationDataUpdate rebuilds them while keeping the current pick. The buttons change only the
 * local fields ownerIndex, hold and strategy. Confirm builds a new config, stores it in
 * ClientCreativeModeSettings and sends it to the server; cancel simply returns without saving.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

public class ScrollSummonConfigScreen extends Screen {
    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 170;

    private final ScrollSummonConfig config;
    private final List<OwnerOption> ownerOptions = new ArrayList<>();

    private EditBox levelBox;
    private Button ownerButton;
    private Button holdButton;
    private Button strategyButton;
    private int ownerIndex;
    private boolean hold;
    private AttackStrategy strategy;

    public ScrollSummonConfigScreen(ScrollSummonConfig config) {
        super(Component.translatable("gui.hundred_years_war.scroll_summon_config.title"));
        // A null argument falls back to the stored client config. Either way, a copy is taken so
        // that edits made before confirm leave the source untouched.
        this.config = config == null ? ClientCreativeModeSettings.getScrollSummonConfig().copy() : config.copy();
        this.hold = this.config.isHold();
        this.strategy = this.config.getAttackStrategy();
    }

    @Override
    protected void init() {
        super.init();
        // The options built next use whatever relation data is already cached, which is null until
        // some has arrived.
        ClientPacketHandler.requestRelationData();
        buildOwnerOptions();
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;
        int fieldX = startX + 105;

        ownerButton = Button.builder(buildOwnerLabel(), b -> cycleOwner())
                .pos(fieldX, startY + 28)
                .size(130, 20)
                .build();
        this.addRenderableWidget(ownerButton);

        levelBox = new EditBox(this.font, fieldX, startY + 55, 60, 18, Component.literal(""));
        levelBox.setMaxLength(4);
        levelBox.setValue(String.valueOf(config.getLevel()));
        // The filter accepts only digits or an empty string, and the length limit of 4 caps the
        // typed level at 9999.
        levelBox.setFilter(this::isNumeric);
        this.addRenderableWidget(levelBox);

        holdButton = Button.builder(buildHoldLabel(), b -> toggleHold())
                .pos(labelX, startY + 82)
                .size(WINDOW_WIDTH - 40, 20)
                .build();
        this.addRenderableWidget(holdButton);

        strategyButton = Button.builder(buildStrategyLabel(), b -> cycleStrategy())
                .pos(labelX, startY + 108)
                .size(WINDOW_WIDTH - 40, 20)
                .build();
        this.addRenderableWidget(strategyButton);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.confirm"), b -> applyChanges())
                .pos(startX + WINDOW_WIDTH - 112, startY + WINDOW_HEIGHT - 27)
                .size(52, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), b -> onClose())
                .pos(startX + WINDOW_WIDTH - 56, startY + WINDOW_HEIGHT - 27)
                .size(52, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;

        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);

        graphics.drawCenteredString(this.font, this.getTitle(), startX + WINDOW_WIDTH / 2, startY + 8, 0xFFFFFF);
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner"), labelX, startY + 34, 0xFFFFFF);
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.spawn_point.level"), labelX, startY + 60, 0xFFFFFF);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void buildOwnerOptions() {
        // The first build uses the config's owner. Later rebuilds keep the UUID of the option
        // currently selected, so refreshed data does not reset the choice.
        UUID previousOwner = ownerOptions.isEmpty() ? config.getOwnerUUID() : ownerOptions.get(ownerIndex).ownerUUID();
        ownerOptions.clear();
        Minecraft mc = Minecraft.getInstance();
        UUID playerUUID = mc.player == null ? null : mc.player.getUUID();
        String playerName = mc.player == null ? "" : mc.player.getName().getString();

        // The first two options are always yourself and no owner; yourself has a null UUID when no
        // player is present.
        ownerOptions.add(new OwnerOption(playerUUID, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_self", playerName)));
        ownerOptions.add(new OwnerOption(null, Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_none")));

        RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
        if (relationData != null) {
            for (Map.Entry<UUID, RelationResponsePacket.RelationInfo> entry : relationData.getRelationInfoMap().entrySet()) {
                // Your own relation entry is skipped because the yourself option already covers
                // it.
                if (entry.getKey().equals(playerUUID)) {
                    continue;
                }
                ownerOptions.add(new OwnerOption(entry.getKey(),
                        Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_player", entry.getValue().getPlayerName())));
            }
            for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> entry : relationData.getTeamInfoMap().entrySet()) {
                ownerOptions.add(new OwnerOption(entry.getKey(),
                        Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_team", entry.getValue().getTeamName())));
            }
        }

        UUID currentOwner = previousOwner;
        // A null owner matches the first option with a null UUID. That is normally "none" at index
        // 1, but it is index 0 when there is no player.
        ownerIndex = 0;
        for (int i = 0; i < ownerOptions.size(); i++) {
            UUID optionOwner = ownerOptions.get(i).ownerUUID();
            if ((currentOwner == null && optionOwner == null) || (currentOwner != null && currentOwner.equals(optionOwner))) {
                ownerIndex = i;
                return;
            }
        }
        // A non-null owner absent from the data gets an extra option labelled with the first 8
        // characters of its UUID, and that option is selected. A null owner never reaches here,
        // because "none" always matches it.
        if (currentOwner != null) {
            ownerOptions.add(new OwnerOption(currentOwner,
                    Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_custom", currentOwner.toString().substring(0, 8))));
            ownerIndex = ownerOptions.size() - 1;
        }
    }

    private Component buildOwnerLabel() {
        return ownerOptions.isEmpty() ? Component.translatable("gui.hundred_years_war.scroll_summon_config.owner_none") : ownerOptions.get(ownerIndex).label();
    }

    private Component buildHoldLabel() {
        Component state = Component.translatable(hold ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off");
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_hold", state);
    }

    private Component buildStrategyLabel() {
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_attack_strategy",
                Component.translatable(strategy.getTranslationKey()));
    }

    private void cycleOwner() {
        // Math.max prevents division by zero. For example, with 4 options, index 3 wraps to 0.
        ownerIndex = (ownerIndex + 1) % Math.max(1, ownerOptions.size());
        ownerButton.setMessage(buildOwnerLabel());
    }

    public void onRelationDataUpdate() {
        buildOwnerOptions();
        if (ownerButton != null) {
            ownerButton.setMessage(buildOwnerLabel());
        }
    }

    private void toggleHold() {
        hold = !hold;
        holdButton.setMessage(buildHoldLabel());
    }

    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        // The strategy advances in declaration order and wraps from the last value back to the
        // first.
        strategy = values[(strategy.ordinal() + 1) % values.length];
        strategyButton.setMessage(buildStrategyLabel());
    }

    private void applyChanges() {
        UUID ownerUUID = ownerOptions.isEmpty() ? null : ownerOptions.get(ownerIndex).ownerUUID();
        // An empty or unparsable level falls back to the original config's level.
        ScrollSummonConfig newConfig = new ScrollSummonConfig(ownerUUID, parsePositiveInt(levelBox.getValue(), config.getLevel()), hold, strategy);
        ClientCreativeModeSettings.setScrollSummonConfig(newConfig);
        ClientPacketHandler.sendScrollSummonConfigUpdate(newConfig);
        onClose();
    }

    private boolean isNumeric(String value) {
        // An empty value is allowed so that the user can clear the box before typing.
        if (value.isEmpty()) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private int parsePositiveInt(String value, int defaultValue) {
        // A blank value returns the default. Parsed values below 1, such as "0", become 1, and
        // unparsable text also returns the default.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Pairs an owner UUID (null for no owner) with the label shown on the cycling button.
     */
    private record OwnerOption(UUID ownerUUID, Component label) {
    }
}
