// Stand-in for the Better Combat mod net.bettercombat.client.collision.OrientedBoundingBox: only what this mod calls.
package net.bettercombat.client.collision;

public class OrientedBoundingBox {
}
