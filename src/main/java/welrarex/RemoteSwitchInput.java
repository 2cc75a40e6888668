package welrarex;

import com.dsi.ant.message.MessageUtils;

/**
 * Immutable remote switch info.
 */
public class RemoteSwitchInput {

	public enum SwitchState {
		PRESS(0), RELEASE(1), CONTINUE(2),
		NO_SWITCH(3);

		/**
		 * Cached once because values() returns a new array on every call.
		 */
		private static final SwitchState[] ALL = SwitchState.values();

		private final int nCode;
		private SwitchState(int nCode) {
			this.nCode = nCode;
		}

		private boolean matchesCode(int nCode) {
			return nCode == this.nCode;
		}

		public static SwitchState fromCode(int nCode) {
			// Two-bit fields only give 0 to 3, which all match, so NO_SWITCH is the fallback only
			// for codes outside that range.
			SwitchState ret = NO_SWITCH;
			for (SwitchState type : ALL) {
				if (type.matchesCode(nCode)) {
					ret = type;
					break;
				}
			}
			return ret;
		}
	}

	private SwitchState stateRightOneButton;
	private SwitchState stateLeftOneButton;
	private SwitchState stateRightTwoButton;
	private SwitchState stateLeftTwoButton;

	/**
	 * Creates a new RemoteSwitchInput object, using the ANT pedal data
	 * 
	 * @param nPagesCombined This is a bit field switch encoding.
	 * The bit fields from MSB to LSB are: L2 Switch: 2 bit field,  R2 Switch: 
	 * 2 bit field, L1 Switch: 2 bit field, R1 Switch: 2 bit field
	 * 
	 * Switch Values: 0 = press,  1 = release. 2 = still pressed,  3 = No switch
	 */
	public RemoteSwitchInput(int nPagesCombined) {
		stateRightOneButton = decodeState(SwitchSide.RIGHT_ONE, nPagesCombined);
		stateLeftOneButton = decodeState(SwitchSide.LEFT_ONE, nPagesCombined);
		stateRightTwoButton = decodeState(SwitchSide.RIGHT_TWO, nPagesCombined);
		stateLeftTwoButton = decodeState(SwitchSide.LEFT_TWO, nPagesCombined);
	}

	/**
	 * Gets the switch state of the provided side
	 * 
	 * @param switchSide The side for which to return state
	 * @param nPagesCombined The encoded switch info
	 * @return The specific switch state
	 */
	private static SwitchState decodeState(SwitchSide switchSide, int nPagesCombined) {
		int nShift = 0;
		int nMask = 0;
		// There is no default case, so a new SwitchSide constant would reach the decode with mask
		// 0 and shift 0.
		switch (switchSide) {
			case RIGHT_ONE:
				nShift = 0;
				nMask = 3;
				break;
			case LEFT_ONE:
				nShift = 2;
				nMask = 12;
				break;
			case RIGHT_TWO:
				nShift = 4;
				nMask = 48;
				break;
			case LEFT_TWO:
				nShift = 6;
				nMask = 192;
				break;
		}
		// Each switch takes two bits in the layout given above, e.g. LEFT_ONE uses mask 12 (bits
		// 3..2) with shift 2, and LEFT_TWO uses mask 192 (bits 7..6) with shift 6.
		int nCode = MessageUtils.g(nPagesCombined, nMask, nShift);
		return SwitchState.fromCode(nCode);
	}

	
	
	/**
	 * Enum states compare by identity. The method is final so a subclass cannot make equality
	 * asymmetric.
	 */
	@Override
	public final boolean equals(Object other) {
		if (other != null && other instanceof RemoteSwitchInput) {
			RemoteSwitchInput rsi = (RemoteSwitchInput) other;
			if ((rsi.stateRightOneButton == stateRightOneButton) && (rsi.stateLeftOneButton == stateLeftOneButton)
					&& (rsi.stateRightTwoButton == stateRightTwoButton) && (rsi.stateLeftTwoButton == stateLeftTwoButton)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Combines the same four fields that equals compares, so equal inputs hash equally.
		int result = 7;
		result = result * 31 + stateRightOneButton.hashCode();
		result = result * 31 + stateLeftOneButton.hashCode();
		result = result * 31 + stateRightTwoButton.hashCode();
		result = result * 31 + stateLeftTwoButton.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "RemoteSwitchInput [L1=" + stateLeftOneButton + " R1=" + stateRightOneButton + " L2=" + stateLeftTwoButton + " R2="
				+ stateRightTwoButton + "]";
	}


}
