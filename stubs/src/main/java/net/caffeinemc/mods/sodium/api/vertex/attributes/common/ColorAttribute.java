// Stand-in for the Sodium mod net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute: only what this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

public class ColorAttribute {
}
