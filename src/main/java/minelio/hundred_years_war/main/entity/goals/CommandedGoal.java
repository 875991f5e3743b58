/*
 * Contract for commanded goals: advance the command chain and rebind to another entity.
 */
package minelio.hundred_years_war.main.entity.goals;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public interface CommandedGoal {
    void executeNext();
    void updateEntityReference(BaseCombatEntity newEntity);
}
