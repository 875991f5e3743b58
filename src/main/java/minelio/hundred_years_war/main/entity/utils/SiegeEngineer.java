package minelio.hundred_years_war.main.entity.utils;

/**
 * Marks a unit that can crew siege engines: only engineers may take the operator seat of an
 * engineer-operated siege engine, and an engineer riding the engine it operates lets the engine
 * drive its movement. Crewing means riding the engine, so an engineer is {@link Mountable}.
 */
public interface SiegeEngineer extends Mountable {
}
