/*
 * Multi-state action that keeps a wrapped index into its own copy of state keys. It uses the plain
 * constructor, so its mode lives in stateIndex rather than currentState.
 */
package minelio.hundred_years_war.main.entity.action;

public class ModeAction extends Action {
    private final String[] stateKeys;
    private int stateIndex;

    public ModeAction(String name, String keyBindingId, String[] stateKeys, int initialIndex) {
        super(name, keyBindingId);
        // Cloning keeps later edits to the caller's array out, and null becomes an empty array.
        this.stateKeys = stateKeys != null ? stateKeys.clone() : new String[0];
        setStateIndex(initialIndex);
    }

    public String getStateKey() {
        // With no keys the index stays 0, so the array is never read here.
        if (stateKeys.length == 0) {
            return "";
        }
        return stateKeys[stateIndex];
    }

    public int getStateIndex() {
        return stateIndex;
    }

    public void setStateIndex(int index) {
        if (stateKeys.length == 0) {
            stateIndex = 0;
            return;
        }

        // Wraps both ways: with three keys, 4 becomes 1, and -1 gives -1 % 3 = -1, which then
        // becomes 2.
        int normalized = index % stateKeys.length;
        if (normalized < 0) {
            normalized += stateKeys.length;
        }
        stateIndex = normalized;
    }

    public int getStateCount() {
        return stateKeys.length;
    }

}
