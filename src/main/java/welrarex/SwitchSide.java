/*
 * Names the four switch positions and maps each one to its PedalSide.
 */
package welrarex;

import app.feature.PedalSide;
import app.logging.TagLogger;

public enum SwitchSide {
	RIGHT_ONE, LEFT_ONE, RIGHT_TWO, LEFT_TWO;

	public static final SwitchSide[] VALUES = SwitchSide.values();

	/**
	 * Translate ANT switch side into an app-specific one
	 * 
	 * @return The app-specific side
	 */
	public PedalSide toPosition() {
		final PedalSide ret;
		switch(this){
			case LEFT_ONE:
				ret = PedalSide.LEFT_1;
				break;
			case LEFT_TWO:
				ret = PedalSide.LEFT_2;
				break;
			case RIGHT_ONE:
				ret = PedalSide.RIGHT_1;
				break;
			case RIGHT_TWO:
				ret = PedalSide.RIGHT_2;
				break;
			// No current constant reaches this branch, since all four are listed; it logs the name
			// and falls back to LEFT_1.
			default:
				TagLogger.logStatic(name());
				ret = PedalSide.LEFT_1;
				break;	
		}
		return ret;
	}
}
