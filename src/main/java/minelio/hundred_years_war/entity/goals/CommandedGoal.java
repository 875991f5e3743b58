/*
 * Contract for goals that run a next step and can swap their mob reference.
 */
package minelio.hundred_years_war.entity.goals;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

public interface CommandedGoal {

    void executeNext();

    void updateEntityReference(BaseCombatEntity mob);
}
