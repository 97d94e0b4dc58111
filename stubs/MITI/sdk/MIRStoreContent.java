// Stand-in for the SDK that the library is written against: the content of a store model.
package MITI.sdk;

public class MIRStoreContent extends MIRContent {
	MIRStoreContent(MIRStoreModel model) {
		super(model);
	}
}
