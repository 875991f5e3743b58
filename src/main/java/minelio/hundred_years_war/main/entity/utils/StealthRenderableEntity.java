package minelio.hundred_years_war.main.entity.utils;

/**
 * A unit that can be stealthed; while it is, the client draws it translucent for those allowed to
 * see it and not at all for others.
 */
public interface StealthRenderableEntity {
    /**
     * Read by the client when drawing; true turns on the stealth drawing rules.
     */
    boolean isStealthedForRendering();
}
