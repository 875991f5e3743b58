// Stand-in for Minecraft 1.21.1 com.mojang.math.Axis: only what this mod calls.
package com.mojang.math;

public class Axis {
}
