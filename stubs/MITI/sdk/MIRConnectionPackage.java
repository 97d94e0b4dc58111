// Stand-in for the SDK that the library is written against: a package (schema) of a store connection.
package MITI.sdk;

public class MIRConnectionPackage extends MIRConnectionDataPackage {
	public MIRStoreConnection getStoreConnection() {
		return getParent() instanceof MIRStoreConnection ? (MIRStoreConnection) getParent() : null;
	}
}
