package minelio.hundred_years_war.entity.entities.tags;

// Counter tags for damage processing
public interface CounterLight {
    /**
     * Same modifier pair as CounterHeavy, kept as a separate tag for damage processing.
     */
    double getLightDamageModifier();
    double getHeavyDamageModifier();
}
