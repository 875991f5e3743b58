// Stand-in for NeoForge 21.1 net.neoforged.fml.common.Mod: only what this mod calls.
package net.neoforged.fml.common;

public @interface Mod {
}
