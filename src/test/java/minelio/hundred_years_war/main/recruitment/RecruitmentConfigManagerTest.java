/*
 * Loads the shipped recruitment configs once for the class, then queries them. The queries cover
 * level lookups by category, unit and level number, and the unit types each category offers a
 * survival player. The tests also check whether a player can afford a recruit, with creative mode
 * skipping the cost, and how condition strings such as player_level_3 are evaluated.
 */
package minelio.hundred_years_war.main.recruitment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/** Recruitment: the shipped category configs, what a player may see and recruit, and the level conditions. */
class RecruitmentConfigManagerTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void load() {
        // Static and run once, so all tests share the loaded configs.
        RecruitmentConfigManager.loadAllConfigs();
    }

    @Test
    void shippedConfigsLoadForEveryCategory() {
        // A lookup takes a category id, a unit id and a level number; militia at level 1 costs 5
        // and its first unit spawns the militia entity.
        RecruitmentConfig.ArmyLevelConfig militia = RecruitmentConfigManager.getArmyLevelConfig("melee_infantry", "militia", 1);
        assertNotNull(militia);
        assertEquals(5, militia.getExpCost());
        assertEquals("hundred_years_war:militia", militia.getUnits().get(0).getEntityType());
        // A missing level and an unknown unit both give null rather than throwing.
        assertNull(RecruitmentConfigManager.getArmyLevelConfig("melee_infantry", "militia", 9));
        assertNull(RecruitmentConfigManager.getArmyLevelConfig("melee_infantry", "no_such_unit", 1));

        ServerPlayer player = world.join("Recruiter", false);
        // Each unit type offered in any category must carry the default race id and at least one
        // level.
        for (RecruitmentCategory category : RecruitmentConfigManager.getAllCategories()) {
            List<RecruitmentConfig.UnitTypeConfig> units = RecruitmentConfigManager.getAvailableUnitTypes(player, category);
            for (RecruitmentConfig.UnitTypeConfig unit : units) {
                assertEquals(RecruitmentConfigManager.DEFAULT_RACE_ID, unit.getRaceId(), "race filled from the config: " + unit.getId());
                assertFalse(unit.getLevels().isEmpty());
            }
        }
        // The worker category offers a new survival player at least one unit type.
        assertFalse(RecruitmentConfigManager.getAvailableUnitTypes(player, RecruitmentCategory.fromId("worker")).isEmpty());
    }

    @Test
    void recruitingNeedsExperienceUnlessCreative() {
        ServerPlayer player = world.join("Recruiter", false);
        // A new player has level 0, so it cannot pay anything.
        assertFalse(RecruitmentConfigManager.canPlayerRecruit(player, "melee_infantry", "spear_man", 1));
        player.experienceLevel = 1; // 7 points
        // The cost is compared in experience points, not levels: 7 points are enough for militia's
        // 5 but not for spear_man's 10.
        assertFalse(RecruitmentConfigManager.canPlayerRecruit(player, "melee_infantry", "spear_man", 1), "costs 10");
        assertTrue(RecruitmentConfigManager.canPlayerRecruit(player, "melee_infantry", "militia", 1), "costs 5");
        player.experienceLevel = 0;
        // Creative mode skips the cost, but the level must still exist in the config.
        player.setGameMode(GameType.CREATIVE);
        assertTrue(RecruitmentConfigManager.canPlayerRecruit(player, "melee_infantry", "spear_man", 1));
        assertFalse(RecruitmentConfigManager.canPlayerRecruit(player, "melee_infantry", "spear_man", 2), "no such level");
    }

    @Test
    void levelConditions() {
        ServerPlayer player = world.join("Recruiter", false);
        RecruitmentConfig.ArmyLevelConfig level = new RecruitmentConfig.ArmyLevelConfig();
        // A condition's number is its suffix: player_level_3 needs level 3, and exp_required_20
        // needs 20 points. Every listed condition must hold, so level 2 fails and level 3 passes
        // both.
        level.setConditions(List.of("player_level_3", "exp_required_20"));
        player.experienceLevel = 2;
        assertFalse(RecruitmentConditionChecker.checkConditions(player, level));
        player.experienceLevel = 3; // 27 points
        assertTrue(RecruitmentConditionChecker.checkConditions(player, level));
        // A suffix that is not a number makes the condition fail rather than throw.
        level.setConditions(List.of("exp_required_x"));
        assertFalse(RecruitmentConditionChecker.checkConditions(player, level));
        // An unrecognised condition fails until a global condition of that name is set to true;
        // that global flag stays set after this test.
        level.setConditions(List.of("unknown_condition"));
        assertFalse(RecruitmentConditionChecker.checkConditions(player, level));
        RecruitmentConditionChecker.setGlobalCondition("unknown_condition", true);
        assertTrue(RecruitmentConditionChecker.checkConditions(player, level));
    }
}
