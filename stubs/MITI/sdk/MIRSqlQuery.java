// Stand-in for the SDK that the library is written against: a SQL query transformation with its input query tables.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

/** This stand-in model builds no sub-queries, call tables or output data sets: those lookups find nothing. */
public class MIRSqlQuery extends MIRTransformation {
	public MIRQueryTable getCallQueryTable(String name) {
		return null;
	}

	public MIRSqlQuery getSubSqlQuery(String name) {
		return null;
	}

	public MIRTransformationDataSet getOutputTransformationDataSet(String name) {
		return null;
	}

	public SortedSet getOutputTransformationDataSets() {
		return new TreeSet<>();
	}
}
