// Stand-in for DataFixerUpper com.mojang.serialization.MapCodec: only what this mod calls.
package com.mojang.serialization;

/**
 * Empty and concrete in this stub; DataFixerUpper's MapCodec is abstract and carries the encode
 * and decode methods.
 */
public class MapCodec<T> {
}
