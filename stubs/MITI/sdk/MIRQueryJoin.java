// Stand-in for the SDK that the library is written against: a join of query tables; this stand-in model builds none, so it has no operands.
package MITI.sdk;

public class MIRQueryJoin extends MIRObject {
	public MIRQueryJoin getLeftOfQueryJoin() {
		return null;
	}

	public MIRQueryJoin getRightOfQueryJoin() {
		return null;
	}

	public MIRQueryJoin getLeftQueryJoin() {
		return null;
	}

	public MIRQueryJoin getRightQueryJoin() {
		return null;
	}

	public MIRQueryTable getLeftQueryTable() {
		return null;
	}

	public MIRQueryTable getRightQueryTable() {
		return null;
	}
}
