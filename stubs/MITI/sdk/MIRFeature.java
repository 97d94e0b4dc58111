// Stand-in for the SDK that the library is written against: a feature (column) of a classifier.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRFeature extends MIRElement {
	private short imvPosition;
	private String imvType = "";
	MIRFeatureMap imvDestinationOfFeatureMap;
	final TreeSet<MIRFeatureMap> imvSourceOfFeatureMaps = new TreeSet<>();

	public short getPosition() {
		return imvPosition;
	}

	public void setPosition(short position) {
		imvPosition = position;
	}

	public void addType(String type) {
		imvType = type;
	}

	/** Copies the name, description, types and position of the other feature. */
	public void setFrom(MIRFeature other) {
		setName(other.getName());
		setDescription(other.getDescription());
		setNativeType(other.getNativeType());
		imvType = other.imvType;
		imvPosition = other.imvPosition;
	}

	public MIRClassifier getClassifier() {
		return getParent() instanceof MIRClassifier ? (MIRClassifier) getParent() : null;
	}

	public MIRFeatureMap getDestinationOfFeatureMap() {
		return imvDestinationOfFeatureMap;
	}

	public SortedSet getSourceOfFeatureMaps() {
		return imvSourceOfFeatureMaps;
	}
}
