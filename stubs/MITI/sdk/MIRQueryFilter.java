// Stand-in for the SDK that the library is written against: a filter condition of a query table; this stand-in model builds none.
package MITI.sdk;

public class MIRQueryFilter extends MIRCondition {
	public MIRQueryTable getSourceQueryTable() {
		return null;
	}
}
