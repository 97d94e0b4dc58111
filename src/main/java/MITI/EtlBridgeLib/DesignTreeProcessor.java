package MITI.EtlBridgeLib;

import MITI.EtlBridgeLib.parameterProcessor.MIRParameterFinder;
import MITI.MIRException;
import MITI.expression.analyzer.MIRExpressionAnalyzerHelper;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRElementNamePart;
import MITI.sdk.MIRElementNode;
import MITI.sdk.MIREmbeddedCallTransformation;
import MITI.sdk.MIRExpressionNode;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIROperationNode;
import MITI.sdk.MIRStatementNode;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRTransformationDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The base that each ETL bridge extends: it walks the bridge's design tree and answers the parsers'
 * questions on parameters, variables, statements and names.
 */
public class DesignTreeProcessor {

	/**
	 * Name of the data set that holds the task variables of a model or an embedded call.
	 */
	public static final String VARIABLES_DATA_SET = "Variables";

	/**
	 * SQL pseudo-columns: names that denote no data.
	 */
	private static final Set<String> PSEUDO_COLUMNS = Set.of("CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "SYSDATE", "SYSTIMESTAMP", "USER", "CURRENT_USER", "SESSION_USER", "ROWNUM");

	/**
	 * The log that the parsers, the analyzer and the messages write to.
	 */
	public Logger imvLog = Logger.getLogger("MITI");

	/**
	 * The bridge's parameter finders; empty until a bridge adds its own.
	 */
	public List<MIRParameterFinder> imvParameterFinder = new ArrayList<MIRParameterFinder>();

	/**
	 * An entry of the bridge's call stack of embedded calls.
	 */
	public static class CallStackEntry {
	}

	/**
	 * Resolves the store connections and store models that the parsed names refer to.
	 */
	public static class ModelProcessor {

		/**
		 * System type of a new relational store connection.
		 */
		public static final String DEFAULT_RELATIONAL_STORE_TYPE = "RELATIONAL";

		public String getDefaultRelationalStoreType() {
			return DEFAULT_RELATIONAL_STORE_TYPE;
		}

		/**
		 * Gets or creates the model's store connection named after the connection package.
		 */
		public MIRStoreConnection getStoreConnection(MIRDiModel parModel, String parCatalog, String parConnectionDataPackage, StringBuilder parConnectionName, boolean parCreate, byte parMasterSpec, MIRConnectedTransformation parTransformation, CallStackEntry parCallStack) {
			MIRStoreConnection lcConnection = parModel.getStoreConnection(parConnectionDataPackage);
			if (lcConnection == null) {
				lcConnection = new MIRStoreConnection();
				lcConnection.setName(parConnectionDataPackage);
				lcConnection.setSystemType(getDefaultRelationalStoreType());
				parModel.addStoreConnection(lcConnection);
			}
			return lcConnection;
		}

		/**
		 * @return the store model behind the content's connection of that name, or null
		 */
		public MIRModel getStoreModel(MIRContent parContent, String parConnectionName, String parStoreName, boolean parLoad, MIRConnectedTransformation parTransformation, CallStackEntry parCallStack) throws MIRException {
			MIRStoreConnection lcConnection = parContent == null ? null : parContent.getClientOfConnection(parConnectionName);
			return lcConnection == null ? null : lcConnection.getSupplierStoreContent().getModel();
		}
	}

	//-----------------------
	// Parameters and variables:

	/**
	 * @return the name of a named query parameter (@p, :p, ?p), or ""
	 */
	public String getQueryParameterName(String parText) {
		if (parText != null && parText.matches("[@:?][A-Za-z_]\\w*")) {
			return parText.substring(1);
		}
		return "";
	}

	/**
	 * @return the running position for a bare ?, N-1 for :N, ?N and $N, or -1
	 */
	public int getQueryParameterByPosition(String parText, int parCurrentPosition) {
		if ("?".equals(parText)) {
			return parCurrentPosition;
		}
		if (parText != null && parText.matches("[:?$]\\d+")) {
			return Integer.parseInt(parText.substring(1)) - 1;
		}
		return -1;
	}

	/**
	 * @return the name of a task variable written $$NAME, or ""
	 */
	public String getTransformationTaskVariableName(MIRElement parOwner, String parText) {
		if (parText != null && parText.matches("\\$\\$\\w+")) {
			return parText.substring(2);
		}
		return "";
	}

	/**
	 * @return a new variable attribute of that name, for the caller to add to a variables data set
	 */
	public MIRFeature getTransformationTaskVariable(String parVariableName) {
		MIRFeature lcVariable = new MIRConnectionDataAttribute();
		lcVariable.setName(parVariableName);
		return lcVariable;
	}

	/**
	 * Gets or creates the variables data set of a DI model or of an embedded call transformation.
	 */
	public MIRClassifier getVariableDataSet(MIRElement parOwner) {
		if (parOwner.isInstanceOf((short) 258)) {
			MIRDiModel lcModel = (MIRDiModel) parOwner;
			if (lcModel.getVariableConnectionDataSet() == null) {
				MIRConnectionDataSet lcDataSet = new MIRConnectionDataSet();
				lcDataSet.setName(VARIABLES_DATA_SET);
				lcModel.setVariableConnectionDataSet(lcDataSet);
			}
			return lcModel.getVariableConnectionDataSet();
		}
		if (parOwner.isInstanceOf((short) 320)) {
			MIREmbeddedCallTransformation lcCall = (MIREmbeddedCallTransformation) parOwner;
			if (lcCall.getVariableTransformationDataSet() == null) {
				MIRTransformationDataSet lcDataSet = new MIRTransformationDataSet();
				lcDataSet.setName(VARIABLES_DATA_SET);
				lcCall.setVariableTransformationDataSet(lcDataSet);
			}
			return lcCall.getVariableTransformationDataSet();
		}
		return null;
	}

	//-----------------------
	// Statements and names:

	/**
	 * @return true when the map's expression holds more than one statement
	 */
	public boolean isMultiStatement(MIRClassifierMap parFirstMap) {
		return parFirstMap != null && parFirstMap.getExpression() != null && parFirstMap.getExpression().getStatementNodeCount() > 1;
	}

	/**
	 * @return true when the map's expression holds more than one statement and each is a query
	 */
	public boolean isMultiStatementQuery(MIRClassifierMap parFirstMap) {
		if (!isMultiStatement(parFirstMap)) {
			return false;
		}
		for (Object lcStatement : parFirstMap.getExpression().getStatementNodes()) {
			if (!((MIRExpressionNode) lcStatement).getOriginalText().trim().toUpperCase().startsWith("SELECT")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when the name is a connection package (schema) of one of the model's store connections
	 */
	public boolean isNamespaceName(MIRElementNode parNode) {
		MIRModel lcModel = parNode.getRootModel();
		if (!(lcModel instanceof MIRDiModel)) {
			return false;
		}
		List<MIRElementNamePart> lcParts = parNode.getElementNamePartByPosition();
		MIRElementNamePart lcLast = lcParts.get(lcParts.size() - 1);
		String lcName = MIRExpressionAnalyzerHelper.getCanonicalName(lcLast.getName(), lcLast.getQuoted(), 0);
		for (Object lcConnection : ((MIRDiModel) lcModel).getStoreConnections()) {
			if (((MIRStoreConnection) lcConnection).getConnectionPackage(lcName) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true for the SQL pseudo-columns, which name no data
	 */
	public boolean ignoreElementNode(MIRElementNode parNode) {
		List<MIRElementNamePart> lcParts = parNode.getElementNamePartByPosition();
		return lcParts.size() == 1 && !lcParts.get(0).getQuoted() && PSEUDO_COLUMNS.contains(lcParts.get(0).getName().toUpperCase());
	}

	/**
	 * @return the schema name to use; the base overrides none
	 */
	public String overrideSchemaName(String parSchemaName, MIRConnectedTransformation parTransformation) {
		return parSchemaName;
	}

	/**
	 * @return the name of the feature that a "*" stands for; the base keeps the name
	 */
	public String getStarFeatureName(MIRClassifierMap parClassifierMap, String parFeatureName) {
		return parFeatureName;
	}

	/**
	 * @return the name of the business rule that the operation calls; the base knows none
	 */
	public String getBusinessRuleName(MIROperationNode parOperation) {
		return "";
	}

	/**
	 * @return the name of the business rule's return attribute; the base knows none
	 */
	public String getBusinessRuleReturnAttributeName(MIROperationNode parOperation) {
		return "";
	}

	//-----------------------
	// Notifications and messages:

	public void startStatement(MIRStatementNode parStatement) {
		imvLog.fine("Parsing statement: " + parStatement.getOriginalText());
	}

	public void startParsingUnknownOperation(MIROperationNode parOperation) {
		imvLog.fine("Parsing unknown operation: " + parOperation.getName());
	}

	public void stopParsingOperation(MIROperationNode parOperation) {
		imvLog.fine("Parsed operation: " + parOperation.getName());
	}

	public void printMissingAttribute(String parName, MIRFeatureMap parFeatureMap) {
		imvLog.warning(String.format("Attribute '%s' not found, in expression '%s' of %s", parName, parFeatureMap.getOperation(), parFeatureMap.getPath(false)));
	}

	public void printAmbigousAttributeName(String parName, MIRFeatureMap parFeatureMap) {
		imvLog.warning(String.format("Ambiguous attribute name '%s', in expression '%s' of %s", parName, parFeatureMap.getOperation(), parFeatureMap.getPath(false)));
	}

	public void printFailedToParseDesignExpression(String parErrorId, String parMessage, String parExpression, MIRObject parMap) {
		imvLog.warning(String.format("Failed to parse the expression of %s: %s %s, in '%s'", parMap.getPath(false), parErrorId, parMessage, parExpression));
	}

	public void storeParseErrorEntry(String parConnectionName, String parStoreSystemType) {
		imvLog.warning(String.format("Parse error in SQL of connection '%s' (%s)", parConnectionName, parStoreSystemType));
	}
}
