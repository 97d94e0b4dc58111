// Stand-in for the SDK that the library is written against: a connection of a DI model to a data store, with its packages (schemas).
package MITI.sdk;

import java.util.TreeSet;

public class MIRStoreConnection extends MIRElement {
	private final TreeSet<MIRConnectionPackage> imvPackages = new TreeSet<>();
	private final MIRStoreModel imvModel = new MIRStoreModel();
	private byte imvStoreType;
	private String imvSystemType = "";
	MIRDiModel imvSourceOfMappingModel;

	public void addConnectionPackage(MIRConnectionPackage connectionPackage) {
		own(imvPackages, connectionPackage);
	}

	public MIRConnectionPackage getConnectionPackage(String name) {
		return find(imvPackages, name);
	}

	public MIRModel getModel() {
		return imvModel;
	}

	/** The content of the store that this connection is a client of. */
	public MIRStoreContent getSupplierStoreContent() {
		return (MIRStoreContent) imvModel.getContent();
	}

	public MIRDiModel getSourceOfMappingModel() {
		return imvSourceOfMappingModel;
	}

	public byte getStoreType() {
		return imvStoreType;
	}

	public void setStoreType(byte storeType) {
		imvStoreType = storeType;
	}

	public String getSystemType() {
		return imvSystemType;
	}

	public void setSystemType(String systemType) {
		imvSystemType = systemType == null ? "" : systemType;
	}
}
