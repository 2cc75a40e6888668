/*
 * Keeps an in-memory catalogue of shoes mirrored from the shoes table, plus the selected shoes id
 * stored in the meter row. init loads every row into a name-sorted list and an id lookup, moves
 * runs off shoes with empty names onto a lost-and-found pair, and restores the selection; reset
 * drops the caches. Instances are edited through setters and written with add, which assigns a new
 * id when needed, saves, caches and re-sorts. Positive ids are stored shoes, while 0, -1, -2 and
 * -3 are markers. Run counts and distances are queried from the run table.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class Shoes
{
    /**
     * Sorted by name after each load and add; null before init and after reset, so the static
     * getters that read it need init first.
     */
    private static ArrayList<Shoes> allShoes;
    /**
     * Holds only positive ids, so a lookup of 0 or a negative id always returns null.
     */
    private static SparseArray<Shoes> shoesById;
    private static DateFormat dateFormat;
    /**
     * Cached copy of meter.selectedShoesID; setSelectedShoesId updates both together.
     */
    private static int selectedShoesId;
    private int shoesId;
    private String name;
    private double initialDistance;
    private TimePoint date;
    private boolean retired;
    /**
     * True once the row exists in the table; save uses it to choose UPDATE over INSERT.
     */
    private boolean persisted;

    Shoes()
    {
        // -2 marks shoes that have not been given a stored id yet
        shoesId = -2;
        name = AppUtils.localize("SettingsNewShoes");
    }

    static void init()
    {
        AppLog.logMessage("Shoes init");

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        // The list must be loaded before migration, since getByName searches it for an existing
        // lost-and-found pair.
        loadAll();

        // Migration deletes rows and may add one, so the caches are rebuilt from the table.
        if (Shoes.migrateUnnamed())
        {
            loadAll();
        }

        SqlStatement statement = new SqlStatement("SELECT selectedShoesID FROM meter WHERE key=1");
        statement.step();
        selectedShoesId = statement.getInt();
        statement.close();

        // A selection that no longer maps to stored shoes falls back to 0; a stored 0 also takes
        // this path, since 0 is never cached, and is written again on each init.
        if (Shoes.getById(Shoes.getSelectedId()) == null)
        {
            Shoes.setSelectedShoesId(0);
        }
    }

    static void reset()
    {
        allShoes = null;
        shoesById = null;
        dateFormat = null;
    }

    /**
     * Each shoes row with an empty name is deleted after its runs are pointed at the
     * lost-and-found shoes, which are found by localized name or created when the first such run
     * needs them. Each moved run posts RunUpdateRunNotification with its id. Returns true whenever
     * any unnamed rows existed, even if none of them had runs.
     */
    private static boolean migrateUnnamed()
    {
        ArrayList<Integer> unnamedShoesIds = new ArrayList<Integer>();

        SqlStatement statement = new SqlStatement("SELECT shoesID FROM shoes WHERE name=''");
        while (statement.step())
        {
            unnamedShoesIds.add(statement.getInt());
        }
        statement.close();

        boolean migrationUpdated = false;
        // 0 means the lost-and-found id is not resolved yet; it is resolved at most once per call.
        int lostAndFoundShoesId = 0;
        if (unnamedShoesIds.size() > 0)
        {
            ArrayList<Integer> runIds = new ArrayList<Integer>();

            SqlStatement findRunQuery = new SqlStatement("SELECT runID FROM run WHERE shoesID=?");
            SqlStatement updateRunStatement = new SqlStatement("UPDATE run SET shoesID=? WHERE runID=?");
            SqlStatement deleteShoesQuery = new SqlStatement("DELETE FROM shoes WHERE shoesID=?");
            for (Integer unnamedShoesId : unnamedShoesIds)
            {
                runIds.clear();

                findRunQuery.bindInt(unnamedShoesId);
                while (findRunQuery.step())
                {
                    runIds.add(findRunQuery.getInt());
                }
                // Each prepared statement is reset after use so it can be bound again for the next
                // id.
                findRunQuery.resetAndDeactivate();

                for (Integer runId : runIds)
                {
                    if (lostAndFoundShoesId == 0)
                    {
                        String name = AppUtils.localize("LostAndFound");
                        Shoes lostShoes = Shoes.getByName(name);
                        if (lostShoes == null)
                        {
                            lostShoes = new Shoes();
                            lostShoes.setName(name);
                            // add assigns the next free id and inserts the row before any run is
                            // moved onto it.
                            lostShoes.add();
                        }

                        lostAndFoundShoesId = lostShoes.getId();
                    }

                    updateRunStatement.bindInt(lostAndFoundShoesId);
                    updateRunStatement.bindInt(runId);
                    updateRunStatement.step();
                    updateRunStatement.resetAndDeactivate();

                    NotificationCenter.post("RunUpdateRunNotification", runId);
                }

                // The unnamed row is deleted even when it had no runs.
                deleteShoesQuery.bindInt(unnamedShoesId);
                deleteShoesQuery.step();
                deleteShoesQuery.resetAndDeactivate();
            }

            findRunQuery.close();
            updateRunStatement.close();
            deleteShoesQuery.close();

            migrationUpdated = true;
        }

        return migrationUpdated;
    }

    private static void loadAll()
    {
        allShoes = new ArrayList<Shoes>();
        shoesById = new SparseArray<Shoes>();

        SqlStatement statement = new SqlStatement("SELECT shoesID, name, initialDistance, date, retired FROM shoes");

        // The getter calls follow the SELECT column order: id, name, initialDistance, date,
        // retired.
        while (statement.step())
        {
            Shoes shoes = new Shoes();
            shoes.shoesId = statement.getInt();
            shoes.name = statement.getString();
            shoes.initialDistance = statement.getDouble();
            shoes.date = statement.getDateDefault();
            shoes.retired = statement.getBoolean();
            // Loaded rows are marked persisted so a later add updates them instead of inserting.
            shoes.persisted = true;
            shoes.register();
        }
        statement.close();

        sortByName();
    }

    /**
     * The selected activity's shoes win unless there is no activity or it holds -1, which defers
     * to the app setting; an activity with shoes 4 gives 4, one with -1 gives selectedShoesId.
     */
    static int getEffectiveSelectedId()
    {
        Activity2 activity = Activity2.getSelected();
        return (activity != null && activity.getShoesId() != -1)
            ? activity.getShoesId()
            : selectedShoesId;
    }

    static int getCount()
    {
        return allShoes.size();
    }

    static ArrayList<Shoes> getActive()
    {
        ArrayList<Shoes> active = new ArrayList<Shoes>();

        for (Shoes shoes: allShoes)
        {
            if (!shoes.retired)
            {
                active.add(shoes);
            }
        }

        return active;
    }

    static ArrayList<Shoes> getRetired()
    {
        ArrayList<Shoes> retired = new ArrayList<Shoes>();

        for (Shoes shoes: allShoes)
        {
            if (shoes.retired)
            {
                retired.add(shoes);
            }
        }

        return retired;
    }

    static Shoes getById(int id)
    {
        return shoesById.get(id);
    }

    /**
     * Null names on either side compare as empty, and the first match in name order is returned,
     * so duplicate names resolve to the earliest sorted entry.
     */
    static Shoes getByName(String name)
    {
        Shoes match = null;

        if (name == null)
        {
            name = "";
        }

        for (Shoes shoes: allShoes)
        {
            String shoesName = shoes.name;
            if (shoesName == null)
            {
                shoesName = "";
            }

            if (shoesName.equals(name))
            {
                match = shoes;
                break;
            }
        }

        return match;
    }

    static String getNameById(int shoesId)
    {
        // Stored ids with no cached shoes, and other markers such as -2, give an empty string.
        String name = "";

        if (isStoredId(shoesId))
        {
            Shoes shoes = Shoes.getById(shoesId);
            if (shoes != null)
            {
                name = shoes.getName();
            }
        }
        else
        {
            // 0: no shoes, -1: use the app setting, -3: all shoes
            if (shoesId == 0)
            {
                name = AppUtils.localize("StatsItemNone");
            }
            else if (shoesId == -1)
            {
                name = AppUtils.localize("SAEAppSetting");
            }
            else if (shoesId == -3)
            {
                name = AppUtils.localize("All");
            }
        }

        return name;
    }

    private static int getSelectedId()
    {
        return selectedShoesId;
    }

    private static void sortByName()
    {
        // A new comparator is built for each sort, which reloads the shared collator.
        Collections.sort(allShoes, new ShoesNameComparator());
    }

    /**
     * Shoes does not override equals, so indexOf finds this exact instance; both checks keep
     * repeated calls from adding duplicates, and an id already mapped to another instance keeps
     * that mapping.
     */
    private void register()
    {
        if (!isStoredId(this.shoesId))
        {
            return;
        }

        int index = allShoes.indexOf(this);
        if (index < 0)
        {
            allShoes.add(this);
        }

        Shoes existing = Shoes.shoesById.get(this.shoesId);
        if (existing == null)
        {
            Shoes.shoesById.put(this.shoesId, this);
        }
    }

    /**
     * Removes this instance from the list and drops the id entry, even when that entry holds
     * another instance with the same id.
     */
    private void unregister()
    {
        if (!isStoredId(this.shoesId))
        {
            return;
        }

        int shoesId = this.shoesId;

        int index = allShoes.indexOf(this);
        if (index >= 0)
        {
            allShoes.remove(index);
        }

        Shoes existing = Shoes.shoesById.get(shoesId);
        if (existing != null)
        {
            Shoes.shoesById.remove(shoesId);
        }
    }

    /**
     * Negative ids are ignored; 0 is accepted and clears the selection.
     */
    static void setSelectedShoesId(int selectedId)
    {
        if (!isSelectionValid(selectedId))
        {
            return;
        }

        selectedShoesId = selectedId;

        // The stored value is written first, so the database matches the cache before the run
        // update and the notification.
        SqlStatement statement = SqlStatement.getCached("UPDATE meter SET selectedShoesID=? WHERE key=1");
        statement.bindInt(selectedId);
        statement.step();
        statement.resetAndDeactivate();

        AppLog.logFormatted("Shoes setSelectedShoesID", "%s(%d)", Shoes.getNameById(selectedId), selectedId);

        RunState runState = RunModel.getRunState();
        // A running or stopped run is updated so it records the newly chosen shoes.
        if (runState == RunState.Running || runState == RunState.Stopped)
        {
            RunUpdate update = RunUpdate.fromProperty(RunField.ShoesID);
            RunStore run = new RunStore();
            run.setShoesId(selectedId);
            run.writeFieldUpdates(RunModel.getRunId(), update);
        }

        Shoes shoes = getById(selectedId);
        // No notification is posted for 0 or for ids without cached shoes.
        if (shoes != null)
        {
            NotificationCenter.post("ShoesSetSelectedShoesNotification", shoes);
        }
    }

    /**
     * Unstored shoes are always deletable; stored ones only when no run and no activity refers to
     * them, and activities are counted only when no runs are found.
     */
    boolean isDeletable()
    {
        boolean deletable = true;

        if (isStoredId(this.shoesId))
        {
            SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE shoesID=?");
            statement.bindInt(this.shoesId);
            statement.step();
            int count = statement.getInt();
            statement.resetAndDeactivate();

            if (count > 0)
            {
                deletable = false;
            }
            else
            {
                SqlStatement statement2 = SqlStatement.getCached("SELECT COUNT(*) FROM activity WHERE shoesID=?");
                statement2.bindInt(this.shoesId);
                statement2.step();
                int count2 = statement2.getInt();
                statement2.resetAndDeactivate();

                if (count2 > 0)
                {
                    deletable = false;
                }
            }
        }

        return deletable;
    }

    int getId()
    {
        return shoesId;
    }

    /**
     * Returns true without touching anything for unstored shoes, false when they are still
     * referenced, and otherwise deletes them and returns true.
     */
    boolean deleteIfUnused()
    {
        boolean success = true;

        if (isStoredId(this.shoesId))
        {
            if (!isDeletable())
            {
                success = false;
            }
            else
            {
                this.delete();
            }
        }

        return success;
    }

    private void delete()
    {
        int shoesId = this.shoesId;
        // Read before deletion so the selection can be reset if it pointed at these shoes.
        int selectedShoesId = Shoes.getSelectedId();

        this.unregister();

        SqlStatement statement = SqlStatement.getCached("DELETE FROM shoes WHERE shoesID=?");
        statement.bindInt(shoesId);
        statement.step();
        statement.resetAndDeactivate();

        // Falling back to 0 keeps the stored selection from naming the deleted row.
        if (shoesId == selectedShoesId)
        {
            Shoes.setSelectedShoesId(0);
        }
    }

    int getRunCount()
    {
        SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE shoesID=?");
        statement.bindInt(this.shoesId);
        statement.step();
        int count = statement.getInt();
        statement.resetAndDeactivate();

        return count;
    }

    TimePoint getDate()
    {
        return date;
    }

    String getDateString()
    {
        // Uses the format created in init; a missing date gives null.
        return (this.date != null) ? dateFormat.format(this.date) : null;
    }

    double getTotalDistance()
    {
        SqlStatement statement = SqlStatement.getCached("SELECT SUM(distance) FROM run WHERE shoesID=?");
        statement.bindInt(this.shoesId);
        statement.step();
        double distance = statement.getDouble();
        statement.resetAndDeactivate();

        // Run distances are summed in SQL and the starting distance is added: runs of 5.0 and 7.5
        // with an initial 100 give 112.5.
        return distance + this.initialDistance;
    }

    double getInitialDistance()
    {
        return initialDistance;
    }

    boolean isRetired()
    {
        return retired;
    }

    String getName()
    {
        return name;
    }

    /**
     * Gives new shoes an id one above the current highest, or 1 for an empty table, then inserts
     * or updates the row, caches it and re-sorts; rows 1 and 4 give the new shoes id 5. An id of 0
     * counts as valid and is kept, but register does not cache it.
     */
    void add()
    {
        if (!isIdValid(this.shoesId))
        {
            final String query = "SELECT COUNT(*) FROM shoes";
            SqlStatement countStatement = SqlStatement.getCached(query);
            countStatement.step();
            int shoesCount = countStatement.getInt();
            countStatement.resetAndDeactivate();

            if (shoesCount > 0)
            {
                SqlStatement maxStatement = SqlStatement.getCached("SELECT shoesID FROM shoes ORDER BY shoesID DESC LIMIT 1");
                maxStatement.step();
                int maxId = maxStatement.getInt();
                maxStatement.resetAndDeactivate();

                this.shoesId = maxId + 1;
            }
            else
            {
                this.shoesId = 1;
            }
        }

        this.save();

        register();

        sortByName();
    }

    private void save()
    {
        // The persisted flag, not the id, decides between UPDATE and INSERT.
        if (persisted)
        {
            SqlStatement statement = SqlStatement.getCached("UPDATE shoes SET name=?, initialDistance=?, date=?, retired=? WHERE shoesID=?");
            statement.bindString(this.name);
            statement.bindDouble(this.initialDistance);
            statement.bindLocalDate(this.date);
            statement.bindBoolean(this.retired);
            statement.bindInt(this.shoesId);
            statement.step();
            statement.resetAndDeactivate();
        }
        else
        {
            SqlStatement statement = SqlStatement.getCached("INSERT INTO shoes(shoesID, name, initialDistance, date, retired) VALUES (?, ?, ?, ?, ?)");
            statement.bindInt(this.shoesId);
            statement.bindString(this.name);
            statement.bindDouble(this.initialDistance);
            statement.bindLocalDate(this.date);
            statement.bindBoolean(this.retired);
            statement.step();
            statement.resetAndDeactivate();

            // Later saves of this instance update the row.
            persisted = true;
        }
    }

    /**
     * The setters change only this instance; add saves the change and re-sorts the list.
     */
    void setName(String name)
    {
        this.name = name;
    }

    void setDate(TimePoint date)
    {
        this.date = date;
    }

    void setInitialDistance(double distance)
    {
        initialDistance = distance;
    }

    void setRetired(boolean newValue)
    {
        retired = newValue;
    }

    /**
     * Non-negative ids count as assigned, so add generates an id only for negative ones such as
     * -2.
     */
    static boolean isIdValid(int id)
    {
        return id >= 0;
    }

    static boolean isSelectionValid(int id)
    {
        return id >= 0;
    }

    /**
     * Only positive ids are real rows; this test gates caching, naming and deletion.
     */
    static boolean isStoredId(int id)
    {
        return id > 0;
    }

    private static final class ShoesNameComparator implements Comparator<Shoes>
    {
        /**
         * Static, and replaced by each new comparator.
         */
        private static Collator collator;

        ShoesNameComparator()
        {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(Shoes lhs, Shoes rhs)
        {
            // Null names sort as empty strings.
            String name1 = (lhs.name == null) ? "" : lhs.name;
            String name2 = (rhs.name != null) ? rhs.name : "";
            return collator.compare(name1, name2);
        }
    }
}
