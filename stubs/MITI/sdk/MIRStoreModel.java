// Stand-in for the SDK that the library is written against: the model of a data store behind a store connection.
package MITI.sdk;

public class MIRStoreModel extends MIRModel {
	private byte imvStoreType;
	private String imvSystemType = "";

	public MIRStoreModel() {
		imvContent = new MIRStoreContent(this);
	}

	public void setStoreType(byte storeType) {
		imvStoreType = storeType;
	}

	public void setSystemType(String systemType) {
		imvSystemType = systemType;
	}
}
