/*
 * Keeps an in-memory cache of the competitor table, which reload rebuilds after every insert,
 * update and delete, and draws icon images for each entry on demand. initialize must run first: it
 * seeds the own entry with ID 0 when the table is empty and loads the cache that getById, getAll
 * and count read without checks. The cached list is sorted by name with the own entry first, and
 * each entry gets a 1-based position. Icon and label bitmaps, drawables and the map pin descriptor
 * are built lazily and kept per instance, so a reload, which creates fresh instances, drops them.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class Competitor
{
    private final        int    id;
    private final        int    iconId;
    private final        String name;
    private final        String initials;
    private final        int    share;
    private              Bitmap iconBitmap;
    private              Bitmap labelBitmap;
    private              Drawable iconDrawable;
    private              Drawable labelDrawable;
    private              BitmapDescriptor pinIconDescriptor;
    private              int    position;
    /**
     * reload replaces both caches together and clearCache sets both to null; after clearCache the
     * static getters throw NullPointerException until something reloads.
     */
    private static       ArrayList<Competitor> competitors;
    private static       SparseArray<Competitor> competitorsById;

    private Competitor(int itemId, int itemIconId, String itemName, String itemInitials, int itemShare)
    {
        super();

        id = itemId;
        iconId = itemIconId;
        name = itemName;
        initials = itemInitials;
        share = itemShare;
    }

    static void update(int id, int iconId, String name, String initials, int share)
    {
        SqlStatement stmt = new SqlStatement("UPDATE competitor SET competitorIconID=?, name=?, initials=?, share=? WHERE competitorID=?");

        // Binding order follows the placeholders, with the ID bound last for the WHERE clause.
        stmt.bindInt(iconId);
        stmt.bindString(name);
        stmt.bindString(initials);
        stmt.bindInt(share);
        stmt.bindInt(id);
        stmt.step();
        stmt.close();
        reload();
    }

    static int insert(int iconId, String name, String initials, int share)
    {
        int newId;
        SqlStatement stmt = new SqlStatement("INSERT INTO competitor (competitorIconID, name, initials, share) VALUES (?, ?, ?, ?)");

        stmt.bindInt(iconId);
        stmt.bindString(name);
        stmt.bindString(initials);
        stmt.bindInt(share);
        stmt.step();
        // Read right after the insert step, so it is the ID of the new row.
        newId = SqlStatement.getLastInsertRowId();
        stmt.close();
        reload();
        return newId;
    }

    static void initialize()
    {
        AppLog.logMessage("Competitor init");

        int count;
        SqlStatement stmt;
        stmt = new SqlStatement("SELECT COUNT(*) FROM competitor");
        stmt.step();
        count = stmt.getInt();
        stmt.close();
        // An empty table gets the own entry: ID 0, icon 0, empty name and initials, and share 1,
        // which getEntryType treats as showing initials.
        if (count == 0)
        {
            stmt = new SqlStatement("INSERT INTO competitor (competitorID, competitorIconID, name, initials, share) VALUES (?, 0, '', '', ?)");
            stmt.bindInt(0);
            stmt.bindInt(1);
            stmt.step();
            stmt.close();
        }
        reload();
        if (count == 0)
        {
            // resetState runs only when the table started empty, and only after the cache holds
            // the new own entry.
            resetState();
        }
    }

    static void clearCache()
    {
        competitors = null;
        competitorsById = null;
    }

    static Competitor getById(int id)
    {
        return competitorsById.get(id);
    }

    static ArrayList<Competitor> getAll()
    {
        return competitors;
    }

    static int count()
    {
        return competitors.size();
    }

    /**
     * Counts how often each of icons 1 to 5 is used and returns the least used one. Ties go to the
     * lowest ID, because only a strictly smaller count replaces the minimum. For example, counts
     * 2, 1, 1, 3, 1 for icons 1 to 5 return 2. IDs outside 1 to 5, such as the own entry's 0, are
     * counted but never chosen.
     */
    static int pickLeastUsedIconId()
    {
        SparseArray<Integer> useMap;
        int iconId;
        int countInt;
        int minIconID;
        int minCount;

        useMap = new SparseArray<>();
        for (iconId = 1; iconId < 6; iconId++)
        {
            // Pre-filling every candidate with 0 lets unused icons win and keeps the later
            // unboxing of useMap.get from meeting null.
            useMap.put(iconId, 0);
        }
        for (Competitor compi : getAll())
        {
            Integer prevCount = useMap.get(compi.iconId);
            int count = ((prevCount != null) ? prevCount : 0) + 1;
            useMap.put(compi.iconId, count);
        }
        minIconID = 0;
        minCount = -1;
        for (iconId = 1; iconId < 6; iconId++)
        {
            countInt = useMap.get(iconId);
            if (countInt < minCount || minCount == -1)
            {
                minIconID = iconId;
                minCount = countInt;
            }
        }
        return minIconID;
    }

    /**
     * Splits on runs of whitespace and joins what AppUtils.truncate keeps of each non-empty part
     * with limit 1. The empty first part that leading whitespace produces is skipped, and an
     * all-blank name yields "".
     */
    static String initialsOf(String name)
    {
        String[] parts;
        String pi;
        String result;

        parts = name.split("\\s+");
        result = "";
        for (String part : parts)
            if (part.length() > 0)
            {
                pi = AppUtils.truncate(part, 1);
                result = result.concat(pi);
            }
        return result;
    }

    private Bitmap getIconBitmap()
    {
        if (iconBitmap == null)
        {
            iconBitmap = createIconBitmap(initials, iconId);
        }
        return iconBitmap;
    }

    /**
     * Draws the icon resource named after iconId into a 32 dp square bitmap. For any iconId other
     * than 0 it also writes the given text, centred on iconRect. Text wider than iconRect (17 dp)
     * widens the bitmap by the excess and shifts iconRect right by half of it, so the text stays
     * centred; a 21 dp text, for example, adds 4 dp of width and moves the centre 2 dp. Icon 0
     * gets no text.
     */
    private static Bitmap createIconBitmap(String name, int iconId)
    {
        String                  txt;
        String                  iconName;
        Drawable                icon;
        float textSize;
        int                     textWidth;
        Paint paint;
        Rect bitmapRect;
        Rect iconRect;
        Rect textRect;
        Bitmap bitmap;
        Canvas c;

        bitmapRect = new Rect(0, 0, AppUtils.dpToPx(32), AppUtils.dpToPx(32));
        iconName = "icon_competitor" + iconId;
        iconRect = new Rect(AppUtils.dpToPx(8), AppUtils.dpToPx(7), AppUtils.dpToPx(25), AppUtils.dpToPx(17));
        icon = AppUtils.getDrawableResource(iconName);
        if (iconId != 0)
        {
            textSize = AppUtils.dpToPx(3.33f);
            paint = new Paint();

            paint.setColor(Color.BLACK);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            AppUtils.textStyle(textSize, false).applyTo(paint);

            textRect = new Rect();
            txt = name;
            paint.getTextBounds(txt, 0, txt.length(), textRect);

            textWidth = textRect.width();

            int overhangWidth = Math.max(0, textWidth - iconRect.width());
            iconRect.offset(overhangWidth / 2, 0);

            // Subtracting textRect.left removes the left bearing of the bounds, because drawText
            // takes the origin; iconRect.top plus the text height becomes the baseline passed to
            // drawText.
            textRect.offsetTo(iconRect.centerX() - textRect.width() / 2 - textRect.left - 1, iconRect.top + textRect.height());
            bitmap = Bitmap.createBitmap(bitmapRect.width() + overhangWidth, bitmapRect.height(), Bitmap.Config.ARGB_8888);

            c = new Canvas(bitmap);
            // The icon is stretched across the full bitmap, including any overhang width.
            icon.setBounds(0, 0, bitmapRect.width() + overhangWidth, bitmapRect.height());
            icon.draw(c);

            c.drawText(txt, textRect.left, textRect.top, paint);
        }
        else
        {
            bitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(), Bitmap.Config.ARGB_8888);
            c = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmapRect.width(), bitmapRect.height());
            icon.draw(c);
        }
        return bitmap;
    }

    static Drawable createIconDrawable(String name, int iconId)
    {
        Bitmap image;
        Drawable result;

        image = createIconBitmap(name, iconId);
        result = null;
        if (image != null)
        {
            result = AppUtils.toDrawable(image);
        }
        return result;
    }

    /**
     * Rebuilds both caches from the table, so reloading also discards every per-instance image.
     */
    private static void reload()
    {
        Competitor compi;
        Competitor meCompi;
        SqlStatement stmt;
        int id;
        int iconId;
        String name;
        String initials;
        int share;
        int pos;

        competitors = new ArrayList<Competitor>();
        competitorsById = new SparseArray<Competitor>();
        stmt = new SqlStatement("SELECT competitorID, competitorIconID, name, initials, share FROM competitor");
        while (stmt.step())
        {
            id = stmt.getInt();
            iconId = stmt.getInt();
            name = stmt.getString();
            initials = stmt.getString();
            share = stmt.getInt();
            compi = new Competitor(id, iconId, name, initials, share);
            competitors.add(compi);
            competitorsById.put(id, compi);
        }
        stmt.close();
        // The collator gives locale-aware order, and the own entry is compared under its localized
        // label before being moved.
        Collections.sort(competitors, new NameComparator());
        // The own entry (ID 0) always comes first
        meCompi = getById(0);
        if (meCompi != null)
        {
            competitors.remove(meCompi);
            competitors.add(0, meCompi);
        }
        // Positions start at 1, so the own entry, when present, gets position 1.
        pos = 1;
        for (Competitor c : competitors)
        {
            c.position = pos++;
        }
    }

    int getShare()
    {
        return share;
    }

    int getId()
    {
        return id;
    }

    int getIconId()
    {
        return iconId;
    }

    // 0: name is shown, 1: initials are shown, 2: nothing to show
    int getEntryType()
    {
        int entryType;
        // share decides what may be shown: 0 prefers the name and falls back to initials, 1 shows
        // initials only, and any other value shows nothing. A missing or empty text lowers the
        // result to 2. For example, share 0 with an empty name and initials "AB" gives 1.
        switch(share)
        {
            case 0:
                entryType = 0;
                if (name == null || name.length() <= 0)
                {
                    if (initials != null && initials.length() > 0)
                    {
                        entryType = 1;
                    }
                    else
                    {
                        entryType = 2;
                    }
                }
                break;
            case 1:
                entryType = 1;
                if (initials == null || initials.length() <= 0)
                {
                    entryType = 2;
                }
                break;
            default:
                entryType = 2;
                break;
        }
        return entryType;
    }

    Drawable getIconDrawable()
    {
        Bitmap image;
        if (iconDrawable == null)
        {
            image = getIconBitmap();
            if (image != null)
            {
                iconDrawable = AppUtils.toDrawable(image);
            }
        }
        return iconDrawable;
    }

    String getInitials()
    {
        return initials;
    }

    String getName()
    {
        return name;
    }

    int getPosition()
    {
        return position;
    }

    Bitmap getLabelBitmap()
    {
        Bitmap image;

        String s;
        if (labelBitmap == null)
        {
            // Null initials become "", so an entry without initials still gets an icon, just with
            // no text.
            s = (initials != null) ? initials : "";
            // Longer initials are shortened to the first character and an ellipsis
            if (s.length() > 2)
            {
                s = AppUtils.truncate(s, 1).concat("\u2026");
            }

            // The text drawn is the shortened initials, so this bitmap differs from getIconBitmap
            // only when the initials are null or longer than 2 characters.
            image = createIconBitmap(s, iconId);
            labelBitmap = image;
        }
        return labelBitmap;
    }

    BitmapDescriptor getPinIconDescriptor()
    {
        if (pinIconDescriptor == null)
        {
            Bitmap iconBitmap = getLabelBitmap();

            if (iconBitmap != null)
            {
                // A RuntimeException from BitmapDescriptorFactory is logged and leaves the field
                // null, so the next call tries again.
                try
                {
                    pinIconDescriptor = BitmapDescriptorFactory.fromBitmap(iconBitmap);
                }
                catch (RuntimeException e)
                {
                    AppLog.logFormatted("Competitor pinIconBitmapDescriptor", "exception, %s", e.toString());
                }
            }
        }
        return pinIconDescriptor;
    }

    Drawable getLabelDrawable()
    {
        Bitmap image;
        if (labelDrawable == null)
        {
            image = getLabelBitmap();
            if (image != null)
            {
                labelDrawable = AppUtils.toDrawable(image);
            }
        }
        return labelDrawable;
    }

    void delete()
    {
        SqlStatement stmt;

        // The nested transaction groups the run deletions with the deletion of the competitor row.
        SqlStatement.beginNestedTransaction();
        if (countRuns() > 0)
        {
            // Only runs with import=0 are removed through RunStore.deleteRun, while countRuns
            // counts every run of this competitor.
            stmt = new SqlStatement("SELECT runID FROM run WHERE competitorID=? AND import=0");
            stmt.bindInt(id);
            while (stmt.step())
            {
                RunStore.deleteRun(stmt.getInt(), "removeCompetitor");
            }
            stmt.close();
        }
        stmt = new SqlStatement("DELETE FROM competitor WHERE competitorID=?");
        stmt.bindInt(id);
        stmt.step();
        stmt.close();
        SqlStatement.endNestedTransaction();
        // Reload drops this instance from the caches; the object itself keeps its old fields.
        reload();
    }

    int countRuns()
    {
        SqlStatement stmt;
        int result;

        // The statement comes from SqlStatement.getCached and is put back with resetAndDeactivate
        // rather than closed.
        stmt = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE competitorID=?");
        stmt.bindInt(id);
        stmt.step();
        result = stmt.getInt();
        stmt.resetAndDeactivate();
        return result;
    }

    static void resetState()
    {
    }

    // -------------------------------------------------------------------

    private static final class NameComparator implements Comparator<Competitor>
    {
        /**
         * The collator is static, so each new NameComparator refreshes the one shared by all
         * instances.
         */
        private static Collator collator;

        NameComparator()
        {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(Competitor o1, Competitor o2)
        {
            String name1;
            String name2;

            name1 = (o1.id == 0) ? AppUtils.localize("CompetitorMe") : o1.name;
            name2 = (o2.id == 0) ? AppUtils.localize("CompetitorMe") : o2.name;
            return collator.compare(name1, name2);
        }

    }

}
