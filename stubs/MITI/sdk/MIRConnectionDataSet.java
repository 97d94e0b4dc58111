// Stand-in for the SDK that the library is written against: a data set of a store connection.
package MITI.sdk;

public class MIRConnectionDataSet extends MIRClassifier {
	/** The package that holds the data set, or null. */
	public MIRConnectionDataPackage getConnectionDataPackage() {
		return getParent() instanceof MIRConnectionDataPackage ? (MIRConnectionDataPackage) getParent() : null;
	}
}
