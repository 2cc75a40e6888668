/*
 * Holds one display page: its type, id, default zoom level, enabled flag, title, an ordered list
 * of field types, and two type-specific settings (map elevation profile and pedal monitor graph
 * type). Pages are built by decode from a binary record or by fromJson, and written back by encode
 * and toJson. Encode writes fields in the same order decode reads them, so a page survives a
 * binary round trip, while the JSON form carries neither type-specific setting. The edit methods
 * change the field list in place, and getCruxDefnTypes and getCruxDefns hand out new lists.
 */
package com.ralrevio.crux.display;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import app.codec.BinaryEncoder;

import java.util.Iterator;

import app.logging.TagLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.ArrayQueue;

/**
 * Crux Display Page Configuration - the page type, its ID and the ordered {@link CruxDefnType}'s shown on it.
 */
public final class CruxDisplayPage {

    private static final TagLogger log = new TagLogger("CruxDisplayPage");

    private final CruxDisplayPageType mCruxDisplayPageType;

    private final int mId;

    /**
     * The order here is kept by encode, decode and both JSON methods, and every index-based edit
     * acts on it; addDefn keeps it free of duplicates, but decode, fromJson and replaceDefn add
     * entries without that check.
     */
    private final ArrayQueue<CruxDefnType> mCruxDefnTypes = new ArrayQueue<>();

    private final int mDefaultZoomLevel;

    private boolean mEnabled = true;

    private String mTitle = "";

    /**
     * Carried through encode and decode only for BOLTAPP_MAP pages; other types leave it false.
     */
    private boolean mMapShowElevationProfile; // BOLTAPP_MAP only

    /**
     * Holds a CruxPedalMonitorGraphType value; the constructor sets NONE for every page type
     * except BOLTAPP_PEDAL_MONITOR.
     */
    @CruxPedalMonitorGraphType.CruxPedalMonitorGraphTypeEnum
    private int mCruxPedalMonitorGraphType;  // BOLTAPP_PEDAL_MONITOR only

    /**
     * Starts with an empty field list, enabled true and an empty title; decode and fromJson fill
     * in the rest afterwards.
     */
    public CruxDisplayPage(CruxDisplayPageType cruxDisplayPageType, int id, int defaultZoomLevel) {
        mId = id;
        mCruxDisplayPageType = cruxDisplayPageType;
        mDefaultZoomLevel = defaultZoomLevel;
        mMapShowElevationProfile = false;

        switch (cruxDisplayPageType) {
            case BOLTAPP_PEDAL_MONITOR:
                mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
                break;
            default:
                mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.NONE;
                break;
        }
    }

    /**
     * Reads, in this order, the format byte, a 16-bit page id, a type code byte, a zoom byte, the
     * enabled flag, the title, a 16-bit page config word, a count byte and then that many 16-bit
     * field codes. Returns null when the type code is unknown.
     */
    public static CruxDisplayPage decode(Decoder d) {
        d.expectFormat(FORMAT);
        int pageId = d.readUnsignedShort();
        int cruxDisplayPageTypeCode = d.readUnsignedByte();
        int defaultZoomLevel = d.readUnsignedByte();
        boolean enabled = d.readBoolean();
        String title = d.readString();
        int pageSpecificCfgData = d.readUnsignedShort();

        int nDefns = d.readUnsignedByte();
        ArrayQueue<CruxDefnType> cruxDefnTypes = new ArrayQueue<>();

        // Unknown field codes are logged and skipped, so the page keeps the others and can end up
        // with fewer than nDefns entries.
        for (int i = 0; i < nDefns; i++) {
            int cruxDefnTypeCode = d.readUnsignedShort();
            CruxDefnType cruxDefnType = CruxDefnType.fromCode(cruxDefnTypeCode);
            if (cruxDefnType != null) {
                cruxDefnTypes.add(cruxDefnType);
            } else {
                log.error("decode unexpected defnCode " + cruxDefnTypeCode);
                // NON FATAL
            }
        }

        // The type is checked only after the field loop, so the decoder has already read past this
        // whole record when null is returned.
        CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(cruxDisplayPageTypeCode);
        if (cruxDisplayPageType == null) {
            log.error("decode unexpected typeCode " + cruxDisplayPageTypeCode);
            return null;
        }

        CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, pageId, defaultZoomLevel);
        cruxDisplayPage.mEnabled = enabled;
        cruxDisplayPage.mTitle = title;
        cruxDisplayPage.mCruxDefnTypes.addAll(cruxDefnTypes);

