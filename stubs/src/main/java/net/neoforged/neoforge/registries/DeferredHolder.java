// Stand-in for NeoForge 21.1 net.neoforged.neoforge.registries.DeferredHolder: only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
