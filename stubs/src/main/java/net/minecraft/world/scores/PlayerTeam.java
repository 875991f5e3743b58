// Stand-in for Minecraft 1.21.1 net.minecraft.world.scores.PlayerTeam: only what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() { return this.scoreboard; }

    public String getName() { return this.name; }

    public Component getDisplayName() { return this.displayName; }

    /**
     * Unlike Minecraft, this rejects no null name, and none of the setters here tell the
     * scoreboard that the team changed.
     */
    public void setDisplayName(Component displayName) { this.displayName = displayName; }

    public Collection<String> getPlayers() { return this.players; }

    public boolean isAllowFriendlyFire() { return this.allowFriendlyFire; }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) { this.allowFriendlyFire = allowFriendlyFire; }

    public boolean canSeeFriendlyInvisibles() { return this.seeFriendlyInvisibles; }

    public void setSeeFriendlyInvisibles(boolean seeFriendlyInvisibles) { this.seeFriendlyInvisibles = seeFriendlyInvisibles; }

    public ChatFormatting getColor() { return this.color; }

    public void setColor(ChatFormatting color) { this.color = color; }

    public boolean isAlliedTo(@Nullable PlayerTeam team) { return team != null && this == team; }
}
