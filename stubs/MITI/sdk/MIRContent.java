// Stand-in for the SDK that the library is written against: the content that holds a model; the content of a DI model is design content.
package MITI.sdk;

public class MIRContent extends MIRObject {
	private final MIRModel imvModel;

	MIRContent(MIRModel model) {
		imvModel = model;
	}

	public MIRModel getModel() {
		return imvModel;
	}

	/** The model's store connection of that name, through which it is a client of a store, or null. */
	public MIRStoreConnection getClientOfConnection(String connectionName) {
		return imvModel instanceof MIRDiModel ? ((MIRDiModel) imvModel).getStoreConnection(connectionName) : null;
	}
}
