// Stand-in for the SDK that the library is written against: a data set of a transformation.
package MITI.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class MIRTransformationDataSet extends MIRClassifier {
	/** The features in position order. */
	public List getFeatureByPosition() {
		List<MIRFeature> lcFeatures = new ArrayList<>((Collection<MIRFeature>) getFeatures());
		lcFeatures.sort(Comparator.comparingInt(MIRFeature::getPosition));
		return lcFeatures;
	}

	/** The embedded call transformation whose variables data set this is, or null. */
	public MIREmbeddedCallTransformation getVariableOfEmbeddedTransformation() {
		MIRObject lcParent = getParent();
		return lcParent instanceof MIREmbeddedCallTransformation && ((MIRTransformation) lcParent).getVariableTransformationDataSet() == this ? (MIREmbeddedCallTransformation) lcParent : null;
	}
}
