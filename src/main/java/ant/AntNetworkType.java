/*
 * Maps the three ANT networks to and from integer codes and transport types. fromCode and
 * fromTransport return null on no match; the non-ANT transports listed return null quietly, while
 * any other unlisted transport also asserts.
 */
package ant;

import app.connection.TransportType;
import app.logging.Logger;

public enum AntNetworkType {
	ANT_PLUS(0), SHIMANO(1), PIONEER(2);

	/**
	 * Cached once, because values() returns a new array on each call.
	 */
	public static final AntNetworkType[] ALL = AntNetworkType.values();

	private final int code;

	private AntNetworkType(int code) {
		this.code = code;
	}

	public static AntNetworkType fromCode(final int code) {
		for (AntNetworkType item : ALL) {
			if (item.code == code) {
				return item;
			}
		}
		return null;
	}

	public static AntNetworkType fromTransport(final TransportType transportType) {

		switch (transportType) {
		case BTLE:
		case INTERNAL:
		case GPS:
		case SIM:
			return null;

		default:
			Logger.logAssert(transportType);
			return null;

		case ANT:
			return ANT_PLUS;

		case ANT_PIONEER:
			return PIONEER;

		case ANT_SHIMANO:
			return SHIMANO;
		}
	}

	public TransportType toTransport() {
		switch (this) {
		case ANT_PLUS:
			return TransportType.ANT;

		case PIONEER:
			return TransportType.ANT_PIONEER;

		case SHIMANO:
			return TransportType.ANT_SHIMANO;

		default:
			Logger.logAssert(this.name());
			return TransportType.ANT;
		}
	}
}
