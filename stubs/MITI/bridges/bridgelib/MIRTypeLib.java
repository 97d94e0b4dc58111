// Stand-in for the SDK that the library is written against: the data types of a model.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRDiModel;

public class MIRTypeLib {
	public static final String UNDEFINED = "UNDEFINED";

	/** The type of a column whose data type is not known. */
	public static String getUndefinedBaseType(MIRDiModel model) {
		return UNDEFINED;
	}
}
