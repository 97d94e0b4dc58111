// Stand-in for the SDK that the library is written against: a classifier (data set) with its features.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRClassifier extends MIRObject {
	private final TreeSet<MIRFeature> imvFeatures = new TreeSet<>();
	final TreeSet<MIRClassifierMap> imvSourceOfClassifierMaps = new TreeSet<>();

	public void addFeature(MIRFeature feature) {
		own(imvFeatures, feature);
	}

	public void addFeatureUniqueName(MIRFeature feature) {
		addFeatureUniqueName(feature, (char) 0);
	}

	/** Adds the feature; on a name clash a number is appended, after the separator when one is given. */
	public void addFeatureUniqueName(MIRFeature feature, char separator) {
		String lcName = feature.getName();
		for (int i = 1; getFeature(feature.getName()) != null; i++) {
			feature.setName(lcName + (separator == 0 ? "" : String.valueOf(separator)) + i);
		}
		addFeature(feature);
	}

	public MIRFeature getFeature(String name) {
		return find(imvFeatures, name);
	}

	public int getFeatureCount() {
		return imvFeatures.size();
	}

	public SortedSet getFeatures() {
		return imvFeatures;
	}

	/** The namespace (package) that holds the classifier, or null. */
	public MIRConnectionNamespace getNamespace() {
		return getParent() instanceof MIRConnectionNamespace ? (MIRConnectionNamespace) getParent() : null;
	}

	public SortedSet getSourceOfClassifierMaps() {
		return imvSourceOfClassifierMaps;
	}
}
