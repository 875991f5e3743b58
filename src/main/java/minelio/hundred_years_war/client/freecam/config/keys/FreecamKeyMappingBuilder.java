/*
 * Collects the arguments for a FreecamKeyMapping through chained setters, each returning this same
 * builder, and passes them to the mapping's constructor in build(). Every build() call makes a new
 * mapping, and that constructor registers the mapping with HywInputRouter, so building twice from
 * one builder registers two mappings.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Builds a {@link FreecamKeyMapping}. The translation key defaults to "key.hyw." plus the id, the
 * category to "hyw.commands", and the key to none (-1).
 */
public final class FreecamKeyMappingBuilder {
    private final String id;
    private String translationKey;
    private String category = "hyw.commands";
    private InputConstants.Type type = InputConstants.Type.KEYSYM;
    private int defaultKey = -1;
    /**
     * Either action may stay null; FreecamKeyMapping checks each for null before running it, so a
     * mapping can have only a tap action, only a hold action, or neither.
     */
    private Runnable action;
    private HoldAction holdAction;

    private FreecamKeyMappingBuilder(String id) {
        this.id = id;
        // The translation key is derived once, here; a later translationKey() call replaces it,
        // while the id stays unchanged for getId().
        this.translationKey = "key.hyw." + id;
    }

    public static FreecamKeyMappingBuilder builder(String id) {
        return new FreecamKeyMappingBuilder(id);
    }

    public FreecamKeyMappingBuilder translationKey(String translationKey) {
        this.translationKey = translationKey;
        return this;
    }

    public FreecamKeyMappingBuilder category(String category) {
        this.category = category;
        return this;
    }

    public FreecamKeyMappingBuilder type(InputConstants.Type type) {
        this.type = type;
        return this;
    }

    /**
     * A key code of -1 leaves the mapping unbound.
     */
    public FreecamKeyMappingBuilder defaultKey(int keyCode) {
        this.defaultKey = keyCode;
        return this;
    }

    public FreecamKeyMappingBuilder action(Runnable action) {
        this.action = action;
        return this;
    }

    public FreecamKeyMappingBuilder holdAction(HoldAction holdAction) {
        this.holdAction = holdAction;
        return this;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Setters called after this line do not affect the mapping already returned.
     */
    public FreecamKeyMapping build() {
        return new FreecamKeyMapping(this.translationKey, this.type, this.defaultKey, this.category, this.action, this.holdAction);
    }
}
