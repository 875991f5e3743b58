// Stand-in for the Better Combat mod net.bettercombat.logic.AnimatedHand: only what this mod calls.
package net.bettercombat.logic;

public enum AnimatedHand {
    MAIN_HAND,
    OFF_HAND,
    TWO_HANDED
}
