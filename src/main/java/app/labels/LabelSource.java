package app.labels;

import com.google.android.gms.tasks.Task;

/**
 * A \c LabelSource is responsible for producing the name of (i.e. the label on) an app component or object.
 */
public interface LabelSource {

  /** Returns this source's label. */
  Task<String> getLabel();

}
