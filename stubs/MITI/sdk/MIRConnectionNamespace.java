// Stand-in for the SDK that the library is written against: a namespace (folder) that holds classifiers.
package MITI.sdk;

import java.util.TreeSet;

public class MIRConnectionNamespace extends MIRElement {
	private final TreeSet<MIRClassifier> imvClassifiers = new TreeSet<>();

	public void addClassifier(MIRClassifier classifier) {
		own(imvClassifiers, classifier);
	}

	public MIRClassifier getClassifier(String name) {
		return find(imvClassifiers, name);
	}
}
