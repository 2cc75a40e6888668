package app.labels;

import common.Result;

/**
 * A \c LabelSource is responsible for producing the name of (i.e. the label on) an app component or object.
 */
public interface LabelSource {

  /** Returns this source's label. */
  Result<String> getLabel();

}
