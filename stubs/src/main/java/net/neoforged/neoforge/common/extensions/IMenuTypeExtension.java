// Stand-in for NeoForge 21.1 net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what this mod calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
