package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

/**
 * The recruitment cart for one race at a time: the units of the chosen race are listed, and a
 * button at the top of the window opens {@link RecruitmentRaceSelectionScreen} to pick another race
 * among those in the recruitment data. The first race (the default race when present) is chosen at
 * the start.
 */
public class RecruitmentCartScreen extends RecruitmentScreen {
    // Same window size as RecruitmentScreen draws.
    private static final int WINDOW_WIDTH = 392;
    private static final int WINDOW_HEIGHT = 236;

    /**
     * Stored in normalized form; null only while no race is known.
     */
    private String selectedRaceId;
    private EntityControlUiHelper.CompactButton raceButton;

    public RecruitmentCartScreen() {
        super();
    }

    @Override
    protected void init() {
        super.init();
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // At 392 - 110 = 282 and 102 wide, the button ends 8 px from the window's right edge.
        this.raceButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 110, top + 6, 102, 16,
                this.getRaceLabel(), button -> this.openRaceSelection());
        this.addRenderableWidget(this.raceButton);
    }

    @Override
    public void onRecruitmentDataUpdate() {
        // A race that no longer appears in the data falls back to the first one.
        List<String> raceIds = this.getAvailableRaceIds();
        // An empty race list keeps the current choice rather than clearing it.
        if (this.selectedRaceId == null || (!raceIds.isEmpty() && !raceIds.contains(this.selectedRaceId))) {
            this.selectedRaceId = this.getDefaultRaceId(raceIds);
        }
        // The race is settled first, so anything super.onRecruitmentDataUpdate does sees the final
        // choice.
        super.onRecruitmentDataUpdate();
        // Null until init has run.
        if (this.raceButton != null) {
            this.raceButton.setMessage(this.getRaceLabel());
        }
    }

    @Override
    protected boolean acceptsUnitType(RecruitmentConfig.UnitTypeConfig unitType) {
        // Picks a default here too, for filtering that happens before the first data update.
        if (this.selectedRaceId == null) {
            this.selectedRaceId = this.getDefaultRaceId(this.getAvailableRaceIds());
        }
        // With no known race, every unit is accepted; both sides are compared in normalized form.
        return this.selectedRaceId == null || this.selectedRaceId.equals(HywRaceRegistry.normalizeRaceId(unitType.getRaceId()));
    }

    /**
     * Called by the race selection screen with the race picked there.
     */
    public void applyRaceSelection(String raceId) {
        // Normalized so it matches the ids in getAvailableRaceIds; a race not in the data is
        // replaced by the default on the update below.
        this.selectedRaceId = HywRaceRegistry.normalizeRaceId(raceId);
        this.onRecruitmentDataUpdate();
    }

    public String getSelectedRaceId() {
        return this.selectedRaceId;
    }

    /**
     * The races of all units in the cached recruitment data, in the order first seen, sorted by id.
     */
    public List<String> getAvailableRaceIds() {
        // The set drops duplicate races across all responses.
        Set<String> raceIds = new LinkedHashSet<>();
        for (RecruitmentDataResponsePacket response : ClientPacketHandler.getAllRecruitmentData().values()) {
            if (response.getUnitTypes() == null) {
                continue;
            }
            for (RecruitmentConfig.UnitTypeConfig unitType : response.getUnitTypes()) {
                raceIds.add(HywRaceRegistry.normalizeRaceId(unitType.getRaceId()));
            }
        }
        List<String> sorted = new ArrayList<>(raceIds);
        // Natural string order decides the list order and so which race is first.
        sorted.sort(String::compareTo);
        return sorted;
    }

    private String getDefaultRaceId(List<String> raceIds) {
        if (raceIds.isEmpty()) {
            return null;
        }
        // The default race is preferred; otherwise the alphabetically first race is taken.
        return raceIds.contains(HywRaceRegistry.DEFAULT_RACE_ID) ? HywRaceRegistry.DEFAULT_RACE_ID : raceIds.get(0);
    }

    private Component getRaceLabel() {
        return this.selectedRaceId == null
                ? Component.translatable("gui.hundred_years_war.recruitment.race_select_title")
                : Component.translatable(HywRaceRegistry.getTranslationKey(this.selectedRaceId));
    }

    private void openRaceSelection() {
        if (this.minecraft != null) {
            // This screen is handed over so the selection screen can call applyRaceSelection on
            // it.
            this.minecraft.setScreen(new RecruitmentRaceSelectionScreen(this, this.getAvailableRaceIds(), this.selectedRaceId));
        }
    }
}
