// Stand-in for NeoForge 21.1 net.neoforged.fml.ModList: only what this mod calls.
package net.neoforged.fml;

public class ModList {
}
