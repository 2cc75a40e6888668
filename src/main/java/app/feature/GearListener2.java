package app.feature;

import com.ralrevio.crux.data_types.CruxBikeGearCfg;

/**
 * Gear callbacks; both do nothing unless overridden.
 */
public abstract class GearListener2 {

	/**
	 * min, max and current are gear indices; front and rear are the chainring and cassette
	 * configs.
	 */
	public void onGearConfig(int min, int max, int current, CruxBikeGearCfg front, CruxBikeGearCfg rear) {}

	public void onGearChange(int index, ShifterHealthData healthData) {}

}
