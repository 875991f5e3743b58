// Stand-in for the Better Combat mod net.bettercombat.logic.AnimatedHand: only what this mod calls.
package net.bettercombat.logic;

public class AnimatedHand {
}
