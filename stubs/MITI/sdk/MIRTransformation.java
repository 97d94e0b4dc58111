// Stand-in for the SDK that the library is written against: a transformation with its classifier maps and input data sets.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRTransformation extends MIRElement {
	private final TreeSet<MIRClassifierMap> imvClassifierMaps = new TreeSet<>();
	private final TreeSet<MIRTransformationDataSet> imvInputDataSets = new TreeSet<>();
	private MIRTransformationDataSet imvVariableDataSet;

	public void addClassifierMap(MIRClassifierMap classifierMap) {
		own(imvClassifierMaps, classifierMap);
	}

	public SortedSet getClassifierMaps() {
		return imvClassifierMaps;
	}

	public int getClassifierMapCount() {
		return imvClassifierMaps.size();
	}

	/** The DI model that holds the transformation directly, or null. */
	public MIRDiModel getDiModel() {
		return getParent() instanceof MIRDiModel ? (MIRDiModel) getParent() : null;
	}

	public void addInputTransformationDataSet(MIRTransformationDataSet dataSet) {
		own(imvInputDataSets, dataSet);
	}

	public boolean containsInputTransformationDataSet(MIRTransformationDataSet dataSet) {
		return imvInputDataSets.contains(dataSet);
	}

	public int getInputTransformationDataSetCount() {
		return imvInputDataSets.size();
	}

	public MIRTransformationDataSet getInputTransformationDataSet(String name) {
		return find(imvInputDataSets, name);
	}

	public MIRTransformationDataSet getVariableTransformationDataSet() {
		return imvVariableDataSet;
	}

	public void setVariableTransformationDataSet(MIRTransformationDataSet dataSet) {
		imvVariableDataSet = adopt(dataSet);
	}
}
