// Stand-in for NeoForge 21.1 net.neoforged.fml.common.Mod: only what this mod calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks a mod's entry class; the loader constructs it with the mod's bus. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides the class is constructed on. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
