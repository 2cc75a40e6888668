package cfg;

/**
 * Status of the map tile packs on a head unit.
 */
public class MapStatus {

    private final long time;

    private final int zoomLevel;

    private final int hipsterPct;

    private final byte sourceId;

    /**
     * Boxed, so it may be null; toString then prints "null".
     */
    private final Long mapAgeS;

    public MapStatus(long time, int zoomLevel, int hipsterPct, byte sourceId, Long mapAgeS) {
        this.time = time;
        this.zoomLevel = zoomLevel;
        this.hipsterPct = hipsterPct;
        this.sourceId = sourceId;
        this.mapAgeS = mapAgeS;
    }

    /**
     * @return the id of the tile pack: its source id
     */
    public long getId() {
        // The byte is sign-extended, so a source id byte of 0xFF gives -1, not 255.
        return sourceId;
    }

    @Override
    public String toString() {
        return "MapStatus [time=" + time + " zoomLevel=" + zoomLevel + " hipsterPct=" + hipsterPct + " sourceId="
                + sourceId + " mapAgeS=" + mapAgeS + "]";
    }
}
