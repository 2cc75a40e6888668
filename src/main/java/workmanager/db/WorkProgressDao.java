/*
 * Storage access for WorkProgress rows: insert one, delete one work spec's progress, or delete all
 * of it.
 */
package workmanager.db;

public interface WorkProgressDao {

    void insert(WorkProgress progress);

    void deleteByWorkSpecId(String workSpecId);

    void deleteAll();
}
