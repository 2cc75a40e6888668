/*
 * Describes a named field together with at most one annotation per annotation type, keyed by that
 * type. Instances come from create, which attaches no properties, or from the builder, whose
 * addProperty calls collect annotations that build then freezes into a copied, unmodifiable map.
 * Equality and hashing cover both the name and the property map, so two descriptors with the same
 * name but different annotations are not equal.
 */
package app.descriptor;

import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    private final String name;
    /**
     * Keyed by annotation type; build stores either the shared empty map or an unmodifiable copy,
     * so the map cannot change after construction.
     */
    private final Map<Class<?>, Object> properties;

    public static FieldDescriptorBuilder builder(String name) {
        return new FieldDescriptorBuilder(name);
    }

    public static FieldDescriptor create(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    /** The name of this field. */
    public String getName() {
        return name;
    }

    /** Return a specific property for this field (or null). */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Annotation> T getProperty(Class<T> valueType) {
        // The cast holds because addProperty files each value under its own annotationType; a type
        // that was never added yields null.
        return (T) properties.get(valueType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor rhs = (FieldDescriptor) obj;

        // Requires a non-null name, as does hashCode.
        return name.equals(rhs.name) && properties.equals(rhs.properties);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
    }

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static final class FieldDescriptorBuilder {
        private final String name;
        private Map<Class<?>, Object> properties = null;

        FieldDescriptorBuilder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            String name = this.name;
            Map<Class<?>, Object> properties =
                    this.properties == null
                            ? Collections.<Class<?>, Object>emptyMap()
                            : Collections.unmodifiableMap(new HashMap<Class<?>, Object>(this.properties));
            return new FieldDescriptor(name, properties);
        }

        @SuppressWarnings("unchecked")
        public <T extends Annotation> FieldDescriptorBuilder addProperty(T property) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // A second annotation of the same type replaces the first.
            properties.put(property.annotationType(), property);
            return this;
        }
    }
}
