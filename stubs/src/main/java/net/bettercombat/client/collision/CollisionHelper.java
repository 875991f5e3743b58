// Stand-in for the Better Combat mod net.bettercombat.client.collision.CollisionHelper: only what this mod calls.
package net.bettercombat.client.collision;

public class CollisionHelper {
}
