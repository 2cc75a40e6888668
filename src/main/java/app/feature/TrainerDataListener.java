/*
 * Single-method callback that is handed a TrainerDataSet, a timestamped value.
 */
package app.feature;

public interface TrainerDataListener {

	void onTrainerData(TrainerDataSet trainerDataSet);

}
