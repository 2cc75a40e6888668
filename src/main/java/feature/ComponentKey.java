package feature;

/**
 * Identifies one battery component of a sensor: its component code and its index among
 * components of that code.
 */
public final class ComponentKey {

    private final int componentCode;

    private final int index;

    public ComponentKey(int componentCode, int index) {
        this.componentCode = componentCode;
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComponentKey)) {
            return false;
        }
        final ComponentKey other = (ComponentKey) obj;
        return componentCode == other.componentCode && index == other.index;
    }

    @Override
    public int hashCode() {
        return componentCode * 31 + index;
    }

    @Override
    public String toString() {
        return "ComponentKey [" + componentCode + ":" + index + "]";
    }
}
