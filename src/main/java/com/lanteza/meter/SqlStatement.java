/*
 * Wraps one static SQLite connection and gives each SQL string a small statement object that is
 * bound, stepped and read in strict order. It also creates the schema, checks the stored version
 * and migrates the database step by step. INSERT, UPDATE and DELETE are compiled and bound by
 * position. Every other statement runs through a Query cursor, with its arguments collected as
 * strings. Static state set up by initStatics must exist before any statement is built, and
 * releaseDatabase tears it down: the connection, a shared date formatter, the set of statements
 * that have stepped and not been reset, and a cache keyed by SQL text. A caller binds in
 * placeholder order, calls step, reads columns in SELECT order, then resets the statement for
 * reuse or closes it.
 */
package com.lanteza.meter;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SqlStatement {
    /**
     * Set true by releaseDatabase and false by initStatics; isReleased exposes it.
     */
    private static boolean released;
    /**
     * Both flags are cleared by initStatics and checked once, after the migration loop in
     * upgradeDatabase, to run extra follow-up work.
     */
    private static boolean constantsUpgradeNeeded;
    private static boolean friendsUpgradeNeeded;
    /**
     * The single connection every statement here uses; it is null after closeDatabase.
     */
    private static SQLiteDatabase database;
    private static String dateFormatPattern;
    /**
     * One formatter serves both local and UTC conversions. Each use sets its time zone first, so
     * the zone left on it is whichever call ran last.
     */
    private static DateFormat dateFormat;
    private static TimeZone utcTimeZone;
    /**
     * Holds statements that have stepped and not yet been reset or closed. stepStatement adds to
     * it, while resetAndDeactivate and close remove from it. It feeds diagnostics and forced
     * finalization.
     */
    private static Set<SqlStatement> activeStatements;
    /**
     * Statements shared by exact SQL text through getCached; clearCache finalizes them and empties
     * the map.
     */
    private static Map<String, SqlStatement> statementCache;
    /**
     * Depth of nested transaction calls. Only the change from 0 to 1 begins a real SQLite
     * transaction, and only the change from 1 to 0 commits it.
     */
    private static int transactionDepth;
    /**
     * Once markWriteTracking sets this, modifying steps run with saveWrites set hasWrites. No
     * method here clears either flag.
     */
    private static boolean writeTrackingEnabled;
    private static boolean hasWrites;
    /**
     * Counts values rejected by bindValidatedDouble across all statements, so its logging stops
     * after 20 messages; initStatics and releaseDatabase leave it untouched.
     */
    private static int badDoubleCount;

    private final String sql;
    private final boolean isUpdate;
    private final boolean isInsert;
    private final boolean isDelete;
    private final boolean isModifying;
    /**
     * Compiled lazily by prepareStatement for modifying statements. resetForReuse keeps it, and
     * only finalizeStatement closes it.
     */
    private SQLiteStatement compiledStatement;

    /**
     * String arguments for the cursor path, in placeholder order. It is null for compiled
     * statements and after finalizeStatement, and prepareStatement creates it again.
     */
    private ArrayList<String> bindArgs;
    /**
     * Last placeholder number bound on the compiled statement. Bind calls pre-increment it, so the
     * first bind goes to index 1 as SQLite requires.
     */
    private int bindIndex;

    /**
     * Result cursor of a query, opened on its first step and closed by reset or finalize.
     */
    private Query cursor;
    /**
     * Next column a getter reads. Every getter post-increments it, and each step sets it back to
     * 0.
     */
    private int columnIndex;
    /**
     * Stays true until the first step after opening or reset, so that step moves to the first row
     * and later steps move forward.
     */
    private boolean needsMoveToFirst;


    /**
     * Classifies the statement only by an all upper-case or all lower-case prefix, so "Update ..."
     * or SQL with leading spaces runs as a query. The final resetAndDeactivate throws when
     * activeStatements is null, so statements can only be built between initStatics and
     * releaseDatabase.
     */
    SqlStatement(String sql) {
        this.sql = sql;
        isUpdate = sql.startsWith("UPDATE") || sql.startsWith("update");
        isInsert = sql.startsWith("INSERT") || sql.startsWith("insert");
        isDelete = sql.startsWith("DELETE") || sql.startsWith("delete");
        isModifying = isUpdate || isInsert || isDelete;
        resetAndDeactivate();
    }


    /**
     * Migration 353: adds the column and sets it to 0 in every settings row.
     */
    private static void addScreenOrientationSetting() {
        executeRawSql("ALTER TABLE settings ADD screenOrientation INTEGER");
        executeRawSql("UPDATE settings SET screenOrientation=0");
    }


    /**
     * Reads the schema version from the meter row whose key is 1.
     */
    static int getDbVersion() {
        SqlStatement rs = new SqlStatement("SELECT dbVersion FROM meter WHERE key=1");
        rs.step();
        int dbVersion = rs.getInt();
        rs.close();
        return dbVersion;
    }


    /**
     * Migration 366: adds sex columns to settings and run and fills them from the older genderMale
     * boolean, mapping true to Male and false to Female.
     */
    private static void migrateSexColumn() {
        executeRawSql("ALTER TABLE settings ADD sex INTEGER");

        SqlStatement rs = new SqlStatement("SELECT genderMale FROM settings WHERE key=1");
        rs.step();
        boolean genderMale = rs.getBoolean();
        rs.close();

        {
            Gender gender = genderMale ? Gender.Male : Gender.Female;
            SqlStatement ins = new SqlStatement("UPDATE settings SET sex=? WHERE key=1");
            ins.bindInt(gender.getCode());
            ins.step();
            ins.close();
        }

        executeRawSql("ALTER TABLE run ADD sex INTEGER");

        // One statement updates run twice: first the rows with genderMale=1, then those with 0.
        // The resetAndDeactivate in between clears the bindings, so the second pair binds from
        // placeholder 1 again.
        SqlStatement run = new SqlStatement("UPDATE run SET sex=? WHERE genderMale=?");
        run.bindInt(Gender.Male.getCode());
        run.bindBoolean(true);
        run.step();
        run.resetAndDeactivate();

        run.bindInt(Gender.Female.getCode());
        run.bindBoolean(false);
        run.step();
        run.close();
    }


    /**
     * Migration 379: reads the old stopwatchBlack flag, then maps true to Black and false to
     * System in the new column.
     */
    private static void migrateStopwatchBackground() {
        SqlStatement rs = new SqlStatement("SELECT stopwatchBlack FROM settings WHERE key=1");
        rs.step();
        boolean stopwatchBlack = rs.getBoolean();
        rs.close();

        executeRawSql("ALTER TABLE settings ADD stopwatchBackground INTEGER");

        {
            ThemeMode stopwatchBackground = stopwatchBlack ? ThemeMode.Black : ThemeMode.System;
            SqlStatement ins = new SqlStatement("UPDATE settings SET stopwatchBackground=? WHERE key=1");
            ins.bindInt(stopwatchBackground.getValue());
            ins.step();
            ins.close();
        }
    }


    /**
     * Migration 387 runs no SQL; it only clears the map view's cached data.
     */
    private static void clearMapCache() {
        MapViewGoogle.clearCachedData();
    }


    /**
     * Migration 378: adds three token columns and writes empty text and 0 into the strava row with
     * key 1.
     */
    private static void migrateStravaTokens() {
        executeRawSql("ALTER TABLE strava ADD refreshToken TEXT");
        executeRawSql("ALTER TABLE strava ADD expiresAt INTEGER");
        executeRawSql("ALTER TABLE strava ADD refreshTokenResponseJson TEXT");
        executeRawSql("UPDATE strava SET refreshToken='', expiresAt=0, refreshTokenResponseJson='' WHERE key=1");
    }


    /**
     * Builds log text from the SQL followed by each string argument, joined with ", " through
     * AppUtils.join. It reads bindArgs, which only the cursor path fills.
     */
    private String describeWithArgs() {
        String s = sql;
        for (String arg : bindArgs) {
            s = AppUtils.join(s, ", ", arg);
        }
        return s;
    }


    /**
     * Migration 372: adds the consent version column, set to 0 in every meter row.
     */
    private static void migrateUserConsent() {
        executeRawSql("ALTER TABLE meter ADD userConsentVersion INTEGER");
        executeRawSql("UPDATE meter SET userConsentVersion=0");
    }


    /**
     * Migration 385 has no work; it only lets the version counter pass.
     */
    private static void noOpUpgrade385() {
    }


    /**
     * Migration 368: switches facebookEnabled off only when it was on and uid is non-empty;
     * otherwise the row is left as stored.
     */
    private static void migrateFacebookDisable() {
        SqlStatement rs = new SqlStatement("SELECT facebookEnabled, uid FROM facebook WHERE key=1");
        rs.step();
        boolean facebookEnabled = rs.getBoolean();
        String uid = rs.getString();
        rs.close();

        if (facebookEnabled && AppUtils.isNotEmpty(uid)) {
            executeRawSql("UPDATE facebook SET facebookEnabled=0 WHERE key=1");
        }
    }


    /**
     * Migration 352 creates userDevice; migration 358 later drops it.
     */
    private static void createUserDeviceTable() {
        executeRawSql(
            "CREATE TABLE userDevice(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, address TEXT, name TEXT, serviceTypes TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN)"
        );
    }


    /**
     * Turns write tracking on for the rest of the process; see the end of stepStatement.
     */
    static void markWriteTracking() {
        writeTrackingEnabled = true;
    }


    /**
     * Migration 356 has no work.
     */
    private static void noOpUpgrade356() {
    }


    /**
     * Migration 381: adds weatherSig to meter, and temp and weatherSummary to run. It then writes
     * -200.0 to temp and empty text to the summary in every run row.
     */
    private static void migrateWeatherColumns() {
        executeRawSql("ALTER TABLE meter ADD weatherSig TEXT");
        executeRawSql("UPDATE meter SET weatherSig=''");

        executeRawSql("ALTER TABLE run ADD temp DOUBLE");
        executeRawSql("ALTER TABLE run ADD weatherSummary TEXT");

        SqlStatement rs = new SqlStatement("UPDATE run SET temp=?, weatherSummary=''");
        double default_temp = -200.0;
        rs.bindDouble(default_temp);
        rs.step();
        rs.close();
    }


    /**
     * Runs one statement with no bind arguments and discards any result. Statements other than
     * INSERT, UPDATE or DELETE still take the cursor path in stepStatement.
     */
    static void executeRawSql(String sql) {
        SqlStatement rs = new SqlStatement(sql);
        rs.step();
        rs.close();
    }


    /**
     * Migration 392: writes the backup defaults from setBackupDefaults.
     */
    private static void updateBackupDefaults() {
        setBackupDefaults();
    }


    /**
     * Migration 350: adds the indoors-only column, set to 0 in every sensor row.
     */
    private static void migrateSensorIndoorsOnly() {
        executeRawSql("ALTER TABLE sensor ADD bikeSpeedIndoorsOnly BOOLEAN");
        executeRawSql("UPDATE sensor SET bikeSpeedIndoorsOnly=0");
    }


    /**
     * Migration 394 writes the same backup defaults as migration 392.
     */
    private static void updateBackupDefaultsLegacy() {
        setBackupDefaults();
    }


    /**
     * Migration 369: creates friends with one row keyed 1, then sets that row to enabled with
     * empty settings and list.
     */
    private static void createFriendsTable() {
        executeRawSql("CREATE TABLE friends(key INTEGER PRIMARY KEY, friendsEnabled BOOLEAN, friendsSettings TEXT, friendsList TEXT)");
        executeRawSql("INSERT INTO friends (key) VALUES (1)");
        String sql = "UPDATE friends SET friendsEnabled=1, friendsSettings='', friendsList='' WHERE key=1";
        executeRawSql(sql);
    }


    /**
     * Migration 357: changes gpsErrorReduction from On to Auto; any other stored value is left as
     * it is.
     */
    private static void migrateGpsErrorReduction() {
        SqlStatement rs = new SqlStatement("SELECT gpsErrorReduction FROM settings WHERE key=1");
        rs.step();
        AutoMode2 gpsErrorReduction = AutoMode2.fromValue(rs.getInt());
        rs.close();

        if (gpsErrorReduction == AutoMode2.On) {
            SqlStatement ins = new SqlStatement(
                "UPDATE settings SET gpsErrorReduction=? WHERE key=1");
            gpsErrorReduction = AutoMode2.Auto;
            ins.bindInt(gpsErrorReduction.getValue());
            ins.step();
            ins.close();
        }
    }


    /**
     * The post-increment test means only the call that finds depth 0 opens the SQLite transaction.
     * For example, depth 0 to 1 begins it, and 1 to 2 only counts. Each call must be paired with
     * endNestedTransaction.
     */
    static void beginNestedTransaction() {
        if (transactionDepth++ == 0) {
            database.beginTransaction();
        }
    }


    /**
     * Migration 386: writes one maxSpeed for three activity types with a single compiled
     * statement. It resets between rows, so each pair of binds starts again at placeholder 1.
     */
    private static void migrateActivityMaxSpeed() {
        double maxSpeed = AppUtils.convertSpeed(6.0);

        SqlStatement ins = new SqlStatement("UPDATE activityType SET maxSpeed=? WHERE activityTypeID=?");

        ins.bindDouble(maxSpeed);
        ins.bindInt(ActivityType.Walk.getId());
        ins.step();
        ins.resetAndDeactivate();

        ins.bindDouble(maxSpeed);
        ins.bindInt(ActivityType.Hike.getId());
        ins.step();
        ins.resetAndDeactivate();

        ins.bindDouble(maxSpeed);
        ins.bindInt(ActivityType.NordicWalk.getId());
        ins.step();
        ins.close();
    }


    /**
     * Migration 384 has no work.
     */
    private static void noOpUpgrade384() {
    }


    /**
     * Same as resolveDatabasePath(false).
     */
    static String getDatabasePath() {
        return resolveDatabasePath(false);
    }


    /**
     * Returns null when AppUtils.getDatabaseDir gives null. Otherwise it creates the directory if
     * needed and returns its path with "/Meter.db" appended. The flag is passed unchanged to
     * getDatabaseDir.
     */
    static String resolveDatabasePath(boolean releaseWakeLock) {
        String databaseDir = AppUtils.getDatabaseDir(releaseWakeLock);
        if (databaseDir != null) {
            File file = new File(databaseDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            databaseDir += "/Meter.db";
        }

        return databaseDir;
    }


    /**
     * Maps the stored version onto a status. No meter table gives NoMeterTable, exactly 395 stays
     * None, above 395 is TooNew, 349 through 394 is Convert and anything lower is TooOld. For
     * example, a stored 360 gives Convert and 348 gives TooOld.
     */
    static DatabaseStatus checkDatabaseVersionState() {
        DatabaseStatus databaseStatus = DatabaseStatus.None;
        if (tableExists("meter")) {
            SqlStatement rs = new SqlStatement("SELECT dbVersion FROM meter WHERE key=1");
            rs.step();
            int dbVersion = rs.getInt();
            rs.close();
            if (dbVersion >= 395) {
                if (dbVersion > 395) {
                    databaseStatus = DatabaseStatus.TooNew;
                }
            } else {
                databaseStatus = dbVersion >= 349 ? DatabaseStatus.Convert : DatabaseStatus.TooOld;
            }
        } else {
            databaseStatus = DatabaseStatus.NoMeterTable;
        }

        return databaseStatus;
    }


    /**
     * Reads SQLite's last_insert_rowid for this connection through a separate raw cursor, which is
     * closed before returning.
     */
    static int getLastInsertRowId() {
        Cursor cursor = database.rawQuery("SELECT last_insert_rowid()", null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }


    /**
     * Logs the nesting depth, the calling thread kind and the SQL of every active statement; it
     * runs when a step fails or runs off the main thread.
     */
    private static void logDatabaseStatus() {
        AppLog.logFormatted("SQLStatement logDatabaseStatus", "transactionCount: %d", transactionDepth);
        AppLog.logFormatted("SQLStatement logDatabaseStatus", "thread: %s", AppUtils.isMainThread() ? "main" : "background");
        for (SqlStatement active : activeStatements) {
            AppLog.logFormatted("SQLStatement logDatabaseStatus", "active: %s", active.sql);
        }
    }


    /**
     * Logs a failed column read together with the statement's SQL and string arguments.
     */
    private void logColumnException(String source, Exception e) {
        AppLog.logFormatted(source, "exception, %s, %s", e.toString(), describeWithArgs());
    }


    private static void openOrCreateDatabase() {
        String databasePath = getDatabasePath();
        boolean fileExists = new File(databasePath).exists();
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        executeRawSql("PRAGMA journal_mode=DELETE");
        if (!fileExists) {
            // A new database file gets its schema from the bundled script.
            AssetManager assets = MeterApplication.getContext().getAssets();
            try {
                InputStream inputStream = assets.open("schema.txt");
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                // The whole script runs inside one nested transaction, so its tables commit
                // together.
                SqlStatement.beginNestedTransaction();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines containing a semicolon run, each passed whole to execSQL, so
                    // every statement in the script must fit on one line. Lines without a
                    // semicolon are skipped.
                    if (line.contains(";")) {
                        database.execSQL(line);
                    }
                }

                // Runs only when every line succeeded. An IOException skips this call, the open
                // transaction is rolled back in the catch, and schemaSeeded stays false.
                SqlStatement.endNestedTransaction();

                AppUtils.schemaSeeded = true;
            } catch (IOException exc) {
                if (database.inTransaction()) {
                    // The depth is forced to 0 so that a later beginNestedTransaction opens a
                    // fresh transaction instead of only counting.
                    transactionDepth = 0;
                    database.endTransaction();
                }
                AppLog.logFormatted("SQLStatement openDatabase", "exception, %s", exc.toString());
            }
        }

        // Runs whether or not the file was new, logging the schema when it looks nearly empty.
        checkSqliteMaster();
    }


    /**
     * Compiles INSERT, UPDATE and DELETE on first use; a compile failure is logged and rethrown
     * with compiledStatement still null. Every other statement gets an empty argument list,
     * created once and reused. Each bind and step calls this first.
     */
    private void prepareStatement() {
        if (isModifying && compiledStatement == null) {
            try {
                compiledStatement = database.compileStatement(sql);
            } catch (SQLException e) {
                AppLog.logFormatted("SQLStatement prepare", "exception, %s", e.getMessage());
                throw e;
            }
        }

        if (compiledStatement == null && bindArgs == null) {
            bindArgs = new ArrayList<>();
        }
    }


    /**
     * Readies the statement for new bindings without releasing it. A compiled statement keeps its
     * compiled form and loses only its bindings. A query clears its arguments, closes its cursor
     * and rewinds its counters, so the next step reopens the query.
     */
    private void resetForReuse() {
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.clearBindings();
            bindIndex = 0;
        } else {
            if (bindArgs != null) {
                bindArgs.clear();
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            needsMoveToFirst = true;
            columnIndex = 0;
        }
    }


    /**
     * Returns one shared statement per SQL text, creating it on the first request. Callers share
     * the instance and its bindings, so each use must reset or close it before the next. It throws
     * before initStatics or after releaseDatabase.
     */
    static SqlStatement getCached(String sql) {
        Map<String, SqlStatement> map = statementCache;
        if (map == null) {
            throw new FrameLayoutException("cacheMap is null");
        }

        SqlStatement cached = map.get(sql);
        if (cached == null) {
            cached = new SqlStatement(sql);
            SqlStatement.statementCache.put(sql, cached);
        }

        return cached;
    }


    /**
     * True only between initStatics and releaseDatabase.
     */
    static boolean isCacheReady() {
        return SqlStatement.statementCache != null;
    }


    /**
     * Logs a warning for each expected table that is missing, or present without rows; it never
     * changes the database.
     */
    static void checkTablesExist() {
        String[] tableNames = {
            "meter",
            "settings",
            "support",
            "register",
            "announcements",
            "twitter",
            "facebook",
            "dailymile",
            "emailUpdates",
            "calendar",
            "notify",
            "backup",
            "strava",
            "myFitnessPal",
        };

        for (String name : tableNames) {
            if (tableExists(name)) {
                if (!tableHasRows(name)) {
                    AppLog.logFormatted("SQLStatement checkDatabase", "WARNING: \"%s\" record missing", name);
                }
            } else {
                AppLog.logFormatted("SQLStatement checkDatabase", "WARNING: \"%s\" table missing", name);
            }
        }
    }


    /**
     * Writes fixed values to autoSaveFrequency and useCellular in backup row key 1; the boolean is
     * stored as 1.
     */
    private static void setBackupDefaults() {
        int backupAutoSaveFrequencyID = 10;
        boolean backupAllowCellular = true;
        SqlStatement stmt = new SqlStatement("UPDATE backup SET autoSaveFrequency=?, useCellular=? WHERE key=1");
        stmt.bindInt(backupAutoSaveFrequencyID);
        stmt.bindBoolean(backupAllowCellular);
        stmt.step();
        stmt.close();
    }


    /**
     * Must run before any statement is built.
     */
    static void initStatics() {
        AppLog.logMessage("SQLStatement init");

        released = false;
        constantsUpgradeNeeded = false;
        friendsUpgradeNeeded = false;
        dateFormatPattern = "yyyy-MM-dd HH:mm:ss.SSS";
        dateFormat = new SimpleDateFormat(dateFormatPattern, AppUtils.locale);
        utcTimeZone = AppUtils.utcTimeZone;
        activeStatements = new HashSet<>();
        statementCache = new HashMap<>();
        // Comes last because opening runs statements, whose constructor needs activeStatements and
        // whose date binds need the formatter.
        openOrCreateDatabase();

        Trace.trace("SQLStatement.classInit");
    }


    /**
     * Migration 377: writes a default weight only when the stored weight is zero or negative.
     * Pounds gets the 140 lb value and any other unit gets 65.0.
     */
    private static void migrateWeightDefault() {
        SqlStatement rs = new SqlStatement("SELECT appWeightMeasure, weight FROM settings WHERE key=1");
        rs.step();
        WeightUnit appWeightMeasure = WeightUnit.fromCode(rs.getInt());
        double weight = rs.getDouble();
        rs.close();

        double defaultWeightKg = 65.0;

        if (weight <= 0.0) {
            // 140 lb expressed in kilograms
            double value = appWeightMeasure == WeightUnit.Pounds
                ? 63.502931800000006
                : defaultWeightKg;

            SqlStatement ins = new SqlStatement("UPDATE settings SET weight=? WHERE key=1");
            ins.bindDouble(value);
            ins.step();
            ins.close();
        }
    }


    /**
     * Migration 376 writes nothing; it only sets the onboarding skip flag.
     */
    private static void enableAppStateFlag() {
        OnboardingScreen.sSkipAll = true;
    }


    /**
     * Resets and finalizes every statement still marked active, leaving the set empty; a null or
     * empty set is skipped.
     */
    static void resetActiveStatements() {
        Set<SqlStatement> set = activeStatements;
        if (set != null && set.size() > 0) {
            // Iterate a copy: resetAndDeactivate removes the statement from the active set.
            for (SqlStatement active : new ArrayList<>(activeStatements)) {
                active.resetAndDeactivate();
                active.finalizeStatement();
            }
        }
    }


    /**
     * Formats in the device's current default zone. The zone is set on each call because UTC calls
     * share the same formatter.
     */
    private static String formatDateLocal(TimePoint date) {
        dateFormat.setTimeZone(getDefaultTimeZone());
        return dateFormat.format(date);
    }


    /**
     * Migration 351: creates the purchase table.
     */
    private static void createAndroidPurchaseTable() {
        executeRawSql("CREATE TABLE androidPurchase(id INTEGER PRIMARY KEY AUTOINCREMENT, purchaseTime TIMESTAMP, orderId TEXT, packageName TEXT, productId TEXT, originalPurchaseTime TIMESTAMP, purchaseState INTEGER, token TEXT, signature TEXT, isAutoRenewing BOOLEAN, json TEXT)");
    }


    /**
     * Order matters here. The cache is finalized first, then any still-active statements, and only
     * then is the connection closed and the statics nulled. Afterwards any constructor or
     * getCached call throws. Leftover statements are logged by SQL, and a nonzero transaction
     * depth is only logged, not reset.
     */
    static void releaseDatabase() {
        released = true;
        clearCache();

        // Taken before the set is cleared, so the summary line after closing can still report
        // leftovers.
        int count = activeStatements.size();
        if (count > 0) {
            for (SqlStatement active : activeStatements) {
                AppLog.logFormatted("SQLStatement", "unfinalized statement: %s", active.sql);
                active.finalizeStatement();
            }
        }

        activeStatements.clear();

        closeDatabase();
        if (count > 0) {
            AppLog.logWithTag("SQLStatement", "unfinalized statements");
        }

        if (transactionDepth > 0) {
            AppLog.logWithTag("SQLStatement", "transaction count nonzero");
        }

        dateFormatPattern = null;
        dateFormat = null;
        utcTimeZone = null;
        activeStatements = null;
        statementCache = null;

        Trace.trace("SQLStatement.classRelease");
    }


    /**
     * Looked up on every call, so a change of the device zone applies to the next bind or format.
     */
    private static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }


    /**
     * Migration 367: adds enabled as 0 and name as empty text to every backup row.
     */
    private static void migrateBackupEnabled() {
        executeRawSql("ALTER TABLE backup ADD enabled BOOLEAN");
        executeRawSql("ALTER TABLE backup ADD name TEXT");
        executeRawSql("UPDATE backup SET enabled=0, name=''");
    }


    static boolean isReleased() {
        return released;
    }


    /**
     * Formats with the shared pattern in UTC; the formatter stays set to UTC afterwards until
     * another call changes it.
     */
    static String formatUtcDate(TimePoint date) {
        dateFormat.setTimeZone(utcTimeZone);
        return dateFormat.format(date);
    }


    /**
     * Migration 383: adds batteryLevel at -1.0 to every run and turns on the battery stats flag.
     */
    private static void migrateBatteryLevel() {
        executeRawSql("ALTER TABLE run ADD batteryLevel DOUBLE");
        executeRawSql("UPDATE run SET batteryLevel=-1.0");
        FriendsManager.batteryStatsEnabled = true;
    }


    /**
     * Migration 382: adds both time columns at -1.0, then changes any temp still exactly 0.0 to
     * -200.0, the value migration 381 wrote.
     */
    private static void migrateRunTimes() {
        executeRawSql("ALTER TABLE run ADD runTimeBegin DOUBLE");
        executeRawSql("ALTER TABLE run ADD runTimeEnd DOUBLE");

        String sql = "UPDATE run SET runTimeBegin=-1.0, runTimeEnd=-1.0";
        executeRawSql(sql);

        sql = "UPDATE run SET temp=? WHERE temp=0.0";
        SqlStatement ins = new SqlStatement(sql);
        double temp = -200.0;
        ins.bindDouble(temp);
        ins.step();
        ins.close();
    }


    /**
     * Finalizes each cached statement, closing compiled ones and cursors, then empties the map;
     * the map itself stays allocated.
     */
    private static void clearCache() {
        Map<String, SqlStatement> map = statementCache;
        if (map != null) {
            for (String key : map.keySet()) {
                SqlStatement stmt = statementCache.get(key);
                if (stmt != null) {
                    stmt.finalizeStatement();
                }
            }

            statementCache.clear();
        }
    }


    /**
     * Migration 375: creates the blob table.
     */
    private static void createBlobStoreTable() {
        executeRawSql("CREATE TABLE blobStore(blobID INTEGER PRIMARY KEY, blob BLOB)");
    }


    /**
     * Parses with the shared formatter in UTC. A null input returns null, and so does text that
     * fails to parse, which is also logged.
     */
    static TimePoint parseUtcDate(String in) {
        TimePoint out = null;
        dateFormat.setTimeZone(utcTimeZone);

        if (in != null) {
            try {
                Date date = dateFormat.parse(in);
                if (date != null) {
                    out = new TimePoint(date);
                }
            } catch (ParseException e) {
                AppLog.logFormatted("SQLStatement dateFromUTCSQLDateString", "%s", e.toString());
            }
        }

        return out;
    }


    /**
     * Only releaseDatabase calls this, after every statement has been finalized.
     */
    private static void closeDatabase() {
        database.close();
        database = null;
    }


    /**
     * Runs one step and reports whether it produced something. For INSERT it returns true when
     * executeInsert gives a rowid of 0 or more, and for UPDATE and DELETE true after any
     * successful executeUpdateDelete, whatever the row count. For a query it returns true while
     * the cursor is on a row. The statement joins activeStatements here and stays there until
     * reset or close.
     */
    private boolean stepStatement(boolean saveWrites) {
        boolean hasRow = false;

        // Steps off the main thread still run; they are only logged along with the database state.
        if (!AppUtils.isMainThread()) {
            AppLog.logFormatted(
                "SQLStatement step", "not on main thread, %s", AppUtils.threadName());
            logDatabaseStatus();
        }

        prepareStatement();
        activeStatements.add(this);

        // Disk I/O errors are retried up to five times before being rethrown.
        if (compiledStatement != null) {
            if (isInsert) {
                int attempt = 1;
                while (attempt <= 5) {
                    try {
                        // executeInsert returns -1 when no row was inserted, which ends the loop
                        // with hasRow false.
                        long rowId = compiledStatement.executeInsert();
                        if (rowId >= 0L) {
                            hasRow = true;
                            break;
                        } else {
                            break;
                        }
                    } catch (SQLiteDiskIOException e) {
                        // Attempts 1 to 4 swallow the error and loop; the fifth logs and rethrows.
                        if (attempt == 5) {
                            AppLog.logFormatted("SQLStatement step", "executeInsert(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }

                    ++attempt;
                }
            } else if (isUpdate || isDelete) {
                int attempt = 1;
                while (attempt <= 5) {
                    try {
                        compiledStatement.executeUpdateDelete();
                        hasRow = true;
                        break;
                    } catch (SQLiteDiskIOException e) {
                        if (attempt == 5) {
                            AppLog.logFormatted("SQLStatement step", "executeUpdateDelete(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }
                    ++attempt;
                }
            }
        } else {
            if (cursor == null) {
                // Arguments are frozen into an array when the cursor opens. Bindings made after
                // the first step therefore have no effect until the statement is reset.
                cursor = Query.open(database, sql, bindArgs.toArray(new String[]{}));
            }

            if (needsMoveToFirst) {
                boolean moved = false;
                int attempt = 1;

                while (attempt <= 5) {
                    try {
                        cursor.moveFirst();
                        moved = true;
                        break;
                    } catch (SQLiteDiskIOException e) {
                        if (attempt == 5) {
                            AppLog.logFormatted("SQLStatement step", "moveToFirst(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }

                    ++attempt;
                }

                if (moved) {
                    needsMoveToFirst = false;
                }
            } else {
                cursor.moveNext();
            }

            // Each new row starts reading at column 0.
            columnIndex = 0;

            hasRow = !cursor.isAtEnd();
        }

        // Only modifying statements stepped with saveWrites true count as writes, and only after
        // markWriteTracking.
        if (isModifying && saveWrites && writeTrackingEnabled) {
            hasWrites = true;
        }

        return hasRow;
    }


    /**
     * Migration 391: replaces each of three calorie graph ids with its rate counterpart in the
     * same position and keeps all other ids. For example, CaloriesByTime followed by another id
     * becomes CaloriesRateByTime followed by that id. The row is written back only if something
     * changed.
     */
    private static void migrateGraphViewIds() {
        SqlStatement stmt = new SqlStatement("SELECT graphViewDisplayIDs FROM settings WHERE key=1");
        stmt.step();
        String displayIds = stmt.getString();
        stmt.close();

        ArrayList<MetricGraphType> ids = MetricGraphType.parseCodes(displayIds);
        ArrayList<MetricGraphType> upids = new ArrayList<>();
        boolean changed = false;

        for (MetricGraphType id : ids) {
            switch (id) {
                case CaloriesByTime:
                    upids.add(MetricGraphType.CaloriesRateByTime);
                    changed = true;
                    break;
                case CaloriesByRunTime:
                    upids.add(MetricGraphType.CaloriesRateByRunTime);
                    changed = true;
                    break;
                case CaloriesByDistance:
                    upids.add(MetricGraphType.CaloriesRateByDistance);
                    changed = true;
                    break;
                default:
                    upids.add(id);
                    break;
            }
        }

        if (changed) {
            String upidsStr = MetricGraphType.formatCodes(upids);

            stmt = new SqlStatement("UPDATE settings SET graphViewDisplayIDs=? WHERE key=1");
            stmt.bindString(upidsStr);
            stmt.step();
            stmt.close();
        }
    }


    /**
     * True when sqlite_master has a table entry with exactly that name; views and indexes do not
     * count.
     */
    static boolean tableExists(String tableName) {
        SqlStatement rs =
            new SqlStatement("SELECT name FROM sqlite_master WHERE type='table' AND name=?");
        rs.bindString(tableName);
        boolean exists = rs.step();
        rs.close();
        return exists;
    }


    private static void migrateDbIdentifier() {
        executeRawSql("ALTER TABLE meter ADD dbIdentifier TEXT");
        executeRawSql("UPDATE meter SET dbIdentifier=''");
    }


    /**
     * The name is formatted into the SQL text because table names cannot be bound. A count of 0
     * gives false.
     */
    static boolean tableHasRows(String tableName) {
        String is = AppUtils.format("SELECT COUNT(*) FROM %s", tableName);
        SqlStatement rs = new SqlStatement(is);
        rs.step();
        int count = rs.getInt();
        rs.close();
        return count > 0;
    }


    /**
     * Migration 358: drops userDevice with all its rows and creates an empty device table; no rows
     * are copied.
     */
    private static void migrateUserDeviceToDevice() {
        executeRawSql("DROP TABLE userDevice");
        executeRawSql(
            "CREATE TABLE device(id INTEGER PRIMARY KEY AUTOINCREMENT, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN)"
        );
    }


    /**
     * Releases what the statement holds. A compiled statement is closed and nulled, so the next
     * bind or step compiles it again. A query drops its argument list and cursor. Unlike close, it
     * leaves activeStatements untouched.
     */
    private void finalizeStatement() {
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.clearBindings();
            compiledStatement.close();
            compiledStatement = null;
            bindIndex = 0;
        } else {
            if (bindArgs != null) {
                bindArgs = null;
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            needsMoveToFirst = true;
            columnIndex = 0;
        }
    }


    /**
     * Migration 359: rebuilds device with a bikePowerMode column by copying rows into newDevice,
     * dropping device and renaming the copy.
     */
    private static void migrateDeviceWithPowerMode() {
        executeRawSql(
            "CREATE TABLE newDevice(id INTEGER PRIMARY KEY, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerMode INTEGER)"
        );

        SqlStatement rs =
            new SqlStatement(
                "SELECT connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly FROM device ORDER BY id"
            );

        SqlStatement ins =
            getCached(
                "INSERT INTO newDevice(id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerMode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );

        // New ids are renumbered from 0 in old id order; for example, ids 4 and 9 become 0 and 1.
        // Every row gets the Normal layout value as bikePowerMode.
        int index = 0;
        while (rs.step()) {
            String params = rs.getString();
            String name = rs.getString();
            int heartRateEnabled = rs.getInt();
            int bikeSpeedEnabled = rs.getInt();
            int bikeCadenceEnabled = rs.getInt();
            int bikePowerEnabled = rs.getInt();
            boolean speedIndoorsOnly = rs.getBoolean();

            ins.bindInt(index);
            ins.bindString(params);
            ins.bindString(name);

            ins.bindInt(heartRateEnabled);
            ins.bindInt(bikeSpeedEnabled);
            ins.bindInt(bikeCadenceEnabled);
            ins.bindInt(bikePowerEnabled);
            ins.bindBoolean(speedIndoorsOnly);
            ins.bindInt(Sensor2.PageLayout.Normal.getValue());

            ins.step();
            ins.resetAndDeactivate();
            ++index;
        }

        rs.close();
        ins.close();

        executeRawSql("DROP TABLE device");
        executeRawSql("ALTER TABLE newDevice RENAME TO device");
    }


    /**
     * Migration 361: for each elevationLookup row with resolution under 50, it writes a bounding
     * box computed at 50.0 from the row's lat and lng. Rows at 50 or more are left untouched. The
     * query cursor stays open while the updates on the same table run.
     */
    private static void migrateElevationBounds() {
        SqlStatement rs = new SqlStatement("SELECT id, lat, lng, resolution FROM elevationLookup");
        SqlStatement ins =
            new SqlStatement("UPDATE elevationLookup SET nwLat=?, nwLng=?, seLat=?, seLng=? WHERE id=?");

        while (rs.step()) {
            int id = rs.getInt();
            double lat = rs.getDouble();
            double lng = rs.getDouble();
            double res = rs.getDouble();
            if (res < 50.0) {
                AppUtils.LatLngPair bounds = AppUtils.latLngPair(lat, lng, 50.0);

                double nwLat = bounds.northWest.latitude;
                double nwLng = bounds.northWest.longitude;
                double seLat = bounds.southEast.latitude;
                double seLng = bounds.southEast.longitude;

                ins.bindDouble(nwLat);
                ins.bindDouble(nwLng);
                ins.bindDouble(seLat);
                ins.bindDouble(seLng);
                ins.bindInt(id);
                ins.step();
                ins.resetAndDeactivate();
            }
        }

        rs.close();
        ins.close();
    }


    /**
     * Migration 365: rebuilds device again, keeping ids, and splits the old bikePowerMode into a
     * contribution and a scale.
     */
    private static void migrateDevicePowerScale() {
        executeRawSql(
            "CREATE TABLE newDevice(id INTEGER PRIMARY KEY, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerContribution INTEGER, bikePowerScale DOUBLE)"
        );

        SqlStatement rs =
            new SqlStatement(
                "SELECT id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerMode FROM device ORDER BY id ASC"
            );

        SqlStatement ins =
            new SqlStatement(
                "INSERT INTO newDevice(id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );

        while (rs.step()) {
            int id = rs.getInt();
            String params = rs.getString();
            String name = rs.getString();
            int heartRateEnabled = rs.getInt();
            int bikeSpeedEnabled = rs.getInt();
            int bikeCadenceEnabled = rs.getInt();
            int bikePowerEnabled = rs.getInt();
            boolean indoorsOnly = rs.getBoolean();

            Sensor2.PageLayout pageLayout = Sensor2.PageLayout.fromValue(rs.getInt());

            double scale;
            Sensor2.OdometerScope contribution;
            // Left and Right keep their side at scale 1.0. Half and Double count Total at 0.5 and
            // 2.0. Normal or any other layout becomes Total at 1.0.
            switch (pageLayout) {
                case Left:
                    contribution = Sensor2.OdometerScope.Left;
                    scale = 1.0;
                    break;
                case Right:
                    contribution = Sensor2.OdometerScope.Right;
                    scale = 1.0;
                    break;
                case Half:
                    contribution = Sensor2.OdometerScope.Total;
                    scale = 0.5;
                    break;
                case Double:
                    contribution = Sensor2.OdometerScope.Total;
                    scale = 2.0;
                    break;
                default:
                    contribution = Sensor2.OdometerScope.Total;
                    scale = 1.0;
                    break;
            }

            ins.bindInt(id);
            ins.bindString(params);
            ins.bindString(name);
            ins.bindInt(heartRateEnabled);
            ins.bindInt(bikeSpeedEnabled);
            ins.bindInt(bikeCadenceEnabled);
            ins.bindInt(bikePowerEnabled);
            ins.bindBoolean(indoorsOnly);
            ins.bindInt(contribution.getValue());
            ins.bindDouble(scale);
            ins.step();
            ins.resetAndDeactivate();
        }

        rs.close();
        ins.close();

        
        executeRawSql("DROP TABLE device");
        executeRawSql("ALTER TABLE newDevice RENAME TO device");
    }


    /**
     * Runs between the two launch hooks. When the stored version is below 395, it applies each
     * version step in order inside one nested transaction, runs the flag-driven follow-ups, stores
     * the new version and commits. For example, a stored 392 runs steps 393, 394 and 395, then
     * stores 395.
     */
    private static void upgradeDatabase() {
        MeterApplication.hookBeforeLaunch();

        SqlStatement stmt = new SqlStatement("SELECT dbVersion FROM meter WHERE key=1");
        stmt.step();
        int currentVersion = stmt.getInt();
        stmt.close();

        int targetVersion = 395;
        if (currentVersion != targetVersion) {
            // Only 349 to 394 get past this check. For example, 348 + 1 is below 350 and throws,
            // and anything above 395 throws because no step goes downward.
            if (currentVersion + 1 < 350 || currentVersion >= targetVersion) {
                throw new FrameLayoutException(
                    AppUtils.format(
                        "SQLStatement upgradeDatabase, no upgradeFunc found to upgrade version %d database",
                        currentVersion
                    )
                );
            }

            beginNestedTransaction();

            // The pre-increment passes the version being reached, never the current one.
            while (currentVersion < targetVersion) {
                upgradeToVersion(++currentVersion);
            }

            if (constantsUpgradeNeeded) {
                ConstantsActivity.saveDefaults();
            }

            if (friendsUpgradeNeeded) {
                ActivityTypeInfo.deleteAll();
            }

            // The version is written inside the same transaction as the schema changes, so both
            // commit together at endNestedTransaction.
            stmt = new SqlStatement("UPDATE meter SET dbVersion=? WHERE key=1");
            stmt.bindInt(currentVersion);
            stmt.step();
            stmt.close();
            endNestedTransaction();
        }

        MeterApplication.hookAfterLaunch();
    }


    /**
     * Migration 371: adds friendsUIEnabled, set to 0 in the row with key 1.
     */
    private static void migrateFriendsUi() {
        executeRawSql("ALTER TABLE friends ADD friendsUIEnabled BOOLEAN");
        String sql = "UPDATE friends SET friendsUIEnabled=0 WHERE key=1";
        executeRawSql(sql);
    }


    /**
     * Migration 390 has no work.
     */
    private static void noOpUpgrade390() {
    }


    /**
     * Reads at most one row, only to get the column names, so it also works on an empty table;
     * getColumnIndex gives -1 for an absent name. The table name is placed directly into the SQL.
     */
    static boolean columnExists(String columnName, String tableName) {
        String sql = "SELECT * FROM " + tableName + " LIMIT 0,1";
        Cursor cursor = database.rawQuery(sql, null);
        boolean exists = cursor.getColumnIndex(columnName) >= 0;
        cursor.close();
        return exists;
    }


    /**
     * Dispatches on the version being reached; a number outside 350 to 395 does nothing.
     */
    private static void upgradeToVersion(int targetVersion) {
        switch (targetVersion) {
            case 350:
                migrateSensorIndoorsOnly();
                break;
            case 351:
                createAndroidPurchaseTable();
                break;
            case 352:
                createUserDeviceTable();
                break;
            case 353:
                addScreenOrientationSetting();
                break;
            case 354:
                migrateIncludeSystem();
                break;
            case 355:
                migrateRequestReview();
                break;
            case 356:
                noOpUpgrade356();
                break;
            case 357:
                migrateGpsErrorReduction();
                break;
            case 358:
                migrateUserDeviceToDevice();
                break;
            case 359:
                migrateDeviceWithPowerMode();
                break;
            case 360:
                migrateSensorTableV1();
                break;
            case 361:
                migrateElevationBounds();
                break;
            case 362:
                migratePowerOutput();
                break;
            case 363:
                migrateSensorTableV2();
                break;
            case 364:
                migrateImportAvgPowerBalance();
                break;
            case 365:
                migrateDevicePowerScale();
                break;
            case 366:
                migrateSexColumn();
                break;
            case 367:
                migrateBackupEnabled();
                break;
            case 368:
                migrateFacebookDisable();
                break;
            case 369:
                createFriendsTable();
                break;
            case 370:
                migrateShareWithFriendsTime();
                break;
            case 371:
                migrateFriendsUi();
                break;
            case 372:
                migrateUserConsent();
                break;
            case 373:
                migrateMapSmoothPaths();
                break;
            case 374:
                createRunCommentsTable();
                break;
            case 375:
                createBlobStoreTable();
                break;
            case 376:
                enableAppStateFlag();
                break;
            case 377:
                migrateWeightDefault();
                break;
            case 378:
                migrateStravaTokens();
                break;
            case 379:
                migrateStopwatchBackground();
                break;
            case 380:
                migrateDbIdentifier();
                break;
            case 381:
                migrateWeatherColumns();
                break;
            case 382:
                migrateRunTimes();
                break;
            case 383:
                migrateBatteryLevel();
                break;
            case 384:
                noOpUpgrade384();
                break;
            case 385:
                noOpUpgrade385();
                break;
            case 386:
                migrateActivityMaxSpeed();
                break;
            case 387:
                clearMapCache();
                break;
            case 388:
                migrateRunUuid();
                break;
            case 389:
                createRunCommentsUuidTable();
                break;
            case 390:
                noOpUpgrade390();
                break;
            case 391:
                migrateGraphViewIds();
                break;
            case 392:
                updateBackupDefaults();
                break;
            case 393:
                migrateHeadingBlob();
                break;
            case 394:
                updateBackupDefaultsLegacy();
                break;
            case 395:
                migrateAltitudeGrade();
                break;
        }
    }


    /**
     * Migration 370: adds and indexes shareWithFriendsTime, set to empty text in every run.
     */
    private static void migrateShareWithFriendsTime() {
        executeRawSql("ALTER TABLE run ADD shareWithFriendsTime TIMESTAMP");
        executeRawSql("CREATE INDEX idxRunShareWithFriendsTime ON run (shareWithFriendsTime)");

        String sql = "UPDATE run SET shareWithFriendsTime=''";
        executeRawSql(sql);
    }


    /**
     * SQLite refuses VACUUM inside an open transaction, so this must run with transactionDepth at
     * 0.
     */
    static void vacuumDatabase() {
        executeRawSql("VACUUM");
    }


    /**
     * Migration 395: adds grade to altitude at 0.0 and altitudeHasGrade to run at 0.
     */
    private static void migrateAltitudeGrade() {
        executeRawSql("ALTER TABLE altitude ADD grade DOUBLE");
        executeRawSql("UPDATE altitude SET grade=0.0");

        executeRawSql("ALTER TABLE run ADD altitudeHasGrade BOOLEAN");
        executeRawSql("UPDATE run SET altitudeHasGrade=0");
    }


    /**
     * Migration 364: adds importAvgPowerBalance at -1 to every interval row.
     */
    private static void migrateImportAvgPowerBalance() {
        executeRawSql("ALTER TABLE runInterval ADD importAvgPowerBalance INTEGER");
        executeRawSql("UPDATE runInterval SET importAvgPowerBalance=-1");
    }


    /**
     * Migration 354: adds includeSystem at 0.
     */
    private static void migrateIncludeSystem() {
        executeRawSql("ALTER TABLE emailUpdates ADD includeSystem BOOLEAN");
        executeRawSql("UPDATE emailUpdates SET includeSystem=0");
    }


    /**
     * Migration 373: adds mapSmoothPaths at 1, and also blanks the email and name fields in
     * register row key 1.
     */
    private static void migrateMapSmoothPaths() {
        executeRawSql("ALTER TABLE settings ADD mapSmoothPaths INTEGER");
        executeRawSql("UPDATE settings SET mapSmoothPaths=1");

        String sql = "UPDATE register SET emailAddr='', firstName='', lastName='' WHERE key=1";
        executeRawSql(sql);
    }


    /**
     * Migration 360: rebuilds sensor with renamed columns and a bikePowerMode column. The SELECT
     * has no ORDER BY, so the new ids from 0 follow whatever order SQLite returns, and the old ids
     * are not kept.
     */
    private static void migrateSensorTableV1() {
        executeRawSql(
            "CREATE TABLE newSensor(id INTEGER PRIMARY KEY, networkType INTEGER, antDeviceNumber INTEGER, antTransmissionType INTEGER, btleDeviceUUID TEXT, sensorType INTEGER, sensorSubtype INTEGER, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, displayEnabled INTEGER, elevationEnabled INTEGER, temperatureEnabled INTEGER, antBridgeEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerMode INTEGER)"
        );

        SqlStatement rs =
            new SqlStatement(
                "SELECT abNetworkTypeID, antDeviceID, antTransmissionType, btleDeviceUUID, abSensorTypeID, abSensorSubtypeID, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly FROM sensor"
            );

        SqlStatement ins =
            new SqlStatement(
                "INSERT INTO newSensor(id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerMode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );

        int index = 0;
        while (rs.step()) {
            int networkType = rs.getInt();
            int deviceNumber = rs.getInt();
            int transmissionType = rs.getInt();
            String btleUuid = rs.getString();
            int sensorType = rs.getInt();
            int sensorSubtype = rs.getInt();
            String name = rs.getString();
            int heartRateEnabled = rs.getInt();
            int bikeSpeedEnabled = rs.getInt();
            int bikeCadenceEnabled = rs.getInt();
            int bikePowerEnabled = rs.getInt();
            int displayEnabled = rs.getInt();
            int elevationEnabled = rs.getInt();
            int temperatureEnabled = rs.getInt();
            int antBridgeEnabled = rs.getInt();
            boolean indoorsOnly = rs.getBoolean();

            ins.bindInt(index);
            ins.bindInt(networkType);
            ins.bindInt(deviceNumber);
            ins.bindInt(transmissionType);
            ins.bindString(btleUuid);
            ins.bindInt(sensorType);
            ins.bindInt(sensorSubtype);
            ins.bindString(name);
            ins.bindInt(heartRateEnabled);
            ins.bindInt(bikeSpeedEnabled);
            ins.bindInt(bikeCadenceEnabled);
            ins.bindInt(bikePowerEnabled);
            ins.bindInt(displayEnabled);
            ins.bindInt(elevationEnabled);
            ins.bindInt(temperatureEnabled);
            ins.bindInt(antBridgeEnabled);
            ins.bindBoolean(indoorsOnly);

            // Every copied row gets the Normal layout value.
            ins.bindInt(Sensor2.PageLayout.Normal.getValue());

            ins.step();
            ins.resetAndDeactivate();
            ++index;
        }

        rs.close();
        ins.close();

        executeRawSql("DROP TABLE sensor");
        executeRawSql("ALTER TABLE newSensor RENAME TO sensor");
    }


    /**
     * Decrements only when positive, so an unmatched end is ignored. Only the call that brings the
     * depth from 1 to 0 marks the transaction successful and commits it; inner calls only count
     * down.
     */
    static void endNestedTransaction() {
        int count = transactionDepth;
        if (count > 0) {
            transactionDepth = count - 1;
            if (transactionDepth == 0) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }


    /**
     * Migration 362: adds power columns to run and sensorData, using -1 for balances and 0.0 for
     * output.
     */
    private static void migratePowerOutput() {
        executeRawSql("ALTER TABLE run ADD avgPowerBalance INTEGER");
        executeRawSql("ALTER TABLE run ADD powerOutput DOUBLE");
        executeRawSql("UPDATE run SET avgPowerBalance=-1, powerOutput=0.0");

        executeRawSql("ALTER TABLE sensorData ADD powerBalance INTEGER");
        executeRawSql("UPDATE sensorData SET powerBalance=-1");
    }


    /**
     * Migration 393: creates headingBlob keyed by run and blob id, and adds headingRecords at 0 to
     * support.
     */
    private static void migrateHeadingBlob() {
        executeRawSql("CREATE TABLE headingBlob(runID INTEGER, blobID INTEGER, blob BLOB, PRIMARY KEY(runID, blobID))");
        executeRawSql("ALTER TABLE support ADD headingRecords BOOLEAN");
        executeRawSql("UPDATE support SET headingRecords=0");
    }


    /**
     * Migration 355: adds five review columns to meter, set to 0 or empty text in row key 1.
     */
    private static void migrateRequestReview() {
        executeRawSql("ALTER TABLE meter ADD requestReviewID INTEGER");
        executeRawSql("ALTER TABLE meter ADD requestReviewTime TIMESTAMP");
        executeRawSql("ALTER TABLE meter ADD requestReviewVersion TEXT");
        executeRawSql("ALTER TABLE meter ADD requestReviewBuildNumber TEXT");
        executeRawSql("ALTER TABLE meter ADD requestReviewCheckTime TIMESTAMP");
        executeRawSql("UPDATE meter SET requestReviewID=0, requestReviewTime='', requestReviewVersion='', requestReviewBuildNumber='', requestReviewCheckTime='' WHERE key=1");
    }


    /**
     * Counts every schema entry (tables, indexes and others) and logs each row when fewer than 10
     * exist.
     */
    private static void checkSqliteMaster() {
        SqlStatement rs = new SqlStatement("SELECT COUNT(*) FROM sqlite_master");
        rs.step();
        int count = rs.getInt();
        rs.close();

        // A nearly empty schema is logged in full for diagnosis.
        if (count < 10) {
            AppLog.logFormatted("SQLStatement databaseCheck", "sqlite_master only contains %d %s", count,
                count == 1 ? "record" : "records");
            SqlStatement rows = new SqlStatement("SELECT type, name, tbl_name, rootpage, sql FROM sqlite_master");
            while (rows.step()) {
                String type = rows.getString();
                String name = rows.getString();
                String tableName = rows.getString();
                int rootPage = rows.getInt();
                String entrySql = rows.getString();
                AppLog.logFormatted("SQLStatement databaseCheck", "%s,%s,%s,%d,\"%s\"", type, name, tableName, rootPage, entrySql);
            }
            rows.close();
        }
    }


    /**
     * Migration 363: applies the same mode-to-contribution mapping as migrateDevicePowerScale to
     * sensor, keeping ids.
     */
    private static void migrateSensorTableV2() {
        executeRawSql(
            "CREATE TABLE newSensor(id INTEGER PRIMARY KEY, networkType INTEGER, antDeviceNumber INTEGER, antTransmissionType INTEGER, btleDeviceUUID TEXT, sensorType INTEGER, sensorSubtype INTEGER, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, displayEnabled INTEGER, elevationEnabled INTEGER, temperatureEnabled INTEGER, antBridgeEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerContribution INTEGER, bikePowerScale DOUBLE)"
        );

        SqlStatement rs =
            new SqlStatement(
                "SELECT id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerMode FROM sensor ORDER BY id ASC"
            );

        SqlStatement ins =
            new SqlStatement(
                "INSERT INTO newSensor(id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );

        while (rs.step()) {
            int id = rs.getInt();
            int networkType = rs.getInt();
            int antDeviceNumber = rs.getInt();
            int antTransmissionType = rs.getInt();
            String btleUuid = rs.getString();
            int sensorType = rs.getInt();
            int sensorSubtype = rs.getInt();
            String name = rs.getString();
            int heartRateEnabled = rs.getInt();
            int bikeSpeedEnabled = rs.getInt();
            int bikeCadenceEnabled = rs.getInt();
            int bikePowerEnabled = rs.getInt();
            int displayEnabled = rs.getInt();
            int elevationEnabled = rs.getInt();
            int temperatureEnabled = rs.getInt();
            int antBridgeEnabled = rs.getInt();
            boolean indoorsOnly = rs.getBoolean();

            Sensor2.PageLayout pageLayout = Sensor2.PageLayout.fromValue(rs.getInt());

            Sensor2.OdometerScope scope;
            double powerScale;
            switch (pageLayout) {
                case Left:
                    scope = Sensor2.OdometerScope.Left;
                    powerScale = 1.0;
                    break;
                case Right:
                    scope = Sensor2.OdometerScope.Right;
                    powerScale = 1.0;
                    break;
                case Half:
                    scope = Sensor2.OdometerScope.Total;
                    powerScale = 0.5;
                    break;
                case Double:
                    scope = Sensor2.OdometerScope.Total;
                    powerScale = 2.0;
                    break;
                default:
                    scope = Sensor2.OdometerScope.Total;
                    powerScale = 1.0;
                    break;
            }

            ins.bindInt(id);
            ins.bindInt(networkType);
            ins.bindInt(antDeviceNumber);
            ins.bindInt(antTransmissionType);
            ins.bindString(btleUuid);
            ins.bindInt(sensorType);
            ins.bindInt(sensorSubtype);
            ins.bindString(name);
            ins.bindInt(heartRateEnabled);
            ins.bindInt(bikeSpeedEnabled);
            ins.bindInt(bikeCadenceEnabled);
            ins.bindInt(bikePowerEnabled);
            ins.bindInt(displayEnabled);
            ins.bindInt(elevationEnabled);
            ins.bindInt(temperatureEnabled);
            ins.bindInt(antBridgeEnabled);
            ins.bindBoolean(indoorsOnly);
            ins.bindInt(scope.getValue());
            ins.bindDouble(powerScale);
            ins.step();
            ins.resetAndDeactivate();
        }

        rs.close();
        ins.close();

        executeRawSql("DROP TABLE sensor");
        executeRawSql("ALTER TABLE newSensor RENAME TO sensor");
    }


    /**
     * Migration 374: creates runComments keyed by runID.
     */
    private static void createRunCommentsTable() {
        String sql = "CREATE TABLE runComments(runID INTEGER PRIMARY KEY, commentsHash TEXT, commentsArray TEXT)";
        executeRawSql(sql);
    }


    /**
     * Same rules and exceptions as upgradeDatabase.
     */
    static void upgradeDatabaseIfNeeded() {
        upgradeDatabase();
    }


    /**
     * Migration 388: adds uuid as empty text and runProperties as an empty JSON object text to
     * every run, then indexes uuid.
     */
    private static void migrateRunUuid() {
        executeRawSql("ALTER TABLE run ADD uuid TEXT");
        executeRawSql("ALTER TABLE run ADD runProperties TEXT");
        executeRawSql("UPDATE run SET uuid='', runProperties='{}'");
        executeRawSql("CREATE INDEX idxRunUUID ON run (uuid)");
    }


    /**
     * Size in bytes of the database file; File.length gives 0 when the file does not exist.
     */
    static long getDatabaseSize() {
        String databasePath = getDatabasePath();
        File databaseFile = new File(databasePath);
        return databaseFile.length();
    }


    /**
     * Migration 389: creates the uuid-keyed comments table with an index, and blanks every run
     * uuid again.
     */
    private static void createRunCommentsUuidTable() {
        executeRawSql("CREATE TABLE runCommentsUUID(id INTEGER PRIMARY KEY AUTOINCREMENT, runUUID TEXT, commentsHash TEXT, commentsArray TEXT)");
        executeRawSql("CREATE INDEX idxRunCommentsUUIDRunUUID ON runCommentsUUID (runUUID)");
        executeRawSql("UPDATE run SET uuid=''");
    }


    /**
     * Reads the identifier stored in the meter row with key 1.
     */
    static String getDbIdentifier() {
        SqlStatement rs = new SqlStatement("SELECT dbIdentifier FROM meter WHERE key=1");
        rs.step();
        String dbIdentifier = rs.getString();
        rs.close();
        return dbIdentifier;
    }


    /**
     * Stored as 1 or 0 in either path.
     */
    void bindBoolean(boolean value) {
        prepareStatement();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindLong(++bindIndex, value ? 1L : 0L);
        } else {
            bindArgs.add(value ? "1" : "0");
        }
    }


    /**
     * Blobs can only be bound to compiled statements; binding one to a query throws.
     */
    void bindBlob(byte[] value) {
        prepareStatement();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindBlob(++bindIndex, value);
        } else {
            throw new FrameLayoutException("SQLStatement bindData");
        }
    }


    /**
     * Null becomes empty text; otherwise the value is formatted in the device zone with the shared
     * pattern.
     */
    void bindLocalDate(TimePoint value) {
        prepareStatement();
        String dateStr = value == null ? "" : formatDateLocal(value);
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, dateStr);
        } else {
            bindArgs.add(dateStr);
        }
    }


    /**
     * Null becomes empty text; otherwise the value is formatted in UTC with the shared pattern.
     */
    void bindUtcDate(TimePoint value) {
        prepareStatement();
        String dateStr = value == null ? "" : formatUtcDate(value);
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, dateStr);
        } else {
            bindArgs.add(dateStr);
        }
    }


    /**
     * In the cursor path the value becomes text through AppUtils.format with %f, so the query
     * receives a string argument, not a double.
     */
    void bindDouble(double value) {
        prepareStatement();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindDouble(++bindIndex, value);
        } else {
            bindArgs.add(AppUtils.format("%f", value));
        }
    }


    /**
     * Replaces a value that AppUtils.sanitizeDouble rejects with fallback. The shared counter
     * limits logging: rejections 1 to 19 log plainly, the 20th logs with "limit reached", and
     * later ones are replaced silently.
     */
    void bindValidatedDouble(double value, double fallback, String source) {
        prepareStatement();

        Double valid = AppUtils.sanitizeDouble(value);
        if (valid == null) {
            ++badDoubleCount;
            if (badDoubleCount <= 20) {
                if (badDoubleCount < 20) {
                    AppLog.logFormatted(
                        "SQLStatement bindDouble", "bad value, %f, %s", value, source);
                } else {
                    AppLog.logFormatted(
                        "SQLStatement bindDouble", "bad value, %f, %s, limit reached", value, source);
                }
            }

            value = fallback;
        } else {
            value = valid;
        }

        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindDouble(++bindIndex, value);
        } else {
            bindArgs.add(AppUtils.format("%f", value));
        }
    }


    /**
     * In the cursor path the value is passed as decimal text.
     */
    void bindInt(int value) {
        prepareStatement();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindLong(++bindIndex, value);
        } else {
            bindArgs.add(AppUtils.format("%d", value));
        }
    }


    /**
     * Stored as the array's toString JSON text; a null array throws.
     */
    void bindJsonArray(JSONArray value) {
        prepareStatement();
        String jsonStr = value.toString();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, jsonStr);
        } else {
            bindArgs.add(jsonStr);
        }
    }


    /**
     * Stored as the object's toString JSON text; a null object throws.
     */
    void bindJsonObject(JSONObject value) {
        prepareStatement();
        String jsonStr = value.toString();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, jsonStr);
        } else {
            bindArgs.add(jsonStr);
        }
    }


    /**
     * Null is stored as empty text, so this method never binds an SQL NULL.
     */
    void bindString(String value) {
        prepareStatement();
        if (value == null) {
            value = "";
        }
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, value);
        } else {
            bindArgs.add(value);
        }
    }


    /**
     * Binds the current default zone ID; getTimeZone reads it back.
     */
    void bindTimeZoneId() {
        prepareStatement();
        TimeZone timeZone = getDefaultTimeZone();
        String tzId = timeZone.getID();
        SQLiteProgram program = compiledStatement;
        if (program != null) {
            program.bindString(++bindIndex, tzId);
        } else {
            bindArgs.add(tzId);
        }
    }


    /**
     * Removes the statement from the active set and releases it. It can still be bound and stepped
     * again afterwards, because prepareStatement rebuilds what it needs.
     */
    void close() {
        activeStatements.remove(this);
        finalizeStatement();
    }


    /**
     * Call between steps to rebind. Unlike close, it keeps a compiled statement. It throws once
     * the statics are released.
     */
    void resetAndDeactivate() {
        Set<SqlStatement> active = activeStatements;
        if (active == null) {
            throw new FrameLayoutException("activeSet is null");
        }

        active.remove(this);
        resetForReuse();
    }


    /**
     * Steps with saveWrites true, so tracked writes are recorded.
     */
    boolean step() {
        return stepWithLogging(true);
    }

    /**
     * Same as step().
     */
    boolean stepStatement() {
        return step();
    }


    /**
     * Any exception from the step is logged with the database state and rethrown unchanged.
     */
    boolean stepWithLogging(boolean saveWrites) {
        try {
            return stepStatement(saveWrites);
        } catch (Exception e) {
            AppLog.logFormatted("SQLStatement step", "exception, %s", e.toString());
            logDatabaseStatus();
            throw e;
        }
    }


    /**
     * Nonzero reads as true. Like every getter, the column index advances before the read, so a
     * failed read still skips that column and the next getter stays aligned; the failure is logged
     * and false is returned.
     */
    boolean getBoolean() {
        boolean value = false;
        try {
            value = cursor.readInt(columnIndex++) != 0;
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnBoolean", e);
        }
        return value;
    }


    /**
     * Read as int and cast, so values outside -128 to 127 wrap; for example, 300 becomes 44.
     */
    byte getByte() {
        int value = 0;
        try {
            value = cursor.readInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnByte", e);
        }

        return (byte) value;
    }


    /**
     * Returns null when the read fails.
     */
    byte[] getBlob() {
        byte[] value = null;
        try {
            value = cursor.readBlob(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnData", e);
        }

        return value;
    }


    /**
     * Null or empty text returns null; other text is parsed as local time by
     * AppUtils.parseLocalDate.
     */
    TimePoint getDateDefault() {
        TimePoint value = null;
        try {
            String columnValue = cursor.readString(columnIndex++);
            if (columnValue != null) {
                int columnLength = columnValue.length();
                if (columnLength > 0) {
                    value = AppUtils.parseLocalDate(columnValue);
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("columnDateDefault columnString", e);
        }

        return value;
    }


    /**
     * Null or empty text returns null; other text goes to AppUtils.parseDate.
     */
    TimePoint getDateUtc() {
        TimePoint value = null;
        try {
            String columnValue = cursor.readString(columnIndex++);
            if (columnValue != null) {
                int columnLength = columnValue.length();
                if (columnLength > 0) {
                    value = AppUtils.parseDate(columnValue);
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("columnDateUTC columnString", e);
        }

        return value;
    }


    /**
     * A failed read returns 0.0.
     */
    double getDouble() {
        double value = 0.0;
        try {
            value = cursor.readDouble(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnDouble", e);
        }
        return value;
    }


    /**
     * A failed read returns 0.0f.
     */
    float getFloat() {
        float value = 0.0f;
        try {
            value = cursor.readFloat(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnFloat", e);
        }

        return value;
    }


    /**
     * A failed read returns 0, which cannot be told apart from a stored 0.
     */
    int getInt() {
        int value = 0;
        try {
            value = cursor.readInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnInt", e);
        }
        return value;
    }


    /**
     * Null or empty text and invalid JSON all give null; invalid JSON is also logged.
     */
    JSONArray getJsonArray() {
        JSONArray value = null;
        try {
            String columnValue = cursor.readString(columnIndex++);
            int columnLength = columnValue != null ? columnValue.length() : 0;
            if (columnLength > 0) {
                try {
                    value = new JSONArray(columnValue);
                } catch (JSONException e) {
                    AppLog.logFormatted("SQLStatement columnJSONArray", "%s", e.toString());
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnJSONArray", e);
        }
        return value;
    }


    /**
     * Null or empty text and invalid JSON all give null; invalid JSON is also logged.
     */
    JSONObject getJsonObject() {
        JSONObject value = null;
        try {
            String columnValue = cursor.readString(columnIndex++);
            int columnLength = columnValue != null ? columnValue.length() : 0;
            if (columnLength > 0) {
                try {
                    value = new JSONObject(columnValue);
                } catch (JSONException e) {
                    AppLog.logFormatted("SQLStatement columnJSONObject", "%s", e.toString());
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnJSONObject", e);
        }
        return value;
    }


    /**
     * Returns null when the read fails.
     */
    String getString() {
        String value = null;
        try {
            value = cursor.readString(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnString", e);
        }
        return value;
    }


    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognize.
     */
    TimeZone getTimeZone() {
        TimeZone timeZone = null;
        try {
            String columnValue = cursor.readString(columnIndex++);
            timeZone = TimeZone.getTimeZone(columnValue);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnTimeZone", e);
        }
        return timeZone;
    }


    /**
     * Read as int and cast, so values outside -32768 to 32767 wrap; for example, 40000 becomes
     * -25536.
     */
    short getShort() {
        int value = 0;
        try {
            value = cursor.readInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logColumnException("SQLStatement columnShort", e);
        }
        return (short) value;
    }


    /**
     * Moves past a column without reading it, keeping later getters aligned with the SELECT list.
     */
    void skipColumn() {
        ++columnIndex;
    }
}
