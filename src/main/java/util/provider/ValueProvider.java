package util.provider;

/**
 * Provides values created by a factory.
 */
public interface ValueProvider {
    <T> T provide(Factory<T> factory);

    /**
     * Creates the value on request. provide returns whatever type the factory produces.
     */
    public interface Factory<T> {
        T create();
    }
}
