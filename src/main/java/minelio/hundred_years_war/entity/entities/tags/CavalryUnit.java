package minelio.hundred_years_war.entity.entities.tags;

// Unit identifier tags
public interface CavalryUnit {}
