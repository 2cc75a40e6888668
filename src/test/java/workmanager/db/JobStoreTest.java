/*
 * Exercises the job store in two tests. The first writes a work spec and its tag, name, preference
 * and progress rows through the DAO implementations, then reads them back. The second initializes
 * the WorkManager runtime, enqueues and cancels a tagged job, and reads the job's state back
 * through androidx's WorkManager.
 */
package workmanager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkName;
import androidx.work.impl.model.WorkTag;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import work.jobs.Constraints;
import work.jobs.OneTimeWorkRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JobStoreTest {
    /**
     * Succeeds at once; it is public, static and has the (Context, WorkerParameters) constructor
     * so WorkManager can build it by reflection.
     */
    public static class SyncWorker extends Worker {
        public SyncWorker(Context c, WorkerParameters p) { super(c, p); }
        @Override public Result doWork() { return Result.success(); }
    }

    /** A job's tags, names, preferences and progress are stored and read back through the DAOs. */
    @Test
    public void storedJobIsReadBack() {
        WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor(), true);
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag("upload").setConstraints(Constraints.DEFAULT)
                .setInputData(new Data.Builder().putInt("n", 3).build()).build();
        WorkSpec spec = req.getWorkSpec();
        // Tag, name and progress rows refer to a work spec row, so a spec row with the same id is
        // stored first.
        db.workSpecDao().insertWorkSpec(new androidx.work.impl.model.WorkSpec(spec.id, spec.workerClassName));
        WorkTagDaoImpl tags = new WorkTagDaoImpl(db);
        // Rows are keyed by req.getStringId(), which must equal spec.id for the lookup below to
        // find them.
        for (String t : req.getTags()) tags.insert(new WorkTag(t, req.getStringId()));
        assertTrue(tags.getTagsForWorkSpec(spec.id).contains("upload"));
        WorkNameDaoImpl names = new WorkNameDaoImpl(db);
        names.insert(new WorkName("nightly", spec.id));
        assertEquals("nightly", names.getNamesForWorkSpec(spec.id).get(0));
        PreferenceDaoImpl prefs = new PreferenceDaoImpl(db);
        prefs.insert(new Preference("last_run", 42L));
        // Writing the same key again replaces its value, so the later insert wins and 43 is read
        // back.
        prefs.insert(new Preference("last_run", 43L));
        assertEquals(Long.valueOf(43L), prefs.getLongValue("last_run"));
        // An absent key gives null, not zero.
        assertNull(prefs.getLongValue("missing"));
        WorkProgressDaoImpl progress = new WorkProgressDaoImpl(db);
        progress.insert(new WorkProgress(spec.id, spec.input));
        // This reads through the database's own DAO, so it shows that the row written by
        // WorkProgressDaoImpl holds the input data with n = 3.
        assertEquals(3, db.workProgressDao().getProgressForWorkSpecId(spec.id).getInt("n", 0));
        progress.deleteByWorkSpecId(spec.id);
        assertNull(db.workProgressDao().getProgressForWorkSpecId(spec.id));
    }

    /** A job enqueued through the SDK's WorkManager reaches the runtime and is cancelled by tag. */
    @Test
    public void enqueuedJobIsCancelledByTag() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        workmanager.impl.WorkManagerImpl.initialize(ctx, new androidx.work.Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        work.jobs.WorkManager wm = work.jobs.WorkManager.getInstance(ctx);
        // Each get waits up to 20 seconds for its operation to finish, so the cancel runs only
        // after the job is stored.
        wm.enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).addTag("upload").build()).getResult().get(20, TimeUnit.SECONDS);
        wm.cancelAllWorkByTag("upload").getResult().get(20, TimeUnit.SECONDS);
        List<WorkInfo> infos = androidx.work.WorkManager.getInstance(ctx).getWorkInfosByTag("upload").get(20, TimeUnit.SECONDS);
        // Cancelling keeps the job's record: the one tagged job is still listed, with state
        // CANCELLED.
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.CANCELLED, infos.get(0).getState());
    }
}
