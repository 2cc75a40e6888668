package ant;

/**
 * Base of the decoded ANT data pages; each family of pages names its own page types.
 */
public abstract class WelraRex {

    /**
     * Only subclasses call this; each names its own page types.
     */
    protected WelraRex() {
    }
}
