/*
 * Declares a visitor-style contract that turns values into a result of type R, with one overload
 * per primitive, per primitive array, for String, for any Object, and for a named stream of
 * properties. The default overload for an Examinable feeds that object's name and property stream
 * into the named-properties overload, so implementors only write the abstract methods.
 */
package com.pellarix.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Examiner<R> {

    /**
     * Receives a name plus its property stream; the default Examinable overload below routes every
     * Examinable through here.
     */
    @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

    /**
     * The Object overload is chosen only when no more specific overload matches the static type.
     */
    @NotNull R examine(final @Nullable Object value);

    // primitive types

    @NotNull
    R examine(final boolean value);

    @NotNull
    R examine(final boolean @Nullable []values);

    @NotNull
    R examine(final byte value);

    @NotNull
    R examine(final byte @Nullable []values);

    @NotNull
    R examine(final char value);

    @NotNull
    R examine(final char @Nullable []values);

    @NotNull
    R examine(final double value);

    @NotNull
    R examine(final double @Nullable []values);

    @NotNull
    R examine(final float value);

    @NotNull
    R examine(final float @Nullable []values);

    @NotNull
    R examine(final int value);

    @NotNull
    R examine(final int @Nullable []values);

    @NotNull
    R examine(final long value);

    @NotNull
    R examine(final long @Nullable []values);

    @NotNull
    R examine(final short value);

    @NotNull
    R examine(final short @Nullable []values);

    @NotNull R examine(final @Nullable String value);

    /**
     * Delegates instead of reading the object itself, so an Examinable is handled exactly as its
     * name and properties would be.
     */
    default @NotNull R examine(final @NotNull Examinable examinable) {
        return this.examine(examinable.examinableName(), examinable.examinableProperties());
    }
}
