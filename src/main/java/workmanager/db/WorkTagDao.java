/*
 * Storage access for work tags: insert one, or list the tags stored for a work spec id.
 */
package workmanager.db;

import androidx.work.impl.model.WorkTag;

import java.util.List;

public interface WorkTagDao {

    void insert(WorkTag workTag);

    List<String> getTagsForWorkSpec(String workSpecId);
}
