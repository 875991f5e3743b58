// Stand-in for the Better Combat mod net.bettercombat.api.ComboState: only what this mod calls.
package net.bettercombat.api;

public record ComboState(int current, int total) {
}
