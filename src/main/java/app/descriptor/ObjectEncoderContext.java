package app.descriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Context used when invoking {@link ObjectEncoder}s. It allows for emitting the name of the field
 * as well as its associated value.
 */
public interface ObjectEncoderContext {
    /**
     * Writes a field that contains a nested object.
     *
     * @param field The name of the field that is being encoded.
     * @param obj The object to encode.
     */
    @NonNull ObjectEncoderContext writeObject(@NonNull FieldDescriptor field, @Nullable Object obj);

    /**
     * Writes an integer field.
     *
     * @param field The name of the field that is being encoded.
     * @param value The int to encode.
     */
    @NonNull ObjectEncoderContext writeInt(@NonNull FieldDescriptor field, int value);

    /**
     * Writes a long field.
     *
     * @param field The name of the field that is being encoded.
     * @param value The long to encode.
     */
    @NonNull ObjectEncoderContext writeLong(@NonNull FieldDescriptor field, long value);

    /**
     * Writes a boolean field.
     *
     * @param field The name of the field that is being encoded.
     * @param value The boolean to encode.
     */
    @NonNull ObjectEncoderContext writeBoolean(@NonNull FieldDescriptor field, boolean value);
}
