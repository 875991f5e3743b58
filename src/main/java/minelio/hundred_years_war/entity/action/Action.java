/*
 * Base type for unit commands, each with a display name and a key binding id. The two-argument
 * constructor makes a momentary action whose state stays false. The three-argument one makes a
 * toggle action that starts in the given state.
 */
package minelio.hundred_years_war.entity.action;

public abstract class Action {

    protected String name;
    protected String keyBindingId;
    protected boolean isToggleAction;
    protected boolean currentState;

    public Action(String name, String keyBindingId) {
        this.name = name;
        this.keyBindingId = keyBindingId;
        this.isToggleAction = false;
        this.currentState = false;
    }

    public Action(String name, String keyBindingId, boolean initialState) {
        this.name = name;
        this.keyBindingId = keyBindingId;
        this.isToggleAction = true;
        this.currentState = initialState;
    }

    public String getName() {
        return name;
    }

    public String getKeyBindingId() {
        return keyBindingId;
    }

    public boolean isToggleAction() {
        return isToggleAction;
    }

    public boolean getCurrentState() {
        return currentState;
    }

    public void setCurrentState(boolean state) {
        this.currentState = state;
    }

    /**
     * Only toggle actions flip here, while setCurrentState writes the state for either kind.
     */
    public void toggleState() {
        if (isToggleAction) {
            currentState = !currentState;
        }
    }

    /**
     * Matches on runtime class alone, so two instances of one subclass match whatever their state;
     * a null argument throws.
     */
    public boolean isSameType(Action other) {
        return this.getClass().equals(other.getClass());
    }

}
