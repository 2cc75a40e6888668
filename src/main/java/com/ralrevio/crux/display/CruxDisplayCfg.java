/*
 * Holds an ordered list of display pages and the counter that hands out page ids, and builds,
 * copies, filters and edits that list. Both values live in one private lock object, and every
 * method that reads or changes them synchronizes on it. Configurations come from the binary
 * decoder, from JSON, or from per-device default builders; the default builders create each page,
 * fill it with fields and cap the field count. The binary form is a format byte of 0, a 16-bit
 * next id, an 8-bit page count and then each page, and encode and decode must keep that same
 * order.
 */
package com.ralrevio.crux.display;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.product_specific.bolt.CruxBoltAppType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnType;

import app.codec.BinaryEncoder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.logging.Logger;
import app.logging.TagLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.ArrayQueue;
import r7.ReadOnlyArray;

/**
 * Page order in the list is the order pages are shown and stored, and page ids are unique within
 * one configuration because the addPage overloads refuse a duplicate id.
 */
public class CruxDisplayCfg {
    /**
     * Shared by all instances; the log method takes its own logger instead.
     */
    private static final TagLogger logger = new TagLogger("CruxDisplayCfg");

    /**
     * Picks the climb page type from the device type. MINI has no case here, so it falls to the
     * default branch, which logs an assertion and uses the BOLTAPP_CLIMB type.
     */
    private static CruxDisplayPage createDefaultClimbPage(int pageId, int boltType) {
        CruxDisplayPageType pageType = null;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            case CruxBoltType.ROAM:
            case CruxBoltType.BOLT2:
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            case CruxBoltType.RIVAL:
                pageType = CruxDisplayPageType.RNNR_CLIMB;
                break;
            default:
                Logger.logAssert(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
        }

        // Fields are added in display order, and then trimDefns caps the list at the maximum field
        // count that the page type reports for this device type.
        CruxDisplayPage page = new CruxDisplayPage(pageType, pageId, 4);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.GRADE);

        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.DESCENT);

        page.addDefn(CruxDefnType.VERT_SPEED);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);

        // The cap depends on both page type and device, so the same defaults can leave fewer
        // fields on a smaller screen.
        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * The kickr page has one fixed page type on every device; only the field cap changes with
     * boltType.
     */
    private static CruxDisplayPage createDefaultKickrPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_KICKR, pageId,
                1);
        page.addDefn(CruxDefnType.POWER_03S);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);
        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * Unlike the climb builder, this switch has a MINI case, so a MINI device gets MINI_LAP rather
     * than the fallback.
     */
    private static CruxDisplayPage createDefaultLapPage(int pageId, int boltType) {
        final CruxDisplayPageType pageType;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
                pageType = CruxDisplayPageType.BOLTAPP_LAP;
                break;
            case CruxBoltType.ROAM:
            case CruxBoltType.BOLT2:
                pageType = CruxDisplayPageType.BOLTAPP_LAP;
                break;
            case CruxBoltType.MINI:
                pageType = CruxDisplayPageType.MINI_LAP;
                break;
            case CruxBoltType.RIVAL:
                pageType = CruxDisplayPageType.RNNR_LAP;
                break;
            default:
                Logger.logAssert(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_LAP;
        }

        // Adds eleven lap fields, and the trim at the end removes whatever the device type cannot
        // show.
        CruxDisplayPage page = new CruxDisplayPage(pageType, pageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_LAP_AVG);
        page.addDefn(CruxDefnType.DISTANCE_LAP);

        page.addDefn(CruxDefnType.LAP_NUMBER);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAP);

        page.addDefn(CruxDefnType.SPEED_LAP_AVG);
        page.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);

        page.addDefn(CruxDefnType.SPEED_BEST_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_BEST);

        page.addDefn(CruxDefnType.ASCENT_LAP);
        page.addDefn(CruxDefnType.DESCENT_LAP);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * Only two fields are set here, so a device whose cap is two or more keeps both.
     */
    private static CruxDisplayPage createDefaultMapPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MAP, pageId,
                1);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.ROUTE_DISTANCE_NEXT_COURSE_POINT);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * The multisport page always uses the BOLTAPP_MULTISPORT type, whatever the device type.
     */
    private static CruxDisplayPage createDefaultMultisportPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MULTISPORT, pageId,
                4);
        page.addDefn(CruxDefnType.DURATION_TOTAL_WORKOUT);
        page.addDefn(CruxDefnType.DURATION_TOTAL);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LATEST_TRANSITION);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST_LEG);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.HEARTRATE);
        page.addDefn(CruxDefnType.CALORIES_WORKOUT);

        page.addDefn(CruxDefnType.BATTERY_WATCH);
        page.addDefn(CruxDefnType.BATTERY_LOCAL);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * The pedal monitor page is added to defaults only when getDefault is called with
     * includeVector set.
     */
    private static CruxDisplayPage createDefaultPedalMonitorPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR, pageId,
                4);

        page.addDefn(CruxDefnType.POWER_CMP_AVG);
        page.addDefn(CruxDefnType.PIONEER_PM_EFFICIENCY);
        page.addDefn(CruxDefnType.POWER_BIKE_LR_BALANCE);

        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * Planned-workout fields pair each target with a live value, such as target power next to
     * 3-second power, and are capped per device like the rest.
     */
    private static CruxDisplayPage createDefaultPlannedWorkoutPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT,
                pageId, 4);
        page.addDefn(CruxDefnType.PLAN_TARGET_POWER);
        page.addDefn(CruxDefnType.POWER_03S);

        page.addDefn(CruxDefnType.PLAN_INTERVAL_REMAINING);
        page.addDefn(CruxDefnType.PLAN_INTERVAL_COUNT);

        page.addDefn(CruxDefnType.PLAN_WORKOUT_REMAINING);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * The segment page is added to defaults only when getDefault is called with includeElevation
     * set.
     */
    private static CruxDisplayPage createDefaultSegmentPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_SEGMENT, pageId,
                4);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        page.addDefn(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);

        page.addDefn(CruxDefnType.SEGMENT_DURATION_TARGET);
        page.addDefn(CruxDefnType.SEGMENT_DISTANCE_REMAINING);

        page.addDefn(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.SPEED);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * Same device-to-type mapping as the lap builder, with MINI_WORKOUT and RNNR_WORKOUT for the
     * smaller devices.
     */
    private static CruxDisplayPage createDefaultWorkoutPage(int pageId, int boltType) {
        final CruxDisplayPageType pageType;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
                pageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
                break;
            case CruxBoltType.ROAM:
            case CruxBoltType.BOLT2:
                pageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
                break;
            case CruxBoltType.MINI:
                pageType = CruxDisplayPageType.MINI_WORKOUT;
                break;
            case CruxBoltType.RIVAL:
                pageType = CruxDisplayPageType.RNNR_WORKOUT;
                break;
            default:
                Logger.logAssert(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
        }

        CruxDisplayPage page = new CruxDisplayPage(pageType, pageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.DISTANCE);

        page.addDefn(CruxDefnType.TIME);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);

        page.addDefn(CruxDefnType.SPEED_AVG);
        page.addDefn(CruxDefnType.SPEED_MAX);

        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);
        page.addDefn(CruxDefnType.DESCENT);

        page.trimDefns(page.getPageType().getMaxFields(boltType));

        return page;
    }

    /**
     * Reads the layout that encode(BinaryEncoder) writes. The page count is one unsigned byte, so
     * at most 255 pages are read.
     */
    public static CruxDisplayCfg decode(Decoder decoder) {
        decoder.expectFormat(0);

        CruxDisplayCfg cfg = new CruxDisplayCfg();

        // The counter is restored as stored instead of being derived from the page ids, so later
        // nextPageId calls continue from the saved value.
        cfg.lock.nextPageId = decoder.readUnsignedShort();
        int pages = decoder.readUnsignedByte();

        for (int i = 0; i < pages; i++) {
            // A page that decodes to null is logged and skipped. Reading continues with the next
            // page, so the result can hold fewer pages than the stored count.
            CruxDisplayPage page = CruxDisplayPage.decode(decoder);
            if (page != null) {
                // addPage drops a page whose id repeats an earlier one, so duplicate ids in the
                // input leave only the first page.
                cfg.addPage(page);
            } else {
                logger.error("decode CruxDisplayPage decode FAILED", i);
            }
        }

        return cfg;
    }

    /**
     * Turns any exception from decode into a null result, so callers must check for null instead
     * of catching.
     */
    public static CruxDisplayCfg decodeSafe(Decoder decoder) {
        try {
            return decode(decoder);
        } catch (Exception e) {
            logger.error("decodeSafe Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both keys are required. Any failure, including the no-pages check below, is rethrown through
     * sneakyThrow, so checked exceptions reach the caller unwrapped.
     */
    public static CruxDisplayCfg fromJson(JSONObject json) {
        try {
            CruxDisplayCfg cfg = new CruxDisplayCfg();

            cfg.lock.nextPageId = json.getInt("nextPageId");

            JSONArray pages = json.getJSONArray("pages");
            if (pages != null) {
                int pageCount = pages.length();
                for (int i = 0; i < pageCount; i++) {
                    JSONObject pageJson = pages.getJSONObject(i);
                    if (pageJson != null) {
                        // The page is passed to addPage as fromJson returns it, so a repeated id
                        // is logged and dropped here as well.
                        cfg.addPage(CruxDisplayPage.fromJson(pageJson));
                    } else {
                        logger.error("fromJson no page at", i);
                    }
                }
            }

            // An empty page list is treated as invalid input and turned into a JSONException.
            if (cfg.getPageCount() == 0) {
                throw new JSONException("CruxDisplayCfg.fromJson no pages");
            }

            return cfg;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Ids come from the counter in call order. For example, with all three flags false the pages
     * are lap 0, workout 1, climb 2, map 3, kickr 4 and planned workout 5, and the counter ends at
     * 6. Setting includeMultisport puts multisport at 2 and moves every later page up by one.
     */
    public static CruxDisplayCfg getDefault(boolean includeElevation, boolean includeVector,
                                            boolean includeMultisport, int boltType) {
        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
            case CruxBoltType.ROAM:
            case CruxBoltType.BOLT2: {
                CruxDisplayCfg cfg = new CruxDisplayCfg();
                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                if (includeMultisport) {
                    cfg.addPage(createDefaultMultisportPage(cfg.nextPageId(), boltType));
                }
                cfg.addPage(createDefaultClimbPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultMapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultKickrPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultPlannedWorkoutPage(cfg.nextPageId(), boltType));
                if (includeElevation) {
                    cfg.addPage(createDefaultSegmentPage(cfg.nextPageId(), boltType));
                }
                if (includeVector) {
                    cfg.addPage(createDefaultPedalMonitorPage(cfg.nextPageId(), boltType));
                }
                return cfg;
            }
            // These device types get only a lap page and a workout page, with ids 0 and 1, after a
            // warning is logged.
            case CruxBoltType.MINI:
            case CruxBoltType.RIVAL: {
                logger.warn("getDefault unexpected boltType=" + CruxBoltType.toString(boltType));
                CruxDisplayCfg cfg = new CruxDisplayCfg();
                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                return cfg;
            }
            // An unknown device type logs an assertion and returns a configuration with no pages
            // and a counter of 0.
            default: {
                Logger.logAssert(boltType);
                return new CruxDisplayCfg();
            }
        }
    }

    /**
     * Maps an app type to the matching device type and builds its defaults with no multisport,
     * segment or pedal monitor page. An unknown app type logs an assertion and falls back to the
     * ELEMNT defaults.
     */
    public static CruxDisplayCfg getDefaultForBoltAppType(int boltAppType) {
        switch (boltAppType) {
            case CruxBoltAppType.ELEMNT:
                return getDefault(false, false, false, CruxBoltType.ELEMNT);
            case CruxBoltAppType.BOLT:
                return getDefault(false, false, false, CruxBoltType.BOLT);
            case CruxBoltAppType.ROAM:
                return getDefault(false, false, false, CruxBoltType.ROAM);
            case CruxBoltAppType.BOLT2:
                return getDefault(false, false, false, CruxBoltType.BOLT2);
            default:
                Logger.logAssert(boltAppType);
                return getDefault(false, false, false, CruxBoltType.ELEMNT);
        }

    }

    /**
     * Doubles as the monitor for every synchronized block. Methods such as addPage call exists and
     * indexOf while already holding it, which works because Java monitors are reentrant.
     */
    private final MustLock lock = new MustLock();

    public CruxDisplayCfg() {
    }

    /**
     * Linear scan by id, O(n) in the page count; callers hold the lock, so the answer stays true
     * until they release it.
     */
    private boolean exists(int id) {
        synchronized (lock) {
            for (CruxDisplayPage page : lock.pages) {
                if (page.getId() == id) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Takes a fresh id before building the page. The page is returned whether or not addPage
     * accepted it, and the counter stays advanced either way.
     */
    public CruxDisplayPage addDefaultPage(CruxDisplayPageType pageType, int boltAppType) {
        CruxDisplayPage page = getDefault(pageType, nextPageId(), boltAppType);
        logger.info("addDefaultPage", pageType, page);
        addPage(page);
        return page;
    }

    /**
     * Appends to the end of the list. The id check and the add run under one lock, so two threads
     * cannot both add the same id.
     */
    public boolean addPage(CruxDisplayPage page) {
        synchronized (lock) {
            if (!exists(page.getId())) {
                lock.pages.add(page);
                return true;
            } else {
                logger.error("addPage page ID exists", page);
                return false;
            }
        }
    }

    /**
     * Makes a copy by encoding to bytes and decoding them again, so the copy shares no page
     * objects and keeps the same counter. A decode failure logs an assertion and returns null.
     */
    public CruxDisplayCfg copy() {
        byte[] encoded = encode();
        Decoder decoder = new Decoder(encoded);
        try {
            return decode(decoder);
        } catch (Exception e) {
            Logger.logAssert("CruxDisplayCfg copy failed");
            e.printStackTrace();
            return null;
        }
    }

    public byte[] encode() {
        BinaryEncoder encoder = new BinaryEncoder();
        encode(encoder);
        return encoder.toByteArray();
    }

    /**
     * For each requested type, keeps only the first page of that type. Types with no page are
     * logged and left out. The result is a HashSet, so it keeps no order, and requesting the same
     * type twice yields one entry.
     */
    public Collection<CruxDisplayPage> getDisplayPagesWithType(CruxDisplayPageType... pageTypes) {
        Set<CruxDisplayPage> results = new HashSet<>();

        for (CruxDisplayPageType pageType : pageTypes) {
            CruxDisplayPage page = getPage(pageType);
            if (page != null) {
                results.add(page);
            } else {
                logger.error("getDisplayPages page", pageType, "null");
            }
        }

        return results;
    }

    /**
     * Index into the display order, not a page id; use getPageWithId to look up by id.
     */
    public CruxDisplayPage getPage(int index) {
        synchronized (lock) {
            return lock.pages.get(index);
        }
    }

    /**
     * Returns the first page of the given type in display order, or null if there is none.
     */
    public CruxDisplayPage getPage(CruxDisplayPageType pageType) {
        synchronized (lock) {
            for (CruxDisplayPage page : lock.pages) {
                if (page.getPageType() == pageType) {
                    return page;
                }
            }

            return null;
        }
    }

    public int getPageCount() {
        synchronized (lock) {
            return lock.pages.size();
        }
    }

    /**
     * Looks up by id rather than by position and returns null when no page has that id.
     */
    public CruxDisplayPage getPageWithId(int pageId) {
        synchronized (lock) {
            for (CruxDisplayPage page : lock.pages) {
                if (page.getId() == pageId) {
                    return page;
                }
            }

            return null;
        }
    }

    /**
     * Returns the enabled pages, skipping pages whose type is excluded by the given flags.
     */
    public ReadOnlyArray<CruxDisplayPage> getPages(boolean kickr, boolean lap, boolean climb,
                                                  boolean map, boolean segment,
                                                  boolean plannedWorkout, boolean elemntPedalMonitor,
                                                  boolean multisport) {
        // The loop fills a new queue, so the returned array does not change when pages are later
        // added or removed.
        synchronized (lock) {
            ArrayQueue<CruxDisplayPage> pages = new ArrayQueue<>();

            for (CruxDisplayPage page : lock.pages) {
                CruxDisplayPageType pageType = page.getPageType();

                // Each category check drops a page when its flag is false. For example, with kickr
                // false, a page whose type reports isKickr is skipped even if it is enabled.
                if (pageType.isKickr() && !kickr) {
                    continue;
                }

                if (pageType.isLap() && !lap) {
                    continue;
                }

                if (pageType.isClimb() && !climb) {
                    continue;
                }

                if (pageType.isSegment() && !segment) {
                    continue;
                }

                if (pageType.isMap() && !map) {
                    continue;
                }


                if (pageType.isPlannedWorkout() && !plannedWorkout) {
                    continue;
                }

                if (pageType.isElemntPedalMonitor() && !elemntPedalMonitor) {
                    continue;
                }

                if (pageType.isMutltisport() && !multisport) {
                    continue;
                }

                // Checked after the type filters, so a page must pass every filter and also be
                // enabled to be returned.
                if (!page.isEnabled()) {
                    continue;
                }

                pages.add(page);
            }

            return new ReadOnlyArray<CruxDisplayPage>(pages);
        }
    }

    /**
     * Returns the position of the first page of that type, or -1 if none. setPageIncluded uses
     * this -1 to mean the type is absent.
     */
    public int indexOf(CruxDisplayPageType pageType) {
        synchronized (lock) {
            int pageCount = lock.pages.size();
            for (int i = 0; i < pageCount; i++) {
                if (lock.pages.get(i).getPageType() == pageType) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Takes the count and each page through separate locked calls rather than one lock held for
     * the whole dump.
     */
    public void log(String title, TagLogger logger) {
        logger.debug("==========", title, "==========");

        int pageCount = getPageCount();
        logger.debug("Page Count:", pageCount);
        for (int i = 0; i < pageCount; i++) {
            CruxDisplayPage page = getPage(i);

            String name = page.getTitle();
            // A blank or whitespace-only title is printed as <NoTitle>, so every entry has a
            // readable label.
            if (name.trim().isEmpty()) {
                name = "<NoTitle>";
            }

            logger.debug("  ", name, "id=", page.getId());
            logger.debug("  ", page.getPageType());

            int defnCount = page.getDefnCount();
            logger.debug("    Defn Count:", defnCount);
            logger.debug("    Enabled   :", page.isEnabled());
            for (int j = 0; j < defnCount; j++) {
                logger.debug("    ", page.getDefn(j));
            }
        }
        logger.debug("=========================================");
    }

    /**
     * Post-increment: returns the current value and then advances the counter. On a new
     * configuration the first call returns 0 and the next returns 1.
     */
    public int nextPageId() {
        synchronized (lock) {
            return lock.nextPageId++;
        }
    }

    /**
     * Returns whatever the queue's remove reports; the counter is not changed, so a removed page's
     * id is not handed out again.
     */
    public boolean removePage(CruxDisplayPage page) {
        synchronized (lock) {
            return lock.pages.remove(page);
        }
    }

    /**
     * When including, a page is added only if no page of that type exists yet, so repeat calls
     * change nothing. The new page goes right after the first page of the reference type. For
     * example, [LAP, WORKOUT, CLIMB] with reference WORKOUT at index 1 becomes [LAP, WORKOUT, MAP,
     * CLIMB] when MAP is added. If the reference is null or missing, the page is appended.
     */
    public boolean setPageIncluded(CruxDisplayPageType pageType, CruxDisplayPageType reference,
                                   boolean included, int boltAppType) {
        synchronized (lock) {
            boolean configChanged = false;

            if (included) {
                if (indexOf(pageType) == -1) {
                    CruxDisplayPage page = getDefault(pageType, nextPageId(), boltAppType);
                    logger.info("setPageIncluded adding page", page);

                    if (reference != null) {
                        int indexOfReferencePage = indexOf(reference);

                        if (indexOfReferencePage != -1) {
                            // Inserts straight into the list rather than through addPage, so the
                            // duplicate-id check does not run on this path.
                            lock.pages.add(indexOfReferencePage + 1, page);
                        } else {
                            lock.pages.add(page);
                        }
                    } else {
                        lock.pages.add(page);
                    }
                    configChanged = true;
                }
            } else {
                // Excluding removes every page of the type, not just the first. Removal uses the
                // iterator so the list can shrink while it is being walked.
                Iterator<CruxDisplayPage> iterator = lock.pages.iterator();
                while (iterator.hasNext()) {
                    CruxDisplayPage page = iterator.next();
                    if (page.getPageType() == pageType) {
                        logger.info("setPageIncluded removing page", page);
                        iterator.remove();
                        configChanged = true;
                    }
                }
            }

            // True only if a page was added or at least one was removed.
            return configChanged;
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            JSONArray pages = new JSONArray();
            // The counter and pages are read under one lock, so the JSON holds a matching pair
            // even if another thread is adding pages.
            synchronized (lock) {
                json.put("nextPageId", lock.nextPageId);
                for (CruxDisplayPage page : lock.pages) {
                    pages.put(page.toJson());
                }
            }
            json.put("pages", pages);

            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CruxDisplayCfg [pages=" + lock.pages.size());
        sb.append("]");
        return sb.toString();
    }

    /**
     * The format byte must stay 0 because decode expects that value. The count is written as
     * uint8, matching the unsigned byte that decode reads.
     */
    public void encode(BinaryEncoder encoder) {
        encoder.writeByte(0);

        synchronized (lock) {
            encoder.writeUint16(lock.nextPageId);
            encoder.writeUint8(lock.pages.size());

            for (CruxDisplayPage page : lock.pages) {
                page.encode(encoder);
            }
        }
    }

    /**
     * Removes by position and returns the removed page; ids of the other pages stay the same.
     */
    public CruxDisplayPage removePage(int index) {
        synchronized (lock) {
            return lock.pages.remove(index);
        }
    }

    /**
     * Like addPage(page), but inserts at the given position; the duplicate-id check and the insert
     * share one lock.
     */
    public boolean addPage(int index, CruxDisplayPage page) {
        synchronized (lock) {
            if (!exists(page.getId())) {
                lock.pages.add(index, page);
                return true;
            } else {
                logger.error("addPage page ID exists", page);
                return false;
            }
        }
    }

    /**
     * After parsing, adds a default planned-workout page when none exists, using 0 as the device
     * type argument, so configurations without that page gain one on load.
     */
    public static CruxDisplayCfg fromJson(String json) {
        try {
            CruxDisplayCfg cfg = fromJson(new JSONObject(json));

            CruxDisplayPageType plannedWorkoutPageType = CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT;
            CruxDisplayPage plannedWorkoutPage = cfg.getPage(plannedWorkoutPageType);
            if (plannedWorkoutPage == null) {
                cfg.addDefaultPage(plannedWorkoutPageType, 0);
            }

            return cfg;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The last argument is passed straight to the create helpers as their device type. Types with
     * no builder (graph, zoom, MINI and RNNR pages) get an empty page with no fields, and an
     * unlisted type logs an assertion and gets an empty page too.
     */
    public static CruxDisplayPage getDefault(CruxDisplayPageType pageType, int pageId,
                                             int boltAppType) {
        CruxDisplayPage result = null;

        switch (pageType) {
            case BOLTAPP_CLIMB:
                result = createDefaultClimbPage(pageId, boltAppType);
                break;
            case BOLTAPP_GRAPH:
                result = new CruxDisplayPage(pageType, pageId, 4);
                break;
            case BOLTAPP_KICKR:
                result = createDefaultKickrPage(pageId, boltAppType);
                break;
            case BOLTAPP_LAP:
                result = createDefaultLapPage(pageId, boltAppType);
                break;
            case BOLTAPP_MAP:
                result = createDefaultMapPage(pageId, boltAppType);
                break;
            case BOLTAPP_WORKOUT:
                result = createDefaultWorkoutPage(pageId, boltAppType);
                break;
            case BOLTAPP_ZOOM:
                result = new CruxDisplayPage(pageType, pageId, 5);
                break;
            case BOLTAPP_MULTISPORT:
                result = createDefaultMultisportPage(pageId, boltAppType);
                break;
            case BOLTAPP_SEGMENT:
                result = createDefaultSegmentPage(pageId, boltAppType);
                break;
            case BOLTAPP_PEDAL_MONITOR:
                result = createDefaultPedalMonitorPage(pageId, boltAppType);
                break;
            case BOLTAPP_PLANNED_WORKOUT:
                result = createDefaultPlannedWorkoutPage(pageId, boltAppType);
                break;
            case MINI_CADENCE:
            case MINI_CALORIES:
            case MINI_CUSTOM:
            case MINI_HEARTRATE:
            case MINI_WORKOUT:
            case MINI_LAP:
                result = new CruxDisplayPage(pageType, pageId, 3);
                break;
            case RNNR_CADENCE:
            case RNNR_CLIMB:
            case RNNR_CUSTOM:
            case RNNR_HEARTRATE:
            case RNNR_LAP:
            case RNNR_POWER:
            case RNNR_WORKOUT:
                result = new CruxDisplayPage(pageType, pageId, 2);
                break;
            default:
                Logger.logAssert(pageType);
                result = new CruxDisplayPage(pageType, pageId, 5);
                break;
        }

        return result;
    }

    /**
     * Wraps the live queue while holding the lock, so there is no filtering and disabled pages are
     * included.
     */
    public ReadOnlyArray<CruxDisplayPage> getPages() {
        synchronized (lock) {
            return new ReadOnlyArray<CruxDisplayPage>(lock.pages);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked when the code runs, so the original
        // throwable is thrown unchanged. The RuntimeException return type only lets callers write
        // throw sneakyThrow(...) so the compiler sees that the branch ends.
        throw (T) thrown;
    }

    /**
     * Groups the mutable state with the object used to guard it, so any code that touches these
     * fields must synchronize on this instance.
     */
    private static class MustLock {
        /**
         * Display order of the pages; entries are unique by id when added through addPage.
         */
        final ArrayQueue<CruxDisplayPage> pages = new ArrayQueue<>();
        /**
         * Next id to hand out. It starts at 0 and is also written in encode and toJson.
         */
        int nextPageId = 0;
    }
}
