// Stand-in for the SDK that the library is written against: a data integration model: transformations, store connections and parameters.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRDiModel extends MIRModel {
	private final TreeSet<MIRTransformation> imvTransformations = new TreeSet<>();
	private final TreeSet<MIRStoreConnection> imvStoreConnections = new TreeSet<>();
	private final TreeSet<MIRNamedParameterContext> imvParameterContexts = new TreeSet<>();
	private final TreeSet<MIRParameterDefinition> imvParameterDefinitions = new TreeSet<>();
	private MIRConnectionDataSet imvVariableConnectionDataSet;

	/** A DI model's content is design content. */
	public MIRDiModel() {
		imvContent = new MIRContent(this);
	}

	public void addTransformation(MIRTransformation transformation) {
		own(imvTransformations, transformation);
	}

	public void addStoreConnection(MIRStoreConnection connection) {
		own(imvStoreConnections, connection);
	}

	/** Registers the connection as a source of this model. */
	public void addSourceStoreConnection(MIRStoreConnection connection) {
		connection.imvSourceOfMappingModel = this;
	}

	public SortedSet getStoreConnections() {
		return imvStoreConnections;
	}

	public MIRStoreConnection getStoreConnection(String name) {
		return find(imvStoreConnections, name);
	}

	public void addParameterContext(MIRNamedParameterContext context) {
		own(imvParameterContexts, context);
	}

	public MIRNamedParameterContext getParameterContext(String name) {
		return find(imvParameterContexts, name);
	}

	public void addParameterDefinition(MIRParameterDefinition definition) {
		own(imvParameterDefinitions, definition);
	}

	public MIRParameterDefinition getParameterDefinition(String name) {
		return find(imvParameterDefinitions, name);
	}

	public MIRConnectionDataSet getVariableConnectionDataSet() {
		return imvVariableConnectionDataSet;
	}

	public void setVariableConnectionDataSet(MIRConnectionDataSet dataSet) {
		imvVariableConnectionDataSet = adopt(dataSet);
	}
}
