package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** Combat units and their AI: units of hostile owners take each other as targets, friends do not; swords and arrows hit. */
class CombatTargetingTest {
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
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        red = world.join("Red", false);
        blue = world.join("Blue", false);
        // the owners stand far off, so only the units are in each other's range
        red.moveTo(0, 0, 500, 0f, 0f);
        blue.moveTo(0, 0, -500, 0f, 0f);
    }

    private BaseCombatEntity unit(ServerPlayer owner, double x) {
        return unit(HywEntityRegistry.MILITIA.get(), owner, x);
    }

    private BaseCombatEntity unit(EntityType<? extends BaseCombatEntity> type, ServerPlayer owner, double x) {
        BaseCombatEntity unit = type.create(world.level);
        unit.setOwnerUUID(owner.getUUID());
        unit.moveTo(x, 0, 0, 0f, 0f);
        world.level.addFreshEntity(unit);
        unit.setHomePosition(unit.blockPosition()); // it holds there, as a summoned unit does
        return unit;
    }

    private void tick(int ticks) {
        // the units' own ticks; the mod's world tick needs its chunk mixins, which the stand-ins cannot apply
        for (int i = 0; i < ticks; i++) {
            world.level.setGameTime(world.level.getGameTime() + 1);
            for (var entity : java.util.List.copyOf(world.level.getAllEntities())) {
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
        tick(60);
        assertSame(b, r.getHywTarget());
        assertSame(r, b.getHywTarget());

    }

    @Test
    void archerArrowsHitItsTarget() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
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
    void swordsmenSharingASpotStrikeWithTheirSwords() {
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationType.HOSTILE);
        world.floor(-2, -2, 3, 2);
        unit(red, 0).setEquipment(0);
        unit(red, 0).setEquipment(0);
        BaseCombatEntity target = unit(blue, 1.5);
        for (int i = 0; i < 200 && target.getHealth() == target.getMaxHealth(); i++) {
            tick(1);
        }
        assertTrue(target.getHealth() < target.getMaxHealth(), "struck: " + target.getHealth());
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
}