        switch (cruxDisplayPageType) {

            case BOLTAPP_MAP:
                // Bit 0 is inverted: 0x0000 gives true (show the profile) and 0x0001 gives false,
                // matching what encode writes.
                cruxDisplayPage.mMapShowElevationProfile = ((pageSpecificCfgData & 0x1) == 0);
                break;

            case BOLTAPP_PEDAL_MONITOR:
                // Only the low three bits count: 0x0005 gives 5, which is valid, while 0xFFFF
                // gives 7 and 0x0000 gives NONE, and both of those are rejected and replaced by
                // FORCE_VECTORS_POWER_LR.
                int cruxPedalMonitorGraphType = (pageSpecificCfgData & BIT_MASK_CRUX_PEDAL_MONITOR_GRAPH_TYPE);
                if (CruxPedalMonitorGraphType.isValid(cruxPedalMonitorGraphType)) {
                    cruxDisplayPage.mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
                } else {
                    log.warn("decode pageSpecificCfgData invalid", pageSpecificCfgData, cruxPedalMonitorGraphType);
                    cruxDisplayPage.mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
                }
                break;

            default:
                // no per page config
                break;
        }

        return cruxDisplayPage;
    }

    /**
     * @return the passed JSO as a {@link CruxDisplayPage}.
     * @throws JSONException if the JSO is not a {@link CruxDisplayPage}.
     */
    public static CruxDisplayPage fromJson(JSONObject jso) throws JSONException {
        // Every key read here must be present, or org.json throws JSONException. An unknown field
        // code throws, whereas decode skips it. The map and pedal monitor settings are not read,
        // so they keep the constructor defaults.
        int id = jso.getInt("id");

        int typeCode = jso.getInt("type");
        CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
        if (cruxDisplayPageType == null) throw new JSONException("Unexpected typeCode " + typeCode);

        int defaultZoomLevel = jso.getInt("zoomLevel");
        CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, defaultZoomLevel);

        cruxDisplayPage.mEnabled = jso.getBoolean("enabled");

        String title = jso.getString("title");
        cruxDisplayPage.mTitle = title != null ? title : "";

        JSONArray defnsArray = jso.getJSONArray("defns");
        if (defnsArray != null) {
            for (int i = 0, n = defnsArray.length(); i < n; i++) {
                int cruxDefnTypeCode = defnsArray.getInt(i);
                CruxDefnType cruxDefnType = CruxDefnType.fromCode(cruxDefnTypeCode);
                if (cruxDefnType == null) throw new JSONException("Unexpected defnCode " + cruxDefnTypeCode);
                cruxDisplayPage.mCruxDefnTypes.add(cruxDefnType);
            }
        }

        return cruxDisplayPage;
    }

    /**
     * A type already on the page leaves the list unchanged and returns false. An index past the
     * end is clamped: with 3 fields and index 10, the type goes in at position 3 and is appended.
     */
    public boolean addDefn(CruxDefnType cruxDefnType, int index) {
        if (mCruxDefnTypes.contains(cruxDefnType)) {
            log.warn("addDefn", cruxDefnType, "already exists");
            return false;
        }

        int position = Math.min(index, mCruxDefnTypes.size());

        log.info("addDefn", cruxDefnType, "to index", position);

        mCruxDefnTypes.add(position, cruxDefnType);

        return true;
    }

    public void clearDefns() {
        mCruxDefnTypes.clear();
    }

    /**
     * True as soon as the category's own contains test accepts any field, and false for an empty
     * page. removeAll instead compares CruxDefnCategory.fromDefn results.
     */
    public boolean contains(CruxDefnCategory cruxDefnCategory) {
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            if (cruxDefnCategory.contains(cruxDefnType)) return true;
        }
        return false;
    }

    public boolean containsDefn(CruxDefnType cruxDefnType) {
        return mCruxDefnTypes.contains(cruxDefnType);
    }

    public void encode(BinaryEncoder e) {
        // Page types with no per-page setting send 0xFFFF, and decode ignores the word for those
        // types.
        int cfgData = CRUX_DISPLAY_PAGE_POS_CONFIG_DATA_INVALID;
        switch (mCruxDisplayPageType) {

            case BOLTAPP_MAP:
                // The inverse of decode: a shown profile is written as 0 and a hidden one as 1.
                cfgData = (mMapShowElevationProfile ? 0x0 : 0x1) & CRUX_DISPLAY_PAGE_WIDTH_MASK;
                break;

            case BOLTAPP_PEDAL_MONITOR:
                // Keeps only the low three bits of the graph type, so TORQUE_CHART_EFFICIENCY_LR
                // (6) is written as 0x0006.
                cfgData = (mCruxPedalMonitorGraphType & BIT_MASK_CRUX_PEDAL_MONITOR_GRAPH_TYPE) & CRUX_DISPLAY_PAGE_WIDTH_MASK;
                break;

            default:
                // no per page config
                break;
        }

        e.writeByte(FORMAT);
        e.writeUint16(mId);
        e.writeUint8(mCruxDisplayPageType.getCode());
        e.writeUint8(mDefaultZoomLevel);
        e.writeBoolean(mEnabled);
        e.writeString(mTitle);
        e.writeUint16(cfgData);
        // The count takes one byte, as decode reads it with readUnsignedByte, so the count and the
        // codes after it agree only while the list holds at most 255 entries.
        e.writeUint8(mCruxDefnTypes.size());
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            e.writeUint16(cruxDefnType.getCode());
        }
    }

    /**
     * @return a copy of all CruxDefnTypes on this page.
     */
    public ArrayQueue<CruxDefnType> getCruxDefnTypes() {
        // The page keeps its own list, so a caller can change the returned list without affecting
        // the page.
        return new ArrayQueue<>(mCruxDefnTypes);
    }

    /**
     * @return a copy of all CruxDefns on this page.
     */
    public ArrayQueue<CruxDefn> getCruxDefns() {
        // Builds a new list on every call, with one CruxDefn per field type in page order.
        ArrayQueue<CruxDefn> cruxDefns = new ArrayQueue<>();
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            cruxDefns.add(cruxDefnType.getCruxDefn());
        }
        return cruxDefns;
    }

    public CruxDisplayPageType getCruxDisplayPageType() {
        return mCruxDisplayPageType;
    }

    @CruxPedalMonitorGraphType.CruxPedalMonitorGraphTypeEnum
    public int getCruxPedalMonitorGraphType() {
        return mCruxPedalMonitorGraphType;
    }

    public int getDefaultZoomLevel() {
        return mDefaultZoomLevel;
    }

    /**
     * @param index - 0 based
     * @return the CruxDefnType at the specified index
     */
    public CruxDefnType getDefn(int index) {
        return mCruxDefnTypes.get(index);
    }

    /**
     * @return the number of {@link CruxDefnType}'s configured on this page.
     */
    public int getDefnCount() {
        return mCruxDefnTypes.size();
    }

    /**
     * Determine how may CruxDefn's to display.
     *
     * @param boltType specifies the bolt type context.
     * @return the number of {@link CruxDefnType}'s to be displayed, which is based on the length of the
     * configured {@link CruxDefnType}'s and the sport context.
     */
    public int getDefnCountToDisplay(int boltType) {
        // For example, a BOLTAPP_MAP page with 8 defns and boltType 1 shows min(8, 4) = 4 fields.
        return Math.min(mCruxDefnTypes.size(), getPageType().getMaxFields(boltType));
    }

    public int getId() {
        return mId;
    }

    public boolean getMapShowElevationProfile() {
        return mMapShowElevationProfile;
    }

    public final CruxDisplayPageType getPageType() {
        return mCruxDisplayPageType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int indexOfDefn(CruxDefnType cruxDefnType) {
        return mCruxDefnTypes.indexOf(cruxDefnType);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Remove all {@link CruxDefnType}'s on this page associated with the given {@link CruxDefnCategory}.
     *
     * @return the number of {@link CruxDefnType}'s removed.
     */
    public int removeAll(CruxDefnCategory removeCategory) {
        // Deletes through the iterator rather than the list while walking it, and returns the
        // number deleted, which is 0 when nothing matches.
        log.info("removeAll", removeCategory);
        int rv = 0;

        Iterator<CruxDefnType> iter = mCruxDefnTypes.iterator();
        while (iter.hasNext()) {
            CruxDefnType cruxDefnType = iter.next();
            CruxDefnCategory defnCategory = CruxDefnCategory.fromDefn(cruxDefnType);
            log.verbose("removeAll checking", cruxDefnType, defnCategory);
            // Matches only when the field's category, as given by CruxDefnCategory.fromDefn, is
            // exactly removeCategory.
            if (defnCategory == removeCategory) {
                log.info("removeAll removing", cruxDefnType);
                iter.remove();
                rv++;
            }
        }

        return rv;
    }

    public CruxDefnType removeDefn(int index) {
        // The index must be an existing position; the removed type is returned so the caller can
        // reuse it.
        CruxDefnType cruxDefnType = mCruxDefnTypes.remove(index);
        log.info("removeDefn", cruxDefnType, "from index", index);
        return cruxDefnType;
    }

    public void replaceDefn(CruxDefnType cruxDefnType, int index) {
        // Removing and then inserting at the same index leaves every other field in place. There
        // is no duplicate check here, unlike addDefn.
        CruxDefnType replacedCruxDefnType = mCruxDefnTypes.remove(index);
        mCruxDefnTypes.add(index, cruxDefnType);
        log.info("replaceDefn", replacedCruxDefnType, "with", cruxDefnType, "at index", index);
    }

    public void setCruxPedalMonitorGraphType(@CruxPedalMonitorGraphType.CruxPedalMonitorGraphTypeEnum int cruxPedalMonitorGraphType) {
        mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
    }

    public void setEnabled(boolean enabled) {
        log.info("setEnabled", enabled);
        mEnabled = enabled;
    }

    public void setMapShowElevationProfile(boolean mapShowElevationProfile) {
        mMapShowElevationProfile = mapShowElevationProfile;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * For exporting/importing of display pages.
     *
     * @see #fromJson(JSONObject)
     */
    public JSONObject toJson() throws JSONException {
        // Writes the same five scalar keys and the "defns" array of codes that fromJson reads
        // back. The map and pedal monitor settings are left out.
        JSONObject jso = new JSONObject();

        jso.put("type", mCruxDisplayPageType.getCode());
        jso.put("id", mId);
        jso.put("zoomLevel", mDefaultZoomLevel);
        jso.put("enabled", mEnabled);
        jso.put("title", mTitle);

        JSONArray defnsArray = new JSONArray();
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            defnsArray.put(cruxDefnType.getCode());
        }
        jso.put("defns", defnsArray);

        return jso;
    }

    @Override
    public String toString() {
        return "CruxDisplayPage [" + mCruxDisplayPageType + " " + mId + " enabled=" + mEnabled + " defns=" + mCruxDefnTypes.size() + "]";
    }

    /**
     * Delete any extra {@link CruxDefnType}'s from the end of the page.
     */
    public void trimDefns(int maxSize) {
        // Removes from the end: 7 fields with maxSize 4 lose indexes 6, 5 and 4, leaving the first
        // four. A page already at or under maxSize is unchanged.
        while (mCruxDefnTypes.size() > maxSize) {
            int index = mCruxDefnTypes.size() - 1;
            mCruxDefnTypes.remove(index);
        }
    }

    /**
     * Remove the given {@link CruxDefnType}.
     *
     * @return true if it was removed.
     */
    public boolean removeDefn(CruxDefnType cruxDefnType) {
        boolean rv = mCruxDefnTypes.remove(cruxDefnType);
        log.info("removeDefn", cruxDefnType, rv ? "OK" : "NOT FOUND");
        return rv;
    }

    /**
     * Add the given {@link CruxDefnType} to the end of the page.
     *
     * @return true if added.
     */
    public boolean addDefn(CruxDefnType cruxDefnType) {
        // Like the indexed overload, returns false and leaves the list unchanged when the type is
        // already present; otherwise appends it.
        if (mCruxDefnTypes.contains(cruxDefnType)) {
            log.warn("addDefn", cruxDefnType, "already exists");
            return false;
        }

        mCruxDefnTypes.add(cruxDefnType);

        log.info("addDefn", cruxDefnType, "size=", mCruxDefnTypes.size());

        return true;
    }

    /**
     * Written as the first byte by encode and checked by expectFormat in decode.
     */
    private static final int FORMAT = 0;

    /**
     * Keeps the config word inside the 16 bits that writeUint16 sends.
     */
    private static final int CRUX_DISPLAY_PAGE_WIDTH_MASK = 0xFFFF;

    /**
     * Sent for page types whose config word carries no setting.
     */
    private static final int CRUX_DISPLAY_PAGE_POS_CONFIG_DATA_INVALID = CRUX_DISPLAY_PAGE_WIDTH_MASK;

    private static final int BIT_MASK_CRUX_PEDAL_MONITOR_GRAPH_TYPE = 0x7;   // lower 3 bits - Enum: CruxPedalMonitorGraphType
}
