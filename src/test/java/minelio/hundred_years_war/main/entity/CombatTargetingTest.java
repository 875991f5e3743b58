/*
 * Runs combat units in a test world with two owner players, Red and Blue, whose relation each test
 * sets before placing units. Units are created with unit(), which also sets their home, and are
 * advanced either by tick(), which runs only the units' own ticks, or by the world's tick when
 * projectiles must fly. Tests that change the global modifier file go through config(), which
 * keeps the file's first content and reloads it after the test. Pathing work that units queue runs
 * only when a test calls executeAllTasks.
 */
package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.HoldGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/**
 * Combat units and their AI: units of hostile owners take each other as targets, friends do not;
 * swords and arrows hit; counter units' factors and the server's global modifiers apply; a unit
 * inside a siege tower stands still; members of a formation walking to their slots don't push each other;
 * a queued facing forms the units where they were last sent, not where an earlier facing stood them.
 */
class CombatTargetingTest {
    /**
     * A fresh empty folder for each test.
     */
    @TempDir
    Path dir;

    private final TestWorld world = new TestWorld();
    private ServerPlayer red;
    private ServerPlayer blue;

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @BeforeEach
    void setUp() {
        // Relations are loaded from a file that does not exist in the fresh folder, before each
        // test sets the relation it needs.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        red = world.join("Red", false);
        blue = world.join("Blue", false);
        // the owners stand far off, so only the units are in each other's range
        red.moveTo(0, 0, 500, 0f, 0f);
        blue.moveTo(0, 0, -500, 0f, 0f);
    }

    /**
     * Relative to the working directory; config() expects the file to exist, as readString throws
     * otherwise.
     */
    private static final Path CONFIG = Path.of("config/hundredyearswar/hyw_global_modifier.json5");
    private String savedConfig;

    /** The server's global modifier file with these entries, loaded as a server start loads it. */
    private void config(String entries) throws IOException {
        // The content is saved only on the first call in a test, so a test calling config twice,
        // as the archer reach test does, still gets the original file back.
        savedConfig = savedConfig != null ? savedConfig : Files.readString(CONFIG);
        Files.writeString(CONFIG, "{" + entries + "}");
        // The new values take effect for units created after this call.
        HywGlobalModifierConfig.load();
    }

    @AfterEach
    void restoreConfig() throws IOException {
        // Only a test that called config() rewrites the file and reloads it.
        if (savedConfig != null) {
            Files.writeString(CONFIG, savedConfig);
            HywGlobalModifierConfig.load();
        }
    }

    /** Health one melee hit of the attacker takes off the target. */
    private float hit(BaseCombatEntity attacker, BaseCombatEntity target) {
        float before = target.getHealth();
        attacker.doHurtTarget(target);
        // A miss, or a hit that takes nothing, gives 0.
        return before - target.getHealth();
    }

    private BaseCombatEntity unit(ServerPlayer owner, double x) {
        // Militia unless another type is given.
        return unit(HywEntityRegistry.MILITIA.get(), owner, x);
    }

    private BaseCombatEntity unit(EntityType<? extends BaseCombatEntity> type, ServerPlayer owner, double x) {
        BaseCombatEntity unit = type.create(world.level);
        unit.setOwnerUUID(owner.getUUID());
        // Every unit stands on the line z = 0, at height 0, facing yaw 0.
        unit.moveTo(x, 0, 0, 0f, 0f);
        world.level.addFreshEntity(unit);
        unit.setHomePosition(unit.blockPosition()); // it holds there, as a summoned unit does
        return unit;
    }

    private void tick(int ticks) {
        // the units' own ticks; the mod's world tick needs its chunk mixins, which the stand-ins cannot apply
        for (int i = 0; i < ticks; i++) {
            // Game time advances first, so time-based logic in the units sees one new tick each
            // round.
            world.level.setGameTime(world.level.getGameTime() + 1);
            // The entity list is copied because a unit's tick may add or remove entities while the
            // loop runs.
            for (var entity : List.copyOf(world.level.getAllEntities())) {
                if (entity instanceof BaseCombatEntity unit) {
                    unit.tick();
                }
            }
        }
    }

