// Stand-in for the SDK that the library is written against: a transformation connected to the data sets of store connections.
package MITI.sdk;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class MIRConnectedTransformation extends MIRTransformation {
	/** Asked whether it holds a data set that was not found (null), so it orders null first. */
	private final TreeSet<MIRConnectionDataSet> imvConnectionDataSets = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
	private MIRDelimitedFileDescriptor imvFlatFileDescriptor;

	public void addConnectionDataSet(MIRConnectionDataSet dataSet) {
		link(imvConnectionDataSets, dataSet);
	}

	public SortedSet getConnectionDataSets() {
		return imvConnectionDataSets;
	}

	public void addFlatFileDescriptor(MIRDelimitedFileDescriptor descriptor) {
		imvFlatFileDescriptor = adopt(descriptor);
	}

	public MIRDelimitedFileDescriptor getFlatFileDescriptor() {
		return imvFlatFileDescriptor;
	}

	/** The embedded call transformation that holds this one, or null. */
	public MIREmbeddedCallTransformation getEmbeddedCallTransformation() {
		return getParent() instanceof MIREmbeddedCallTransformation ? (MIREmbeddedCallTransformation) getParent() : null;
	}

	/** This stand-in model holds no position-based queries: output columns match by name. */
	public boolean getPositionBasedQuery() {
		return false;
	}
}
