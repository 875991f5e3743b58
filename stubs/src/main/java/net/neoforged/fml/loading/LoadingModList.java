// Stand-in for NeoForge 21.1 net.neoforged.fml.loading.LoadingModList: only what this mod calls.
package net.neoforged.fml.loading;

public class LoadingModList {
}