    @Test
    void hostileUnitsTargetEachOther() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        BaseCombatEntity r = unit(red, 0);
        BaseCombatEntity b = unit(blue, 4);
        // 60 ticks is three seconds at 20 ticks a second, with the units 4 blocks apart.
        tick(60);
        assertSame(b, r.getHywTarget());
        assertSame(r, b.getHywTarget());

    }

    @Test
    void archerArrowsHitItsTarget() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        // The floor spans both units' spots, the archer at x 0 and the target at x 10.
        world.floor(-2, -2, 12, 2);
        unit(HywEntityRegistry.ARCHER.get(), red, 0);
        BaseCombatEntity target = unit(HywEntityRegistry.MILITIA.get(), blue, 10);
        // the archer's aim is meant to scatter: it shoots until an arrow lands, a few shots at most
        for (int i = 0; i < 600 && target.getHealth() == target.getMaxHealth(); i++) {
            world.level.tick(() -> true);
        }
        assertTrue(target.getHealth() < target.getMaxHealth(), "hit by arrows: " + target.getHealth());
    }

    @Test
    void archerAimsAtASpotHigherUp() {
        // At x 0.5 the archer stands on a block centre, as the aimed spot x 8.5 does.
        ArcherEntity archer = (ArcherEntity) unit(HywEntityRegistry.ARCHER.get(), red, 0.5);
        archer.setAttackMode(RangedAttackMode.FLAT);
        for (int i = 0; i < 10; i++) {
            // Ten shots, so the mean height below is over ten arrows.
            archer.PerformRangedAttackBoth(new Vec3(8.5, 12, 0), null);
        }
        // the mean height at which the arrows pass the spot (each one's aim scatters a little)
        double heights = 0;
        // Every arrow within 20 blocks, which here is exactly the ten just shot.
        for (AbstractArrow arrow : world.level.getEntitiesOfClass(AbstractArrow.class, new AABB(-20, -20, -20, 20, 20, 20))) {
            // Each arrow steps until its next step would reach x 8.5.
            while (arrow.getX() + arrow.getDeltaMovement().x < 8.5) {
                arrow.tick();
            }
            // part is the fraction of the next step left before x 8.5, e.g. an arrow at x 8.0
            // moving 1.0 per tick gives 0.5, and its height there is y plus half of its vertical
            // motion.
            double part = (8.5 - arrow.getX()) / arrow.getDeltaMovement().x;
            heights += arrow.getY() + part * arrow.getDeltaMovement().y;
        }
        // The mean crossing height must fall within 1.5 of the aimed height 12.
        assertEquals(12, heights / 10, 1.5);
    }

    @Test
    void swordsmenSharingASpotStrikeWithTheirSwords() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        world.floor(-2, -2, 3, 2);
        // Two red units share the spot x 0, both within reach of the target at x 1.5.
        unit(red, 0).setEquipment(0);
        unit(red, 0).setEquipment(0);
        BaseCombatEntity target = unit(blue, 1.5);
        for (int i = 0; i < 200 && target.getHealth() == target.getMaxHealth(); i++) {
            tick(1);
        }
        assertTrue(target.getHealth() < target.getMaxHealth(), "struck: " + target.getHealth());
    }

    @Test
    void archerListsItsAttackModeOnce() {
        BaseCombatEntity archer = unit(HywEntityRegistry.ARCHER.get(), red, 0);
        // The attack mode action must appear exactly once among the archer's actions.
        assertEquals(1, archer.getActions().stream().filter(ArcherAttackModeAction.class::isInstance).count());
    }

    @Test
    void friendlyUnitsLeaveEachOtherAlone() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.FRIENDLY);
        BaseCombatEntity r = unit(red, 0);
        BaseCombatEntity b = unit(blue, 4);
        tick(60);
        assertNull(r.getHywTarget());
        assertNull(b.getHywTarget());
    }

    @Test
    void spearmanHitsCavalryByItsCounterFactor() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        BaseCombatEntity spearman = unit(HywEntityRegistry.SPEAR_MAN.get(), red, 0);
        // The same spearman hits a rider and then a militia, so only the target type differs
        // between the two hits.
        float onCavalry = hit(spearman, unit(HywEntityRegistry.MOUNTED_ARCHER_RIDER.get(), blue, 1));
        float onMilitia = hit(spearman, unit(blue, 1));
        assertTrue(onMilitia > 0);
        // Its counter factor against cavalry is 1.2, e.g. 5 damage on militia means 6 on the
        // rider.
        assertEquals(onMilitia * 1.2, onCavalry, 1e-4);
    }

    @Test
    void globalModifiersDoubleDamageTakenAndMaxHealth() throws IOException {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        // Both multipliers are 2.0 and apply to units created afterwards.
        config("\"globalDamageMultiplier\": 2.0, \"extraHealthMultiplier\": 2.0");
        BaseCombatEntity militia = unit(blue, 1);
        // The unit starts with twice its base max health, e.g. 40 for a base of 20.
        assertEquals(2 * militia.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), militia.getHealth(), 1e-4);
        BaseCombatEntity spearman = unit(HywEntityRegistry.SPEAR_MAN.get(), red, 0);
        // Damage taken doubles, so one hit takes twice the spearman's attack damage.
        assertEquals(2 * spearman.getAttributeValue(Attributes.ATTACK_DAMAGE), hit(spearman, militia), 1e-4);
    }

    @Test
    void archerReachFollowsTheRangedMultiplierWithinItsBounds() throws IOException {
        // The reach under the file as the test found it, read before any change.
        float reach = unit(HywEntityRegistry.ARCHER.get(), red, 0).getAttackReach();
        config("\"globalRangedAttackRangeMultiplier\": 0.5");
        // A multiplier of 0.5 halves the reach.
        assertEquals(reach * 0.5f, unit(HywEntityRegistry.ARCHER.get(), red, 0).getAttackReach(), 1e-4);
        // 5.0 lies past the bound, and the reach comes out equal to the unmodified one.
        config("\"globalRangedAttackRangeMultiplier\": 5.0");
        assertEquals(reach, unit(HywEntityRegistry.ARCHER.get(), red, 0).getAttackReach(), 1e-4);
    }

    @Test
    void unitSeatedInsideASiegeTowerTakesNoTarget() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        world.floor(-3, -3, 6, 3);
        BaseCombatEntity seated = unit(red, 0);
        // The unit rides a red siege tower standing at its own spot.
        assertTrue(seated.startRiding(unit(HywEntityRegistry.SIEGE_TOWER.get(), red, 0)));
        BaseCombatEntity b = unit(blue, 4);
        tick(60);
        assertNotNull(b.getHywTarget(), "hostile units are in range");
        assertNull(seated.getHywTarget());
    }

    @Test
    void heldUnitChasesTheTargetOfAnAttackOrderQueuedAfterTheHold() {
        world.floor(-2, -2, 16, 2);
        BaseCombatEntity held = unit(red, 0);
        BaseCombatEntity target = unit(blue, 12);
        // The hold order is given first and gets two ticks to take effect before the attack order
        // is added at the same priority.
        held.addCustomGoal(1, new HoldGoal(held));
        tick(2);
        held.addCustomGoal(1, new TargetAttackGoal(held, 1.0, held.getAttackReach(), target)); // as a queued order adds it
        for (int i = 0; i < 100; i++) {
            tick(1);
            // Paths are computed only when the queued tasks are run, so they run after every tick.
            PathingTaskManagerRegistry.getInstance().executeAllTasks();
        }
        // Past x 4 means it left its hold spot and moved toward the target at x 12.
        assertTrue(held.getX() > 4, "chased: " + held.getX());
    }

    @Test
    void unitGetsItsPathAfterRidingWhileItWasPlanned() {
        world.floor(-2, -2, 12, 2);
        BaseCombatEntity walker = unit(red, 0);
        BlockPos spot = new BlockPos(8, 0, 0);
        List<String> planned = new ArrayList<>();
        // The callback records the arrival of a path for this order.
        PathfindingUtil.moveTo(walker, spot, 1.0, () -> planned.add("first"));
        assertTrue(walker.startRiding(unit(HywEntityRegistry.SIEGE_TOWER.get(), red, 0)));
        // The path for the first order is computed while the unit rides, and its callback must not
        // run.
        PathingTaskManagerRegistry.getInstance().executeAllTasks(); // the path comes while it rides
        walker.stopRiding();
        // After dismounting, a new order for the same spot is given.
        PathfindingUtil.moveTo(walker, spot, 1.0, () -> planned.add("again"));
        PathingTaskManagerRegistry.getInstance().executeAllTasks();
        // Only the second order's callback runs.
        assertEquals(List.of("again"), planned);
    }

    @Test
    void formationGetsReadyWhenAReadyMemberDies() {
        BaseCombatEntity a = unit(red, 0);
        BaseCombatEntity b = unit(red, 1);
        BaseCombatEntity c = unit(red, 2);
        FormationManager.FormationStatus status = FormationManager.getFormationStatus(
                FormationManager.createNewFormation(new ArrayList<>(List.of(a, b, c)), false));
        status.markEntityReady(a);
        // a dies after it has been marked ready.
        a.setHealth(0f);
        status.markEntityReady(b);
        // b is ready and a is dead, but c is not yet ready.
        assertFalse(status.isFormationCompleted(), "c is still on its way");
        status.markEntityReady(c);
        assertTrue(status.isFormationCompleted());
    }

    @Test
    void formationMembersWalkingToTheirSlotsDoNotPushEachOther() {
        BaseCombatEntity a = unit(red, 0);
        BaseCombatEntity b = unit(red, 0.3);
        // The two units start 0.3 blocks apart, overlapping, and are ordered into a line at z 10.
        FormationManager.formMove(new ArrayList<>(List.of(a, b)), new BlockPos(0, 0, 10), 1, false, "line");
        tick(2); // their orders start (on the first tick, after its pushes)
        // Their distance is measured once the orders have started.
        double apart = b.getX() - a.getX();
        tick(20);
        assertTrue(a.isFormationMoveFirstStageActive());
        // While the first stage of the move is active, their distance must not change at all,
        // within 1e-9.
        assertEquals(apart, b.getX() - a.getX(), 1e-9, "still overlapping");
        // Clearing a's orders lets the usual pushing resume.
        a.clearCommandedGoals();
        tick(2);
        assertTrue(b.getX() - a.getX() > apart, "pushed apart without the order");
    }

    @Test
    void queuedFacingFormsWhereTheUnitsWereSentSince() {
        List<BaseCombatEntity> units = new ArrayList<>(List.of(unit(red, 0), unit(red, 1)));
        // A first facing, given at once, forms the units near where they stand.
        FormationManager.faceFormationByYaw(units, 0f, false, "line");
        // They are then sent to x 30.
        FormationManager.move(units, new BlockPos(30, 0, 0), 1, false);
        for (BaseCombatEntity unit : units) {
            // Moved directly to the destination, as if they had walked there.
            unit.moveTo(unit.getX() + 30, 0, 0, 0f, 0f); // they have got there
        }
        // This facing is queued behind the earlier orders instead of given at once.
        FormationManager.faceFormationByYaw(units, 90f, true, "line");
        // The first goal in the queue is the facing's formation move.
        FormMoveGoal facing = (FormMoveGoal) List.copyOf(units.get(0).getGoalQueue()).get(0).goal;
        int centreX = FormationManager.getFormationStatus(facing.getFormationUUID()).getStageOneCenter().getX();
        // The stage-one centre must lie within 2 blocks of x 30, where the units were last sent,
        // not near x 0 where the first facing formed them.
        assertEquals(30, centreX, 2, "formed at " + centreX);
    }
}
