// Stand-in for NeoForge 21.1 net.neoforged.neoforge.common.NeoForge: only what this mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
