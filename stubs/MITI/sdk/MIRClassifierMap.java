// Stand-in for the SDK that the library is written against: the lineage of a destination classifier from its source classifiers.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRClassifierMap extends MIRObject {
	private final TreeSet<MIRClassifier> imvSourceClassifiers = new TreeSet<>();
	private final TreeSet<MIRClassifier> imvControlClassifiers = new TreeSet<>();
	private final TreeSet<MIRFeatureMap> imvFeatureMaps = new TreeSet<>();
	private MIRClassifier imvDestinationClassifier;
	private MIRExpression imvExpression;
	private String imvOperation = "";

	public void addSourceClassifier(MIRClassifier classifier) {
		link(imvSourceClassifiers, classifier);
		link(classifier.imvSourceOfClassifierMaps, this);
	}

	public boolean containsSourceClassifier(MIRClassifier classifier) {
		return imvSourceClassifiers.contains(classifier);
	}

	public SortedSet getSourceClassifiers() {
		return imvSourceClassifiers;
	}

	public int getSourceClassifierCount() {
		return imvSourceClassifiers.size();
	}

	public void addControlClassifier(MIRClassifier classifier) {
		link(imvControlClassifiers, classifier);
	}

	public boolean containsControlClassifier(MIRClassifier classifier) {
		return imvControlClassifiers.contains(classifier);
	}

	public SortedSet getControlClassifiers() {
		return imvControlClassifiers;
	}

	public void addDestinationClassifier(MIRClassifier classifier) {
		imvDestinationClassifier = classifier;
	}

	public MIRClassifier getDestinationClassifier() {
		return imvDestinationClassifier;
	}

	public void removeDestinationClassifier() {
		imvDestinationClassifier = null;
	}

	public void addFeatureMap(MIRFeatureMap featureMap) {
		own(imvFeatureMaps, featureMap);
	}

	void removeFeatureMap(MIRFeatureMap featureMap) {
		imvFeatureMaps.remove(featureMap);
		featureMap.imvParent = null;
	}

	public SortedSet getFeatureMaps() {
		return imvFeatureMaps;
	}

	public int getFeatureMapCount() {
		return imvFeatureMaps.size();
	}

	public MIRTransformation getTransformation() {
		return getParent() instanceof MIRTransformation ? (MIRTransformation) getParent() : null;
	}

	public MIRExpression getExpression() {
		return imvExpression;
	}

	public void setExpression(MIRExpression expression) {
		imvExpression = adopt(expression);
	}

	public String getOperation() {
		return imvOperation;
	}

	public void setOperation(String operation) {
		imvOperation = operation;
	}
}
