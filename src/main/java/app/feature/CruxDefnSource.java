/*
 * Telemetry source that pushes definition readings to DefnVisitor listeners registered through
 * addListener and removeListener. A reading arrives as a data-type and number pair, as a second
 * such pair, or as both combined. DefnValueMapper turns a CruxDefn into a CruxDefnValue.
 */
package app.feature;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

public interface CruxDefnSource extends Telemetry {

	interface DefnValueMapper {

		CruxDefnValue toValue(CruxDefn defn);

	}

	interface DefnVisitor {

		void onData(DefnDataValue value);

		void onNumericValue(DefnNumericValue value);

		void onNumeric(DefnNumeric value);

	}

	void addListener(DefnVisitor listener);

	void removeListener(DefnVisitor listener);

	interface DefnDataValue extends Telemetry.Timestamped {

		CruxDataType getDataType();

		double getNumber();

	}

	interface DefnNumeric extends Telemetry.Timestamped {

		double getNumber2();

		CruxDataType getDataType2();

	}

	/**
	 * Combines both shapes, so one object carries two data-type and number pairs under one
	 * timestamp.
	 */
	interface DefnNumericValue extends DefnNumeric, DefnDataValue {
	}

}
