// Stand-in for the SDK that the library is written against: a query table of a SQL query.
package MITI.sdk;

/** This stand-in model builds no query joins. */
public class MIRQueryTable extends MIRTransformationDataSet {
	public MIRQueryJoin getLeftOfQueryJoin() {
		return null;
	}

	public MIRQueryJoin getRightOfQueryJoin() {
		return null;
	}
}
