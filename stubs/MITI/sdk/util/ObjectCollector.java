// Stand-in for the SDK that the library is written against: collects the model objects of given types.
package MITI.sdk.util;

import MITI.sdk.MIRObject;

import java.util.Set;
import java.util.TreeSet;

public class ObjectCollector {
	private final short[] imvElementTypes;
	private final TreeSet<MIRObject> imvObjects = new TreeSet<>();

	public ObjectCollector(short[] elementTypes) {
		imvElementTypes = elementTypes;
	}

	/** Collects the objects of the given types in the whole subtree of the root, the root included. */
	public Set collect(MIRObject root) {
		for (short lcType : imvElementTypes) {
			if (root.isInstanceOf(lcType)) {
				imvObjects.add(root);
			}
		}
		for (MIRObject lcChild : root.getChildren()) {
			collect(lcChild);
		}
		return imvObjects;
	}

	public Set getObjects() {
		return imvObjects;
	}
}
