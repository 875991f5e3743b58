// Stand-in for Minecraft 1.21.1 net.minecraft.world.scores.Scoreboard: only what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable
    public PlayerTeam getPlayerTeam(String name) { return this.teamsByName.get(name); }

    /**
     * Unlike Minecraft, adding or removing a team here calls no onTeamAdded or onTeamRemoved hook,
     * so nothing else hears of the change.
     */
    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = this.getPlayerTeam(name);
        if (team != null) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        team = new PlayerTeam(this, name);
        this.teamsByName.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        this.teamsByName.remove(team.getName());
        for (String player : team.getPlayers()) {
            this.teamsByPlayer.remove(player);
        }
    }

    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        if (this.getPlayersTeam(playerName) != null) {
            this.removePlayerFromTeam(playerName);
        }
        this.teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    public boolean removePlayerFromTeam(String playerName) {
        PlayerTeam team = this.getPlayersTeam(playerName);
        if (team != null) {
            this.removePlayerFromTeam(playerName, team);
            return true;
        }
        return false;
    }

    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (this.getPlayersTeam(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        this.teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }

    public Collection<String> getTeamNames() { return this.teamsByName.keySet(); }

    public Collection<PlayerTeam> getPlayerTeams() { return this.teamsByName.values(); }

    @Nullable
    public PlayerTeam getPlayersTeam(String playerName) { return this.teamsByPlayer.get(playerName); }
}
