// Stand-in for the Better Combat mod net.bettercombat.client.animation.PlayerAttackAnimatable: only what this mod calls.
package net.bettercombat.client.animation;

public class PlayerAttackAnimatable {
}
