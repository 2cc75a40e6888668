/*
 * Storage access for work names: insert one, or list the names stored for a work spec id.
 */
package workmanager.db;

import androidx.work.impl.model.WorkName;

import java.util.List;

public interface WorkNameDao {

    void insert(WorkName workName);

    List<String> getNamesForWorkSpec(String workSpecId);
}
