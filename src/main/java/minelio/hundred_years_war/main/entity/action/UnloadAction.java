/*
 * Plain, non-toggle unload action whose key-binding id is written inline.
 */
package minelio.hundred_years_war.main.entity.action;

public class UnloadAction extends Action {
    public UnloadAction() {
        super("unload", "key.hyw.unloadPassengers");
    }
}
