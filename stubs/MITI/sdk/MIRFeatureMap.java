// Stand-in for the SDK that the library is written against: the lineage of one destination feature from its source features.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRFeatureMap extends MIRObject {
	private final TreeSet<MIRFeature> imvSourceFeatures = new TreeSet<>();
	private final TreeSet<MIRFeature> imvControlFeatures = new TreeSet<>();
	private MIRFeature imvDestinationFeature;
	private String imvOperation = "";

	public void addDestinationFeature(MIRFeature feature) {
		imvDestinationFeature = feature;
		feature.imvDestinationOfFeatureMap = this;
	}

	public MIRFeature getDestinationFeature() {
		return imvDestinationFeature;
	}

	public void addSourceFeature(MIRFeature feature) {
		link(imvSourceFeatures, feature);
		link(feature.imvSourceOfFeatureMaps, this);
	}

	public boolean containsSourceFeature(MIRFeature feature) {
		return imvSourceFeatures.contains(feature);
	}

	public SortedSet getSourceFeatures() {
		return imvSourceFeatures;
	}

	public SortedSet getControlFeatures() {
		return imvControlFeatures;
	}

	public MIRClassifierMap getClassifierMap() {
		return (MIRClassifierMap) getParent();
	}

	/** Detaches the map from its classifier map. */
	public void removeClassifierMap() {
		getClassifierMap().removeFeatureMap(this);
	}

	/** Makes the map the owner of its parsed expression. */
	public void setExpression(MIRExpression expression) {
		adopt(expression);
	}

	public String getOperation() {
		return imvOperation;
	}

	public void setOperation(String operation) {
		imvOperation = operation;
	}
}
