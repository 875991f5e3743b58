/*
 * Each test sends team packets through PacketLoop on behalf of a joined player, then checks the
 * decoded reply or RelationSystem's team and relation state. Team creation is tested for success
 * and for its refusals: too short, too long, and a duplicate name. A second test walks a member's
 * lifecycle: applying, being accepted, promotion, the rule that the owner cannot be removed, and
 * removal. The last test shows that a relation set toward a team applies to the team's members.
 * RelationSystem is reached through static calls, so each test first reloads it from a file in a
 * fresh temporary directory.
 */
package minelio.hundred_years_war.main.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamJoinRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamManageRequestPacket;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * The packet path: a client's request encoded by its registered encoder, carried by the one
 * payload type through its stream codec, handed by the payload registration to the packet's
 * handler, and the reply sent back.
 */
class TeamPacketsTest {
    /**
     * JUnit supplies a new empty directory for each test.
     */
    @TempDir
    Path dir;

    private final TestWorld world = new TestWorld();
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // The named file is never written, so each test starts from whatever RelationSystem loads
        // for a missing file; the later count of exactly one team depends on that starting with no
        // teams.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        PacketLoop.reset();
        player = world.join("Founder", false);
    }

    @Test
    void createTeamRequestReachesHandlerAndIsAnswered() {
        PacketLoop.sendToServer(new TeamCreateRequestPacket("Lancaster"), player);

        TeamCreateResponsePacket reply = PacketLoop.lastSent(TeamCreateResponsePacket.class, TeamCreateResponsePacket::decode);
        assertNotNull(reply);
        assertTrue(reply.isSuccess());
        // The team UUID carried in the reply is the key under which RelationSystem stored the new
        // team, and the sender is recorded as its owner.
        TeamRelationData team = RelationSystem.getTeamRelationData(reply.getTeamUUID());
        assertNotNull(team);
        assertEquals("Lancaster", team.getTeamName());
        assertEquals(TeamRelationData.MemberType.OWNER, team.getMemberType(player.getUUID()));
    }

    @Test
    void badNamesAreRefusedInOrder() {
        // "ab" has 2 characters and 21 x's is too long, so accepted lengths lie between them;
        // "York" (4) and "Lancaster" (9) both pass.
        PacketLoop.sendToServer(new TeamCreateRequestPacket("ab"), player);
        TeamCreateResponsePacket reply = PacketLoop.lastSent(TeamCreateResponsePacket.class, TeamCreateResponsePacket::decode);
        assertFalse(reply.isSuccess());
        assertEquals("team_name_too_short", reply.getMessage());

        PacketLoop.sendToServer(new TeamCreateRequestPacket("x".repeat(21)), player);
        assertEquals("team_name_too_long", PacketLoop.lastSent(TeamCreateResponsePacket.class, TeamCreateResponsePacket::decode).getMessage());

        PacketLoop.sendToServer(new TeamCreateRequestPacket("York"), player);
        // The second request with the same name is refused as a duplicate; the team count of 1
        // below shows that none of the refusals created a team.
        PacketLoop.sendToServer(new TeamCreateRequestPacket("York"), player);
        assertEquals("team_name_exists", PacketLoop.lastSent(TeamCreateResponsePacket.class, TeamCreateResponsePacket::decode).getMessage());
        assertEquals(1, RelationSystem.getAllTeams().size());
    }

    @Test
    void applyAcceptPromoteAndOwnerProtection() {
        java.util.List<String> ownerMessages = new java.util.ArrayList<>();
        java.util.List<String> applicantMessages = new java.util.ArrayList<>();
        ServerPlayer owner = world.join("Owner", false, ownerMessages);
        ServerPlayer applicant = world.join("Applicant", false, applicantMessages);
        // The team is created directly through RelationSystem rather than by packet, so only the
        // join and manage packets are under test here.
        TeamRelationData team = RelationSystem.createTeam("Valois", owner.getUUID());
        java.util.UUID id = team.getUUID();

        PacketLoop.sendToServer(new TeamJoinRequestPacket(id), applicant);
        assertTrue(team.hasApplication(applicant.getUUID()));
        assertTrue(ownerMessages.contains("message.hundred_years_war.new_application"), "admins are told");
        // A repeated application is refused with already_applied instead of being recorded twice.
        PacketLoop.sendToServer(new TeamJoinRequestPacket(id), applicant);
        assertTrue(applicantMessages.contains("message.hundred_years_war.already_applied"));

        // The action is chosen by the string "accept", "promote" or "remove", and the last
        // argument names the player it acts on.
        PacketLoop.sendToServer(new TeamManageRequestPacket(id, "accept", applicant.getUUID()), owner);
        assertEquals(TeamRelationData.MemberType.MEMBER, team.getMemberType(applicant.getUUID()));
        // Acceptance also sets the relation between the owner and the new member to FRIENDLY.
        assertEquals(RelationSystem.RelationType.FRIENDLY, RelationSystem.getRelation(owner.getUUID(), applicant.getUUID()));

        // The applicant is only a MEMBER at this point, so its attempt to promote the owner is
        // ignored and the owner stays OWNER.
        PacketLoop.sendToServer(new TeamManageRequestPacket(id, "promote", owner.getUUID()), applicant);
        assertEquals(TeamRelationData.MemberType.OWNER, team.getMemberType(owner.getUUID()), "a member may not manage");
        PacketLoop.sendToServer(new TeamManageRequestPacket(id, "promote", applicant.getUUID()), owner);
        assertEquals(TeamRelationData.MemberType.ADMIN, team.getMemberType(applicant.getUUID()));
        // The applicant is now an ADMIN and still cannot remove the owner.
        PacketLoop.sendToServer(new TeamManageRequestPacket(id, "remove", owner.getUUID()), applicant);
        assertTrue(team.isMember(owner.getUUID()), "nobody removes the owner");
        PacketLoop.sendToServer(new TeamManageRequestPacket(id, "remove", applicant.getUUID()), owner);
        assertFalse(team.isMember(applicant.getUUID()));
        // After removal, the former member's relation toward the team id falls back to NEUTRAL.
        assertEquals(RelationSystem.RelationType.NEUTRAL, RelationSystem.getRelation(applicant.getUUID(), id));
    }

    @Test
    void relationTowardsATeamReachesEveryMember() {
        ServerPlayer knight = world.join("Knight", false);
        TeamRelationData team = RelationSystem.createTeam("Burgundy", knight.getUUID());
        // RelationUpdatePacket collects any number of target and relation pairs; this one holds a
        // single entry, toward the team's UUID.
        RelationUpdatePacket update = new RelationUpdatePacket();
        update.addRelationUpdate(team.getUUID(), RelationSystem.RelationType.HOSTILE);
        PacketLoop.sendToServer(update, player);
        assertEquals(RelationSystem.RelationType.HOSTILE, RelationSystem.getRelation(player.getUUID(), team.getUUID()));
        // The relation set toward the team is also seen from the team's member toward the sender.
        assertEquals(RelationSystem.RelationType.HOSTILE, RelationSystem.getRelation(knight.getUUID(), player.getUUID()));
    }
}
