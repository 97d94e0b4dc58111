// Stand-in for the SDK that the library is written against: helpers of the bridges on the model.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRConnectionNamespace;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRStoreConnection;

public class MIRBridgeLib {
	/**
	 * The namespace of a file path: the package of the model's file store connection named after the
	 * path's folder, both created when missing. The file name is appended to the builder.
	 */
	public static MIRConnectionNamespace getConnectionNamespace(MIRModel model, String path, StringBuilder outFileName) {
		int lcSeparator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String lcFolder = lcSeparator >= 0 ? path.substring(0, lcSeparator) : "";
		outFileName.append(path.substring(lcSeparator + 1));
		MIRDiModel lcModel = (MIRDiModel) model;
		MIRStoreConnection lcConnection = lcModel.getStoreConnection(lcFolder);
		if (lcConnection == null) {
			lcConnection = new MIRStoreConnection();
			lcConnection.setName(lcFolder);
			lcConnection.setStoreType((byte) 2);
			lcConnection.setSystemType("FILE");
			lcModel.addStoreConnection(lcConnection);
		}
		MIRConnectionPackage lcPackage = lcConnection.getConnectionPackage(lcFolder);
		if (lcPackage == null) {
			lcPackage = new MIRConnectionPackage();
			lcPackage.setName(lcFolder);
			lcConnection.addConnectionPackage(lcPackage);
		}
		return lcPackage;
	}

	/** The store connection that holds the namespace. */
	public static MIRStoreConnection getStoreConnection(MIRConnectionNamespace namespace) {
		MIRObject lcObject = namespace;
		while (!(lcObject instanceof MIRStoreConnection)) {
			lcObject = lcObject.getParent();
		}
		return (MIRStoreConnection) lcObject;
	}

	/** The first feature at that position, or null. */
	public static MIRFeature getFeatureByPosition(MIRClassifier classifier, short position) {
		for (Object lcFeature : classifier.getFeatures()) {
			if (((MIRFeature) lcFeature).getPosition() == position) {
				return (MIRFeature) lcFeature;
			}
		}
		return null;
	}

	/** The physical name, or the name where there is none. */
	public static String getPhysicalName(MIRFeature feature) {
		return feature.getPhysicalName().isEmpty() ? feature.getName() : feature.getPhysicalName();
	}
}
