/*
 * Resolves the table, column, parameter and variable references found while a transformation's SQL
 * is parsed, turning each into lineage model objects: connection data sets, attributes, flat files
 * and variable features, created when no match exists. setTransformation binds a transformation
 * and resets the per-transformation state. parse then runs the base parser on the first classifier
 * map; the base parser calls back into startStatement, getSrcElements, setDstClassifier,
 * getOutput, getDstFeature and setBuiltinOperation. When the statement is multi-statement, parse
 * afterwards folds each other mergeable classifier map into its parent map. The callbacks share
 * the current classifier map cm from the base class, a per-statement set of flat files and a
 * running positional-parameter index. NameParser splits dotted, quote-aware names for the
 * string-based schema lookup and for schema overrides.
 */
package MITI.EtlBridgeLib.parsing;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.MIRException;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.bridgelib.MIRConnectionManager;
import MITI.bridges.bridgelib.MIRTypeLib;
import MITI.bridges.bridgelib.parsers.ParserBase;
import MITI.expression.analyzer.LookupOptions;
import MITI.expression.analyzer.MIRExpressionAnalyzerHelper;
import MITI.expression.analyzer.StatementMetaInfo;
import MITI.messages.MIREtlBridgeLib.ETLLIB;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRCondition;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataPackage;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRConnectionNamespace;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRConstantNode;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDataPackage;
import MITI.sdk.MIRDelimitedFileDescriptor;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRElementNamePart;
import MITI.sdk.MIRElementNode;
import MITI.sdk.MIREmbeddedCallTransformation;
import MITI.sdk.MIRExpression;
import MITI.sdk.MIRExpressionNode;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRObject;
import MITI.sdk.MIROperationNode;
import MITI.sdk.MIROperatorNode;
import MITI.sdk.MIRQueryColumn;
import MITI.sdk.MIRQueryTable;
import MITI.sdk.MIRStatementNode;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreContent;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRTransformationDataAttribute;
import MITI.sdk.MIRTransformationDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class EtlSqlParser extends ParserBase {

	/**
	 * Name given to every condition feature made by getDstCondition; addFeatureUniqueName with '_'
	 * keeps repeated conditions on one classifier distinct.
	 */
	static final private String BRIDGE_SQL_CONDITION = "SQL CONDITION";
	/**
	 * Name of the single feature that stands for a procedure call's value when the call is used
	 * outside a classifier or call context.
	 */
	private static final String SP_RETURNVALUE = "ReturnValue";

	private DesignTreeProcessor imvTreeProcessor = null;
	private DesignTreeProcessor.ModelProcessor imvModelProcessor = null;
	/**
	 * Transformation whose classifier maps and connection data sets are searched and extended;
	 * most methods use it without a null check, so setTransformation must run before parsing.
	 */
	protected MIRConnectedTransformation imvParsingInTransformation = null;
	/**
	 * Used as the base of the connection data package name in getDataSetSchema, and compared
	 * against to detect references to other connections.
	 */
	private String imvDefaultConnectionName = null;
	/**
	 * Refreshed from the transformation at each startStatement; getDstFeature uses it to choose
	 * position matching when the owner is not of type code 238.
	 */
	private boolean imvParsingOutputIsPositionBased = false;
	/**
	 * Running index of positional parameters. setTransformation resets it to 0, and getSrcElements
	 * overwrites it with each parameter's position and then increments it.
	 */
	private int imvParsingInParameterPosition = 0;
	/**
	 * Either the transformation's DI model or, when it has none, its embedded call transformation;
	 * this decides where task variables are looked up or created.
	 */
	private MIRElement imvTransformationOwner = null;
	private String imvStoreSystemType = null;
	private DesignTreeProcessor.CallStackEntry imvCallStack = null;
	/**
	 * Count of destination statements seen and the text of the last one; setDstClassifier uses
	 * both to warn when one expression holds several statements.
	 */
	private int imvExpressionCount = 0;
	private String imvExpressionText;
	/**
	 * Set by parse before the base parser runs, because getOutput copies its source and control
	 * classifiers and isMultiStatement reads it.
	 */
	protected MIRClassifierMap imvFirstClassifierMap = null;
	/**
	 * Classifier maps created for UNLOAD operations; setTransformation clears this same list
	 * instead of replacing it.
	 */
	protected LinkedList<MIRClassifierMap> additionClassifierMaps = new LinkedList<MIRClassifierMap>();
	/**
	 * When set, table identifiers resolve to data sets inside this package instead of through the
	 * schema lookup; setTransformation resets it to null.
	 */
	private MIRConnectionDataPackage sourceFileDataPackage = null;
	/**
	 * Flat files returned as ETL destinations in the current statement. startStatement clears it,
	 * and a column reference counts as a flat-file column only when every using classifier is in
	 * this set.
	 */
	private TreeSet<MIRClassifier> imvFlatFileSet = new TreeSet<MIRClassifier>();

	/**
	 * The log comes from the tree processor. setTransformation runs only for a non-null
	 * transformation, so without one the caller must bind one later.
	 */
	public EtlSqlParser(DesignTreeProcessor parEtlProcessor, DesignTreeProcessor.ModelProcessor parModelProcessor, int parDatabaseType, int parParserType, MIRConnectedTransformation parTransformation, String defaultConnectionName, String storeSystemType, final boolean parDereferenceUnaliasedColumns, final DesignTreeProcessor.CallStackEntry callStack) {
		super(parEtlProcessor.imvLog, null, parDatabaseType, parParserType);
		imvTreeProcessor = parEtlProcessor;
		imvModelProcessor = parModelProcessor;

		if (parTransformation != null) {
			setTransformation(parTransformation, defaultConnectionName, parDereferenceUnaliasedColumns, callStack);
		}
		imvStoreSystemType = storeSystemType;
	}

	/**
	 * Builds a parser with no transformation bound and without dereferencing unaliased columns;
	 * setTransformation must be called before parse.
	 */
	public EtlSqlParser(DesignTreeProcessor parEtlProcessor, DesignTreeProcessor.ModelProcessor parModelProcessor, int parDatabaseType, int parParserType, String storeSystemType) {
		this(parEtlProcessor, parModelProcessor, parDatabaseType, parParserType, null, "", storeSystemType, false, null);
	}

	/**
	 * Rebinds the parser to another transformation and resets every per-transformation counter,
	 * text, map list and source package. The owner falls back to the embedded call transformation,
	 * and the assert requires one of the two to exist.
	 */
	public void setTransformation(MIRConnectedTransformation parTransformation, String defaultConnectionName, final boolean parDereferenceUnaliasedColumns, final DesignTreeProcessor.CallStackEntry callStack) {
		imvParsingInTransformation = parTransformation;
		imvDefaultConnectionName = defaultConnectionName;
		imvParsingInParameterPosition = 0;
		imvTransformationOwner = imvParsingInTransformation.getDiModel();
		if (imvTransformationOwner == null) {
			imvTransformationOwner = imvParsingInTransformation.getEmbeddedCallTransformation();
		}
		this.additionClassifierMaps.clear();
		imvCallStack = callStack;

		assert (imvTransformationOwner != null);
		imvExpressionCount = 0;
		imvExpressionText = "";
		imvFirstClassifierMap = null;
		this.sourceFileDataPackage = null;
	}

	public void setSourceFileDataPackage(final MIRConnectionDataPackage parSourceFileDataPackage) {
		this.sourceFileDataPackage = parSourceFileDataPackage;
	}

	/**
	 * Returns the live list, so a later setTransformation empties what callers hold.
	 */
	public LinkedList<MIRClassifierMap> getAdditionClassifierMaps() {
		return this.additionClassifierMaps;
	}

	/**
	 * Both queries delegate to the tree processor with the first classifier map, which stays null
	 * until parse has been called.
	 */
	public boolean isMultiStatement() {
		return imvTreeProcessor.isMultiStatement(imvFirstClassifierMap);
	}

	public boolean isMultiStatementQuery() {
		return imvTreeProcessor.isMultiStatementQuery(imvFirstClassifierMap);
	}

	@Override
	public boolean parse(MIRClassifierMap parClassifierMap) throws MIRException {
		// Stored before super.parse because callbacks made during parsing (getOutput,
		// setDstClassifier) read the first map.
		imvFirstClassifierMap = parClassifierMap;
		boolean done = super.parse(parClassifierMap);
		if (isMultiStatement()) {
			// A snapshot array is taken because mergeClassifierMap deletes maps from the
			// transformation, and iterating the live collection while it shrinks would break.
			MIRClassifierMap[] lcInput = (MIRClassifierMap[]) imvParsingInTransformation.getClassifierMaps().toArray(new MIRClassifierMap[imvParsingInTransformation.getClassifierMapCount()]);
			for (MIRClassifierMap clsMap : lcInput)
			{
				// The first map is kept. Every other map is offered to mergeClassifierMap, which
				// ignores maps that canMergeClassifierMap rejects.
				if (clsMap != imvFirstClassifierMap)
					mergeClassifierMap(clsMap);
			}
		}
		return done;
	}

	/**
	 * True only when the map's expression has exactly one statement node, that node references
	 * exactly one expression node, that node's parent passes the type-code-112 check and belongs
	 * to a classifier map, and this map has no destination or the same destination as that parent
	 * map. Any other shape returns false, so the map stays separate.
	 */
	protected boolean canMergeClassifierMap(MIRClassifierMap parClassifierMap) {
		boolean result = false;
		if (parClassifierMap.getExpression() != null) {
			MIRExpression parentExp = null;
			if (parClassifierMap.getExpression().getStatementNodeCount() == 1) {
				MIRStatementNode statementNode = (MIRStatementNode) parClassifierMap.getExpression().getStatementNodes().first();
				if (statementNode != null && statementNode.getReferencedExpressionNodeCount() == 1) {
					MIRObject parentObject = ((MIRExpressionNode) statementNode.getReferencedExpressionNodes().first()).getParent();
					if (parentObject != null && parentObject.isInstanceOf((short) 112)) {
						parentExp = (MIRExpression) parentObject;
						MIRClassifierMap parentClassifierMap = parentExp.getClassifierMap();
						if (parentClassifierMap != null) {
							if (parClassifierMap.getDestinationClassifier() == null || parClassifierMap.getDestinationClassifier() == parentClassifierMap.getDestinationClassifier())
								result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Repeats the navigation used by canMergeClassifierMap to reach the parent map. It then moves
	 * every feature map over, unions the source and control classifiers without duplicates, and
	 * deletes the emptied map.
	 */
	protected void mergeClassifierMap(MIRClassifierMap parClassifierMap) {
		if (!canMergeClassifierMap(parClassifierMap) )
			return;

		MIRStatementNode curStatementNode = (MIRStatementNode) parClassifierMap.getExpression().getStatementNodes().first();
		MIRExpressionNode currExpNode = (MIRExpressionNode) curStatementNode.getReferencedExpressionNodes().first();
		MIRExpression parentExp = (MIRExpression) currExpNode.getParent();
		MIRClassifierMap parentClassifierMap = parentExp.getClassifierMap();

		// The feature maps are copied to an array first because removeClassifierMap changes the
		// collection being walked.
		for (MIRFeatureMap currFeatureMap : (MIRFeatureMap[]) parClassifierMap.getFeatureMaps().toArray(new MIRFeatureMap[parClassifierMap.getFeatureMapCount()])) {
			currFeatureMap.removeClassifierMap();
			parentClassifierMap.addFeatureMap(currFeatureMap);
		}

		for (MIRClassifier currClassifier : (SortedSet<MIRClassifier>) (SortedSet) parClassifierMap.getSourceClassifiers()) {
			if (!parentClassifierMap.containsSourceClassifier(currClassifier)) {
				parentClassifierMap.addSourceClassifier(currClassifier);
			}
		}

		for (MIRClassifier currClassifier : (SortedSet<MIRClassifier>) (SortedSet) parClassifierMap.getControlClassifiers()) {
			if (!parentClassifierMap.containsControlClassifier(currClassifier)) {
				parentClassifierMap.addControlClassifier(currClassifier);
			}
		}

		// The parent's destination wins. This map's destination is copied only when the parent has
		// none.
		if (parentClassifierMap.getDestinationClassifier() == null &&
			parClassifierMap.getDestinationClassifier() != null) {
			parentClassifierMap.addDestinationClassifier(parClassifierMap.getDestinationClassifier());
		}
		// Deletion comes last, after all feature maps and classifiers have been moved off this
		// map.
		parClassifierMap.delete();
	}

	/**
	 * Finds or creates the connection data set that stands for a file path. Trailing slashes are
	 * stripped and remembered as a directory flag; for example "/data/out//" becomes "/data/out"
	 * with agrIsDirectory true.
	 */
	private MIRClassifier getTextFlatFile(String parFilePath) {

		StringBuilder lcFlatFileName = new StringBuilder();

		String agrFilePath = MIRConnectionManager.getInstance().mapPath(parFilePath, false);

		boolean agrIsDirectory = false;
		while (agrFilePath.endsWith("\\") || agrFilePath.endsWith("/")) {
			agrFilePath = agrFilePath.substring(0, agrFilePath.length() - 1);
			agrIsDirectory = true;
		}

		// getConnectionNamespace fills lcFlatFileName, which is empty until this call, with the
		// name used for the data set.
		MIRConnectionNamespace lcPlaceFlatFile = MIRBridgeLib.getConnectionNamespace(cm.getRootModel(), agrFilePath, lcFlatFileName);

		String lcROFlatFileName = lcFlatFileName.toString();
		MIRStoreConnection lcStoreConnection = MIRBridgeLib.getStoreConnection(lcPlaceFlatFile);
		try {
			// Loads the store model behind the file's connection before the classifier lookup; an
			// exception here is printed and the lookup still continues.
			imvModelProcessor.getStoreModel(lcStoreConnection.getModel().getContent(), lcStoreConnection.getName(), lcStoreConnection.getName(), false, imvParsingInTransformation, imvCallStack);
		}
		catch (MIRException exp) {
			exp.printStackTrace();
		}

		//already cached?
		MIRClassifier retVal = lcPlaceFlatFile.getClassifier(lcROFlatFileName);
		// A classifier found in the namespace is reused only when this transformation already
		// lists it among its connection data sets; otherwise a new data set is created beside it.
		if (imvParsingInTransformation.getConnectionDataSets().contains(retVal) == false) {
			retVal = null;
		}

		//create new flat file
		if (retVal == null && imvParsingInTransformation != null) {
			retVal = new MIRConnectionDataSet();
			retVal.setName(lcROFlatFileName);
			lcPlaceFlatFile.addClassifier(retVal);
			imvParsingInTransformation.addConnectionDataSet((MIRConnectionDataSet) retVal);
			// A delimited file descriptor is attached at most once per transformation, by the
			// first flat file created.
			if (imvParsingInTransformation.getFlatFileDescriptor() == null) {
				imvParsingInTransformation.addFlatFileDescriptor(new MIRDelimitedFileDescriptor());
			}
		}
		if (retVal != null && agrIsDirectory) {
			// mark the flat file as a directory
			retVal.setLineageOption(16384);
		}

		return retVal;
	}

	/**
	 * Handles only the UNLOAD built-in under database type 21; every other operation is left
	 * alone. A new classifier map carries the quoted query as its operation and the target file as
	 * its destination.
	 */
	public void setBuiltinOperation(MIROperationNode parOperationNode) {
		if (getDatabaseType() == 21 && "UNLOAD".equalsIgnoreCase(parOperationNode.getOriginalText())) {
			//handle the UNLOAD(SELECT ... | query, TO destination [, ...])

			if (additionClassifierMaps == null) {
				additionClassifierMaps = new LinkedList<MIRClassifierMap>();
			}
			MIRClassifierMap lcClsMap = new MIRClassifierMap();

			// The query and target are found by the argument names SELECT and TO, or else at
			// positions 0 and 1 (see getParameter).
			MIRExpressionNode lcSelectExpNode = getParameter(parOperationNode, "SELECT", 0);
			MIRExpressionNode lcToExpNode = getParameter(parOperationNode, "TO", 1);

			// A minimum length of 3 leaves at least one character after the first and last (quote)
			// characters are stripped; for example "'a'" becomes "a". Backslashes are removed from
			// the query text.
			if (lcSelectExpNode != null && lcToExpNode != null && lcSelectExpNode.getOriginalText().length() >= 3 && lcToExpNode.getOriginalText().length() >= 3) {
				lcClsMap.setOperation(lcSelectExpNode.getOriginalText().substring(1, lcSelectExpNode.getOriginalText().length() - 1).replace("\\", ""));
				MIRClassifier agrTextFlatFile = getTextFlatFile(lcToExpNode.getOriginalText().substring(1, lcToExpNode.getOriginalText().length() - 1));
				// The map is registered with the transformation only when a file was resolved, the
				// query is non-empty and cm has a transformation; otherwise it is simply dropped.
				if (agrTextFlatFile != null && (lcClsMap.getOperation().isEmpty() == false) && cm.getTransformation() != null) {
					additionClassifierMaps.add(lcClsMap);
					cm.getTransformation().addClassifierMap(lcClsMap);
					lcClsMap.addDestinationClassifier(agrTextFlatFile);
				}
			}
		}
	}

	/**
	 * Wraps the node in LookupOptions with false as the second argument and delegates.
	 */
	public void getSrcElements(final MIRElementNode parNode, final Collection<MIRClassifier> parUsingElements, final Collection<MIRElement> parReturnElements) {
		getSrcElements(new LookupOptions(parNode, false), parUsingElements, parReturnElements);
	}

	/**
	 * Resolves one element node into model elements appended to parReturnElements. It branches on
	 * the destination element type: 75 for table identifiers, 209 for file destinations and 77 for
	 * columns or variables; 24 adds nothing. Elements the tree processor says to ignore return
	 * nothing.
	 */
	public void getSrcElements(final LookupOptions parLookupOptions, final Collection<MIRClassifier> parUsingElements, final Collection<MIRElement> parReturnElements) {
		MIRElementNode node = parLookupOptions.getNode();
		if (imvTreeProcessor.ignoreElementNode(node)) {
			return;
		}
		MIRDiModel rootModel = (MIRDiModel) node.getRootModel();
		List<MIRElementNamePart> namePart = node.getElementNamePartByPosition();
		// Quoting is judged from the last name part only; for example in a.b."C" the reference
		// counts as quoted.
		boolean lcIsQuoted = (namePart.get(namePart.size() - 1) != null && namePart.get(namePart.size() - 1).getQuoted());

		if (node.getDestinationElementType() == 75) {
			// handle identifier as classifier
			MIRConnectionDataSet lcClassifier = null;
			try {
				// With a source file package, the last name part is looked up or created in that
				// package, and option 8192 is set unless the transformation's query is position
				// based.
				if (sourceFileDataPackage != null) {
					lcClassifier = getDataSet(sourceFileDataPackage, namePart.get(namePart.size() - 1).getName(), false);
					if (imvParsingInTransformation.getPositionBasedQuery() == false) {
						lcClassifier.setLineageOption(8192);
					}
				}
				else {
					lcClassifier = getDataSet(node, (byte) 0);
				}
			}
			catch (MIRException exc) {
				ETLLIB.ERR_ENCOUNTERED_EXCEPTION.log(exc.getMessage());
			}
			// ignore empty classifier names
			if (lcClassifier == null || lcClassifier.getName().isEmpty()) {
				ETLLIB.WRN_CLASSIFIER_NAME_EMPTY.log(cm.getPath(true), cm.getOperation());
				fail();
				if (lcClassifier != null)
					lcClassifier.delete();
			}
			else {
				setCollationLineageOption(lcClassifier, lcIsQuoted);
				((Collection) parReturnElements).add(lcClassifier);
			}
		}
		else if (node.getDestinationElementType() == 209) {
			//handle ETL destinations
			MIRClassifier lcFlatFile = getTextFlatFile(parLookupOptions.getName());
			if (lcFlatFile != null) {
				imvFlatFileSet.add(lcFlatFile);
				((Collection) parReturnElements).add(lcFlatFile);
			}
		}
		else if (node.getDestinationElementType() == 77) {
			// Starts false for an empty using set, so flat-file handling needs at least one using
			// classifier, and then requires every one to be a flat file from this statement.
			boolean lcIsFlatfile = parUsingElements.size() > 0;
			for (MIRClassifier lcClassifier : parUsingElements) {
				lcIsFlatfile &= imvFlatFileSet.contains(lcClassifier);
			}
			if (lcIsFlatfile) {
				String lcCanonicalName = MIRExpressionAnalyzerHelper.getCanonicalName(parLookupOptions.getName(), parLookupOptions.isQuoted(), getDatabaseType());
				Collection<MIRFeature> lcFeatureList = new LinkedList<MIRFeature>();
				// For a star, each flat file contributes its first feature with option 256, the
				// marker used for "*" features elsewhere.
				if (parLookupOptions.hasStar()) {
					for (MIRClassifier lcClassifier : parUsingElements) {
						for (MIRFeature lcFeature : (SortedSet<MIRFeature>) (SortedSet) lcClassifier.getFeatures()) {
							if (lcFeature.hasLineageOption(256)) {
								lcFeatureList.add(lcFeature);
								break;
							}
						}
					}
				}
				else if (parLookupOptions.isPositionBased()) {
					// For positional lookups, each flat file contributes the option-512 feature at
					// that position, if it has one.
					for (MIRClassifier lcClassifier : parUsingElements) {
						MIRFeature agrFeature = getFeatureByPosition(lcClassifier, parLookupOptions.getPosition());
						if (agrFeature != null) {
							lcFeatureList.add(agrFeature);
						}
					}
				}
				else {
					lcFeatureList.addAll(getFeatures(lcCanonicalName, parLookupOptions.isQuoted(), parUsingElements));
				}
				// When nothing matched, every using flat file gets a new placeholder attribute of
				// undefined type. An empty name becomes the zero-padded position, for example
				// position 7 gives "007", and option 1 is set when more than one using classifier
				// has type code 254.
				if (lcFeatureList.isEmpty()) {
					if (lcCanonicalName.isEmpty()) {
						lcCanonicalName = String.format("%03d", parLookupOptions.getPosition());
					}
					boolean lcMultipleTables = parUsingElements.stream().filter(t -> t.isInstanceOf((short) 254)).count() > 1;
					for (MIRClassifier lcClassifier : parUsingElements) {
						MIRFeature agrFeature = new MIRConnectionDataAttribute();
						agrFeature.setLineageOption(512);
						agrFeature.addType(MIRTypeLib.getUndefinedBaseType(rootModel));
						agrFeature.setPosition((short) parLookupOptions.getPosition());
						agrFeature.setName(lcCanonicalName);
						lcClassifier.addFeatureUniqueName(agrFeature);
						setCollationLineageOption(agrFeature, parLookupOptions.isQuoted());
						if (lcMultipleTables) {
							agrFeature.setLineageOption(1);
						}
						lcFeatureList.add(agrFeature);
					}
				}
				parReturnElements.addAll(lcFeatureList);
			}
			else {
				String lcFeatureOriginalText = node.getName();
				// The lookups are tried in this order: task variable first, then positional
				// parameter, then named parameter, and only then an ordinary column.
				String taskVariableName = imvTreeProcessor.getTransformationTaskVariableName(imvTransformationOwner, lcFeatureOriginalText);
				String queryParameterName = imvTreeProcessor.getQueryParameterName(lcFeatureOriginalText);

				int position = imvTreeProcessor.getQueryParameterByPosition(lcFeatureOriginalText, imvParsingInParameterPosition);
				if (taskVariableName.isEmpty() == false) {
					// The variable store depends on the owner's type code. For 258 it is the DI
					// model's variable connection data set, and for 320 the embedded call's
					// variable transformation data set. In both cases the tree processor supplies
					// one when the owner has none.
					if (imvTransformationOwner.isInstanceOf((short) 258)) {
						MIRClassifier agrVariableDataSet = ((MIRDiModel) imvTransformationOwner).getVariableConnectionDataSet();
						if (agrVariableDataSet == null) {
							agrVariableDataSet = imvTreeProcessor.getVariableDataSet(imvTransformationOwner);
						}
						if (agrVariableDataSet != null) {
							// Locking the data set makes the check-then-add of the variable
							// attribute atomic for threads that lock the same data set, so one
							// name yields one attribute.
							synchronized (agrVariableDataSet) {
								//check if attribute already exist
								MIRConnectionDataAttribute agrAttribute = (MIRConnectionDataAttribute) agrVariableDataSet.getFeature(taskVariableName);
								if (agrAttribute == null) {
									agrAttribute = new MIRConnectionDataAttribute();
									agrAttribute.setName(taskVariableName);
									agrVariableDataSet.addFeature(agrAttribute);
								}
								assert (agrAttribute != null);
								setCollationLineageOption(agrAttribute, lcIsQuoted);
								parReturnElements.add(agrAttribute);
							}
						}
					}
					else if (imvTransformationOwner.isInstanceOf((short) 320)) {
						MIRClassifier agrVariableDataSet = ((MIREmbeddedCallTransformation) imvTransformationOwner).getVariableTransformationDataSet();
						if (agrVariableDataSet == null) {
							agrVariableDataSet = imvTreeProcessor.getVariableDataSet(imvTransformationOwner);
						}
						if (agrVariableDataSet != null) {
							synchronized (agrVariableDataSet) {
								//check if attribute already exist
								MIRTransformationDataAttribute agrAttribute = (MIRTransformationDataAttribute) agrVariableDataSet.getFeature(taskVariableName);
								if (agrAttribute == null) {
									agrAttribute = new MIRTransformationDataAttribute();
									agrAttribute.setName(taskVariableName);
									agrVariableDataSet.addFeature(agrAttribute);
								}
								assert (agrAttribute != null);
								setCollationLineageOption(agrAttribute, lcIsQuoted);
								parReturnElements.add(agrAttribute);
							}
						}
					}
				}
				else {
					// A positional parameter reads the feature at that index from every type-256
					// source classifier owned by this transformation. An index past a data set's
					// feature list adds nothing for that data set.
					if (position >= 0) {
						// handle positional parameters (e.g. :1, ?1, $1)
						imvParsingInParameterPosition = position;

						//find all variable datasets that are associated with the currently parsed transformation (we don't know the exact position)
						for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) cm.getSourceClassifiers()) {
							if (lcClassifier.isInstanceOf((short) 256) == false) {
								continue;
							}
							MIRTransformationDataSet agrVariableDataSet = (MIRTransformationDataSet) lcClassifier;
							if (agrVariableDataSet.getParent() != imvParsingInTransformation) {
								continue;
							}
							List<MIRFeature> agrVariableDataItem = agrVariableDataSet.getFeatureByPosition();
							if (imvParsingInParameterPosition < agrVariableDataItem.size()) {
								MIRFeature agrDataItem = agrVariableDataItem.get(imvParsingInParameterPosition);
								if (agrDataItem != null) {
									setCollationLineageOption(agrDataItem, lcIsQuoted);
									parReturnElements.add(agrDataItem);
								}
							}
						}
						// Advancing the counter means the next getQueryParameterByPosition call
						// receives the index after this parameter.
						imvParsingInParameterPosition++;
					}
					else if (queryParameterName.isEmpty() == false) {
						//handle prefix ( e.g. @param, ?param, :param)
						boolean found = false;
						// Named parameters are searched in control classifiers first and then in
						// source classifiers, in both cases only in type-256 data sets owned by
						// this transformation; the first match ends the search.
						for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) cm.getControlClassifiers()) {
							if (lcClassifier.isInstanceOf((short) 256) == false) {
								continue;
							}
							MIRTransformationDataSet agrVariableDataSet = (MIRTransformationDataSet) lcClassifier;
							if (agrVariableDataSet.getParent() != imvParsingInTransformation) {
								continue;
							}
							MIRFeature agrFeature = agrVariableDataSet.getFeature(queryParameterName);
							if (agrFeature != null) {
								setCollationLineageOption(agrFeature, lcIsQuoted);
								parReturnElements.add(agrFeature);
								found = true;
								break;
							}
						}
						if (!found) {
							for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) cm.getSourceClassifiers()) {
								if (lcClassifier.isInstanceOf((short) 256) == false) {
									continue;
								}
								MIRTransformationDataSet agrVariableDataSet = (MIRTransformationDataSet) lcClassifier;
								if (agrVariableDataSet.getParent() != imvParsingInTransformation) {
									continue;
								}
								MIRFeature agrFeature = agrVariableDataSet.getFeature(queryParameterName);
								if (agrFeature != null) {
									setCollationLineageOption(agrFeature, lcIsQuoted);
									parReturnElements.add(agrFeature);
									found = true;
									break;
								}
							}
						}
					}
					else {
						// The column name is the last name part, unless some part has source
						// element type 77, in which case the first such part is used.
						String lcFeatureName = namePart.get(namePart.size() - 1).getName();
						for (int i = 0; i < namePart.size(); i++) {
							MIRElementNamePart part = namePart.get(i);
							if (part.getSourceElementType() == 77) {
								lcFeatureName = part.getName();
								break;
							}
						}
						// handle star
						if (node.getParent().isInstanceOf((short) 107) && node.getParent().getName().equals("*")) {
							lcFeatureName = imvTreeProcessor.getStarFeatureName(cm, lcFeatureName);
						}

						boolean agrPositionBased = false;
						// An unnamed positional reference is named by its zero-padded position,
						// for example 12 becomes "012". It is flagged so that a column created
						// later gets option 512.
						if (lcFeatureName.isEmpty() && parLookupOptions.isPositionBased()) {
							lcFeatureName = String.format("%03d", parLookupOptions.getPosition());
							agrPositionBased = true;
						}

						if (lcFeatureName.isEmpty()) {
							ETLLIB.WRN_UNSUPPORTED_SOURCE_COLUMN.log(imvTreeProcessor.imvLog, lcFeatureName, imvParsingInTransformation.getPath());
							return;
						}

						//handle normal features
						boolean found = false;

						// A narrow shortcut for a two-part name with a fixed prefix inside a
						// single-source UPDATE or INSERT, when the tree processor's class name
						// contains the given marker. The column is read straight from cm's only
						// source classifier.
						if (!found && imvTreeProcessor != null && cm != null &&
							parUsingElements != null &&
							(cm.getOperation().toUpperCase().trim().startsWith("UPDATE") ||
									cm.getOperation().toUpperCase().trim().startsWith("INSERT")) &&
							parUsingElements.size() == 1 && cm.getSourceClassifierCount() == 1 &&
							imvTreeProcessor.getClass().getName().contains("IbmDataStageImport") &&
							namePart.size() == 2 && namePart.get(0).toString().startsWith("ORCHESTRATE")) {
							MIRClassifier firstSourceClassifier = (MIRClassifier) cm.getSourceClassifiers().first();
							MIRFeature agrFeature = firstSourceClassifier.getFeature(lcFeatureName);
							if (agrFeature != null) {
								setCollationLineageOption(agrFeature, lcIsQuoted);
								parReturnElements.add(agrFeature);
								found = true;
							}
						}
						if (found == false) {
							// Every using classifier is searched and all hits are returned, so a
							// name present in two tables yields two features.
							List<MIRFeature> agrFeatures = new LinkedList<MIRFeature>();
							for (MIRClassifier lcClassifier : parUsingElements) {
								agrFeatures.add((MIRFeature) getItem(lcFeatureName, lcIsQuoted, lcClassifier.getFeatures()));
							}
							for (MIRFeature agrFeature : agrFeatures) {
								if (agrFeature != null) {
									found = true;
									setCollationLineageOption(agrFeature, lcIsQuoted);
									parReturnElements.add(agrFeature);
								}
							}
						}
						// Missing columns are created, but only on classifiers with type code 254;
						// a single other using classifier only logs a warning. Option 1 is set
						// when several type-254 classifiers are in use.
						if (found == false) {
							// create the missing feature on the connection data sets
							boolean lcMultipleTables = parUsingElements.stream().filter(t -> t.isInstanceOf((short) 254)).count() > 1;
							for (MIRClassifier lcClassifier : parUsingElements) {
								synchronized (lcClassifier) {
									// Stored-procedure data sets drop their option-512
									// (position-based) columns before a named column is added. The
									// array copy allows deletion while iterating.
									if (lcClassifier.getNativeType().equals("Stored Procedure")) {

										// drop previously created position based columns

										for (Object element : lcClassifier.getFeatures().toArray()) {
											MIRFeature agrFeature = (MIRFeature) element;
											if (agrFeature.hasLineageOption(512)) {
												agrFeature.delete();
											}
										}
									}

									MIRFeature agrFeature = (MIRFeature) getItem(lcFeatureName, lcIsQuoted, lcClassifier.getFeatures());
									if (agrFeature == null) {
										if (lcClassifier.isInstanceOf((short) 254)) {
											agrFeature = new MIRConnectionDataAttribute();
											agrFeature.setName(lcFeatureName);
											if (lcMultipleTables) {
												agrFeature.setLineageOption(1);
											}
											// Columns of source-file data sets take the data set's
											// 8192 option and the lookup position. Outside that
											// package, only synthesized positional names get a
											// position and option 512.
											if (sourceFileDataPackage != null && ((MIRConnectionDataSet) lcClassifier).getConnectionDataPackage() == sourceFileDataPackage) {
												if (((MIRConnectionDataSet) lcClassifier).hasLineageOption(8192)) {
													agrFeature.setLineageOption(8192);
												}
												agrFeature.setPosition((short) parLookupOptions.getPosition());
											}
											else if (parLookupOptions.isPositionBased() && agrPositionBased) {
												agrFeature.setPosition((short) parLookupOptions.getPosition());
												agrFeature.setLineageOption(512);
											}
											lcClassifier.addFeature(agrFeature);
											found = true;
											setCollationLineageOption(agrFeature, lcIsQuoted);
											parReturnElements.add(agrFeature);
										}
										else if (parUsingElements.size() == 1) {
											ETLLIB.WRN_UNSUPPORTED_SOURCE_COLUMN.log(imvTreeProcessor.imvLog, lcFeatureName, imvParsingInTransformation.getPath());
										}
									}
								}
							}
						}
						// As a last resort the column is looked up by name in this
						// transformation's type-256 variable data sets among cm's source
						// classifiers.
						if (!found) {
							boolean isSourceColumnFound = false;
							// look up the feature in the transformation's variable data sets
							for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) cm.getSourceClassifiers()) {
								if (lcClassifier.isInstanceOf((short) 256)) {
									MIRTransformationDataSet agrVariableDataSet = (MIRTransformationDataSet) lcClassifier;
									if (agrVariableDataSet.getParent() == imvParsingInTransformation) {
										MIRFeature agrFeature = agrVariableDataSet.getFeature(lcFeatureName);
										if (agrFeature != null) {
											setCollationLineageOption(agrFeature, lcIsQuoted);
											parReturnElements.add(agrFeature);
											isSourceColumnFound = true;
											break;
										}
									}
								}
							}
						}
					}
				} // position, prefix
			}
		}
		else {
			// Every other destination element type is expected to be 24, which returns no
			// elements.
			assert (node.getDestinationElementType() == 24);
		}
	}

	/**
	 * Reuses the model's store connection of that name or creates one. Store type 2 and system
	 * type "FILE" are set on every call, and the connection is registered as a source store
	 * connection when it is not yet one.
	 */
	private MIRStoreConnection getFileConnection(MIRDiModel parModel, String parConnectionName) {
		MIRStoreConnection result = parModel.getStoreConnection(parConnectionName);
		if (result == null) {
			result = new MIRStoreConnection();
			result.setName(parConnectionName);
			parModel.addStoreConnection(result);
		}
		result.setStoreType((byte) 2);
		result.setSystemType("FILE");
		if (result.getSourceOfMappingModel() == null) {
			parModel.addSourceStoreConnection(result);
		}
		return result;
	}

	/**
	 * Returns the first option-512 feature at the given position, or null when none matches.
	 */
	private MIRFeature getFeatureByPosition(MIRClassifier parClassifier, final int parPosition) {
		MIRFeature result = null;
		for (MIRFeature feature : (SortedSet<MIRFeature>) (SortedSet) parClassifier.getFeatures()) {
			if (feature.hasLineageOption(512) && feature.getPosition() == parPosition) {
				return feature;
			}
		}
		return result;
	}

	@Override
	public void setUnknownOperation(MIROperationNode parOperation) {
		if (parOperation != null) imvTreeProcessor.startParsingUnknownOperation(parOperation);
		super.setUnknownOperation(parOperation);
	}

	/**
	 * Walks the operation's arguments in position order. Only name = value arguments whose value
	 * is a constant or element node fill their slot, and the first argument whose left-hand name
	 * equals parName is returned at once. The positional slot is used only when no named argument
	 * was seen; for example TO = '/out' with parName "TO" returns the '/out' node.
	 */
	public MIRExpressionNode getParameter(MIROperationNode parOperation, String parName, int parPosition) {
		int lcIdx = 0;
		boolean lcContainsNamedParam = false;
		MIRExpressionNode[] lcParam = new MIRExpressionNode[parOperation.getExpressionNodeCount()];
		for (MIRExpressionNode e : (List<MIRExpressionNode>) (List) parOperation.getExpressionNodeByPosition()) {
			if (e instanceof MIROperatorNode && "=".equals(e.getName())) {
				MIROperatorNode op = (MIROperatorNode) e;
				MIRExpressionNode rightExp = op.getRightExpressionNode();
				if (rightExp instanceof MIRConstantNode || rightExp instanceof MIRElementNode) {
					lcParam[lcIdx] = rightExp;
				}
				MIRExpressionNode leftNode = op.getLeftExpressionNode();
				if (leftNode != null && !leftNode.getName().isEmpty()) {
					lcContainsNamedParam = true;
					if (leftNode.getName().equals(parName)) return lcParam[lcIdx];
				}
			}
			lcIdx++;
		}
		return (lcContainsNamedParam == false && parPosition >= 0 && lcParam.length > parPosition) ? lcParam[parPosition] : null;
	}

	/**
	 * Always ends the tree processor's operation tracking. Only database type 2 then treats the
	 * call as a stored-procedure data set named after the operation, added to the returned
	 * elements and to cm's sources.
	 */
	public void getSrcElements(MIROperationNode parOperation, Collection<MIRElement> parReturnElements) {
		if (parOperation == null) return;
		imvTreeProcessor.stopParsingOperation(parOperation);
		if (getDatabaseType() != 2) return;
		try {
			// handle operation as classifier
			StringBuilder lcNameBuilder = new StringBuilder();
			MIRConnectionPackage lcPackage = getDataSetSchema(parOperation, lcNameBuilder, (byte) 1);
			MIRClassifier lcClassifier = getDataSet(lcPackage, lcNameBuilder.toString(), true);
			synchronized (lcClassifier) {
				((Collection) parReturnElements).add(lcClassifier);

				MIRClassifier lcDestinationClassifier = cm.getDestinationClassifier();
				if (cm.containsSourceClassifier(lcClassifier) == false) cm.addSourceClassifier(lcClassifier);

				// Outside a classifier or call context the call stands for its value, so every
				// element collected so far is replaced by one ReturnValue feature at position 1
				// with option 512.
				boolean lcIsInClassifierContext = MIRExpressionAnalyzerHelper.isInClassifierContext(parOperation) | MIRExpressionAnalyzerHelper.isInCallContext(parOperation);
				if (lcIsInClassifierContext == false) {
					//find the return value
					MIRFeature lcReturnValue = lcClassifier.getFeature(SP_RETURNVALUE);
					if (lcReturnValue == null) {
						lcReturnValue = new MIRConnectionDataAttribute();
						lcReturnValue.setName(SP_RETURNVALUE);
						lcReturnValue.setPosition((short) 1);
						lcReturnValue.setLineageOption(512);
						lcClassifier.addFeatureUniqueName(lcReturnValue);
					}
					parReturnElements.clear();
					parReturnElements.add(lcReturnValue);
				}
				else if (lcDestinationClassifier != null) {
					//add feature maps for each feature (simulates INSERT INTO attrX SELECT attrX FROM spX(paramX)
					for (MIRFeature lcDestinationFeature : (SortedSet<MIRFeature>) (SortedSet) lcDestinationClassifier.getFeatures()) {
						if (lcDestinationFeature.getDestinationOfFeatureMap() != null) continue;
						MIRFeature lcTemporaryFeature = new MIRConnectionDataAttribute();
						lcTemporaryFeature.setFrom(lcDestinationFeature);
						lcClassifier.addFeatureUniqueName(lcTemporaryFeature);

						MIRFeatureMap lcFeatureMap = lcDestinationFeature.getDestinationOfFeatureMap();
						if (lcFeatureMap == null) {
							lcFeatureMap = new MIRFeatureMap();
							lcFeatureMap.addDestinationFeature(lcDestinationFeature);
							lcFeatureMap.addSourceFeature(lcTemporaryFeature);
							cm.addFeatureMap(lcFeatureMap);
						}
						else {
							if (lcFeatureMap.containsSourceFeature(lcTemporaryFeature) == false) {
								lcFeatureMap.addSourceFeature(lcTemporaryFeature);
							}
						}
					}
				}
			}
		}
		catch (MIRException exc) {
			ETLLIB.ERR_ENCOUNTERED_EXCEPTION.log(exc.getMessage());
		}
	}

	/**
	 * Creates a new condition on every call rather than reusing one. The classifier lock covers
	 * the unique-name add, so concurrent callers get distinct names.
	 */
	public MIRFeature getDstCondition(final MIRClassifier parDestinationClassifier) {
		MIRCondition lcCondition;
		synchronized (parDestinationClassifier) {
			lcCondition = new MIRCondition();
			lcCondition.setName(BRIDGE_SQL_CONDITION);
			parDestinationClassifier.addFeatureUniqueName(lcCondition, '_');
		}
		return lcCondition;
	}

	/**
	 * Only output type 2 starts a new classifier map; any other type returns null and leaves cm
	 * unchanged. The new map takes the first map's sources and controls, and takes cm's
	 * destination only when cm is the first map or the destination lacks type code 254.
	 */
	public MIRClassifierMap getOutput(final MIRElementNode parNode, final Collection<MIRClassifier> parUsingElements, final byte parOutputType) {
		MIRClassifierMap newClsMap = null;
		if (parOutputType == 2) {

			//create new classifier map
			newClsMap = new MIRClassifierMap();
			imvParsingInTransformation.addClassifierMap(newClsMap);
			//copy output and input classifiers
			if (cm.getDestinationClassifier() != null && (cm == imvFirstClassifierMap || !cm.getDestinationClassifier().isInstanceOf((short) 254))) {
				newClsMap.addDestinationClassifier(cm.getDestinationClassifier());
			}

			for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) imvFirstClassifierMap.getSourceClassifiers()) {
				newClsMap.addSourceClassifier(lcClassifier);
			}

			for (MIRClassifier lcClassifier : (SortedSet<MIRClassifier>) (SortedSet) imvFirstClassifierMap.getControlClassifiers()) {
				newClsMap.addControlClassifier(lcClassifier);
			}

			// Reassigning cm directs every later callback, including the setDstClassifier call
			// that follows, into the new map.
			cm = newClsMap;
			setDstClassifier(parNode);
			StatementMetaInfo statementInfo = getStatementMetaInfo(parNode);
			// The map's operation becomes the text of the statement that contains parNode.
			cm.setOperation(statementInfo.getText());
		}
		return newClsMap;
	}

	/**
	 * When the current destination has type code 254, it is renamed in place to the parsed name,
	 * its physical name is cleared and it is attached to the package if it has none. Otherwise the
	 * data set is resolved and replaces cm's destination.
	 */
	public void setDstClassifier(final MIRElementNode parNode) {
		try {
			MIRClassifier lcDestinationClassifier = null;
			StringBuilder lcNameBuilder = new StringBuilder("");
			MIRConnectionPackage lcPackage = getDataSetSchema(parNode, lcNameBuilder, (byte) 1);

			MIRClassifier lcCurrDestClassifier = cm.getDestinationClassifier();

			List<MIRElementNamePart> namePart = parNode.getElementNamePartByPosition();
			boolean lcIsQuoted = (namePart.get(namePart.size() - 1) != null && namePart.get(namePart.size() - 1).getQuoted());

			// reuse an existing connection data set as destination
			if (lcCurrDestClassifier != null && lcCurrDestClassifier.isInstanceOf((short) 254)) {
				// An empty parsed name fails the parse and skips the statement bookkeeping below.
				if (lcNameBuilder.toString().isEmpty()) {
					ETLLIB.WRN_CLASSIFIER_NAME_EMPTY.log(cm.getPath(true), cm.getOperation());
					fail();
					return;
				}
				lcDestinationClassifier = lcCurrDestClassifier;
				lcDestinationClassifier.setName(lcNameBuilder.toString());
				lcDestinationClassifier.setPhysicalName("");

				if (((MIRConnectionDataSet) lcDestinationClassifier).getConnectionDataPackage() == null && lcPackage != null) {
					lcPackage.addClassifier(lcDestinationClassifier);
				}
				setCollationLineageOption(lcDestinationClassifier, lcIsQuoted);
			}
			else {
				lcDestinationClassifier = getDataSet(parNode, (byte) 1);
				if (lcDestinationClassifier != null) {
					if (lcDestinationClassifier != lcCurrDestClassifier && lcCurrDestClassifier != null) {
						// switch destination of classifier map
						cm.removeDestinationClassifier();
					}
					lcCurrDestClassifier = lcDestinationClassifier;
					cm.addDestinationClassifier(lcDestinationClassifier);
					setCollationLineageOption(lcDestinationClassifier, lcIsQuoted);
				}
			}
			// A DROP TABLE statement marks the destination with option 1024.
			if (lcCurrDestClassifier != null && MIRExpressionAnalyzerHelper.isDropTable(parNode)) {
				lcCurrDestClassifier.setLineageOption(1024);
			}

			StatementMetaInfo statementInfo = getStatementMetaInfo(parNode);
			// Warns on a second, different statement text when the expression is not
			// multi-statement. For example, the first call has a count of 0 and never warns, while
			// a later call with a new text does.
			if (!isMultiStatement() && !imvExpressionText.equals(statementInfo.getText()) && imvExpressionCount > 0) {
				ETLLIB.WRN_MULTISTATEMENT_QUERY.log(imvParsingInTransformation.getPath(false), statementInfo.getText());
			}
			imvExpressionText = statementInfo.getText();
			imvExpressionCount++;
		}
		catch (MIRException exc) {
			ETLLIB.ERR_ENCOUNTERED_EXCEPTION.log(exc.getMessage());
		}
	}

	/**
	 * Finds or creates the destination column for an output item. It works in one of three modes:
	 * star, position, or name. The whole lookup runs under the classifier's lock so that
	 * check-and-create steps are not interleaved.
	 */
	public MIRFeature getDstFeature(final MIRClassifier parDestinationClassifier, final LookupOptions parItemLookupOptions) {
		MIRFeature lcDestinationFeature;
		synchronized (parDestinationClassifier) {
			final String parName = parItemLookupOptions.getName();
			final int parPosition = parItemLookupOptions.getPosition();
			// handle star
			if (parItemLookupOptions.hasStar()) {
				lcDestinationFeature = null;
				String lcFeatureName = "*";
				if (parItemLookupOptions.getName() != null && !parItemLookupOptions.getName().isEmpty()) {
					lcFeatureName = parItemLookupOptions.getName();
				}

				for (MIRFeature feature : (SortedSet<MIRFeature>) (SortedSet) parDestinationClassifier.getFeatures()) {
					// A star matches the first feature at the same position or carrying option
					// 256. Failing that, classifiers without type code 256 get a new option-256
					// feature named "*" or the given name.
					if (feature.getPosition() == parPosition || feature.hasLineageOption(256)) {
						lcDestinationFeature = feature;
						break;
					}
				}

				// handle destination feature
				if (lcDestinationFeature == null && parDestinationClassifier.isInstanceOf((short) 256) == false) {
					// otherwise create new feature
					lcDestinationFeature = new MIRConnectionDataAttribute();
					lcDestinationFeature.setName(lcFeatureName);
					lcDestinationFeature.setLineageOption(256);
					parDestinationClassifier.addFeatureUniqueName(lcDestinationFeature);
				}
				return lcDestinationFeature;
			}
			// Position matching follows the item's own flag when the owner has type code 238, and
			// the statement-wide flag otherwise.
			if ((imvTransformationOwner != null && imvTransformationOwner.isInstanceOf((short) 238)) ? parItemLookupOptions.isPositionBased() : imvParsingOutputIsPositionBased) {
				// handle destination feature based on position
				lcDestinationFeature = null;
				for (MIRFeature feature : (SortedSet<MIRFeature>) (SortedSet) parDestinationClassifier.getFeatures()) {
					if (feature.getPosition() == parPosition) {
						lcDestinationFeature = feature;
						return lcDestinationFeature;
					}
				}
				// Classifiers without type code 254 never gain positional columns; a miss there
				// returns null.
				if (!parDestinationClassifier.isInstanceOf((short) 254)) return null;
				for (MIRFeature feature : (SortedSet<MIRFeature>) (SortedSet) parDestinationClassifier.getFeatures()) {
					final String physicalName = MIRBridgeLib.getPhysicalName(feature);
					if (physicalName.equals(parItemLookupOptions.getName())) {
						lcDestinationFeature = feature;
						return lcDestinationFeature;
					}
				}
				// otherwise create new feature based on position
				MIRFeature agrFeature = new MIRConnectionDataAttribute();
				agrFeature.setPosition((short) parItemLookupOptions.getPosition());
				String lcFeatureName = parItemLookupOptions.getName();
				if (parItemLookupOptions.isPositionBased()) {
					agrFeature.setLineageOption(512);
					// Positional columns are named ":" plus the position, for example ":3", and
					// carry option 512.
					lcFeatureName = ":" + parItemLookupOptions.getPosition();
				}
				agrFeature.setName(lcFeatureName);
				parDestinationClassifier.addFeature(agrFeature);
				lcDestinationFeature = agrFeature;
				return lcDestinationFeature;
			}
			lcDestinationFeature = (MIRFeature) getItem(parName, parItemLookupOptions.isQuoted(), parDestinationClassifier.getFeatures());
			if (lcDestinationFeature == null) {
				// A name miss on a classifier without type code 254 returns null instead of
				// creating a column.
				if (parDestinationClassifier.isInstanceOf((short) 254) == false) return lcDestinationFeature;
				// otherwise create new feature
				MIRFeature agrFeature = new MIRConnectionDataAttribute();
				agrFeature.setPosition((short) parItemLookupOptions.getPosition());
				String lcFeatureName = parName;
				if (parItemLookupOptions.isPositionBased()) {
					agrFeature.setLineageOption(512);
					lcFeatureName = ":" + parItemLookupOptions.getPosition();
					// When another feature already holds this position, it is returned instead of
					// adding a second column at that position.
					MIRFeature otherFeatureWithSamePosition = MIRBridgeLib.getFeatureByPosition(parDestinationClassifier, agrFeature.getPosition());
					if (otherFeatureWithSamePosition != null) {
						return otherFeatureWithSamePosition;
					}
				}
				agrFeature.setName(lcFeatureName);
				// in case of any positional attribute --> allow duplicate attributes (all unsorted items munge into single item)
				if (parItemLookupOptions.isPositionBased()) {
					parDestinationClassifier.addFeatureUniqueName(agrFeature);
				}
				else {
					parDestinationClassifier.addFeature(agrFeature);
				}
				setCollationLineageOption(agrFeature, parItemLookupOptions.isQuoted());
				lcDestinationFeature = agrFeature;
			}
			return lcDestinationFeature;
		}
	}

	/**
	 * Tests the 512 bit of the lineage options, the flag this parser sets on position-based
	 * columns.
	 */
	private boolean isPositionBased(final MIRFeature parFeature) {
		return (parFeature.getLineageOptions() & 512) == 512;
	}

	/**
	 * Decides whether a classifier's columns can be resolved. Null, or an empty classifier whose
	 * map's parent lacks type code 238, is undefined. Otherwise the answer is true, and a
	 * classifier with no positional or star feature first gains a "*" feature with option 256.
	 */
	public boolean isClassifierDefined(final MIRClassifier parClassifier) {
		if (parClassifier == null) return false;
		// no definition available
		if (parClassifier.getFeatureCount() == 0 && cm.getParent().isInstanceOf((short) 238) == false) return false;
		if (cm.getDestinationClassifier() == parClassifier) return true;
		// check for position based attribute || star
		for (MIRFeature feature : (SortedSet<MIRFeature>) (SortedSet) parClassifier.getFeatures()) {
			if (isPositionBased(feature) || feature.hasLineageOption(256)) {
				return true;
			}
		}
		MIRFeature lcFeature;
		// Query tables get a query column as the star feature; all other classifiers get a
		// connection data attribute.
		if (parClassifier instanceof MIRQueryTable) {
			lcFeature = new MIRQueryColumn();
		}
		else {
			lcFeature = new MIRConnectionDataAttribute();
		}
		lcFeature.setName("*");
		lcFeature.setLineageOption(256);
		parClassifier.addFeature(lcFeature);
		return true;
	}

	@Override
	public boolean startStatement(final MIRStatementNode parStatementNode) {
		imvTreeProcessor.startStatement(parStatementNode);
		imvParsingOutputIsPositionBased = imvParsingInTransformation.getPositionBasedQuery();
		imvFlatFileSet.clear();
		return super.startStatement(parStatementNode);
	}

	/**
	 * Any feature without type code 84 may stand in for a star; parQuoted does not affect the
	 * result.
	 */
	public boolean isStarCandidate(MIRFeature parStarFeature, boolean parQuoted) {
		return !parStarFeature.isInstanceOf((short) 84);
	}

	@Override
	public void setParsingError(String parErrorMessage, String parRootCauseContext, String parCustomMessage) {
		// Operation and description are read before reporting, for the original-text message
		// below.
		final String operation = cm.getOperation();
		final String description = cm.getDescription();
		MIRContent lcRootModel = imvTransformationOwner.getRootModel().getContent();
		// For root content with type code 278, the tree processor reports the error and returns
		// early, so no parse-error entry is stored.
		if (lcRootModel != null && lcRootModel.isInstanceOf((short) 278)) {
			// design content: report the error through the tree processor
			imvTreeProcessor.printFailedToParseDesignExpression(parErrorMessage, parRootCauseContext, parCustomMessage, cm);
			return;
		}
		else {
			super.setParsingError(parErrorMessage, parRootCauseContext, parCustomMessage);
			// write original text
			if (!operation.equals(description) && !description.isEmpty())
				ETLLIB.MSG_ORIGINAL_EXPRESSION_TEXT.log(imvTreeProcessor.imvLog, description);
		}
		imvTreeProcessor.storeParseErrorEntry(imvDefaultConnectionName, imvStoreSystemType);
	}

	@SuppressWarnings("unchecked")
	private MIRConnectionPackage getDataSetSchema(final MIRExpressionNode parExpression, StringBuilder parNameBuilder, byte parMasterSpec) throws MIRException {
		List<MIRElementNamePart> namePart = null;

		if (parExpression instanceof MIRElementNode) {
			namePart = ((MIRElementNode) parExpression).getElementNamePartByPosition();
		}
		else if (parExpression instanceof MIROperationNode) {
			namePart = ((MIROperationNode) parExpression).getElementNamePartByPosition();
		}
		else {
			throw new IllegalArgumentException();
		}

		String lcCanonicalName = null;
		String lcActualConnectionName = null;
		String lcCatalogName = "";
		String lcConnectionDataPackage = imvDefaultConnectionName;
		boolean lcLeadingAtSign = (getDatabaseType() == 1 && namePart.size() > 1) && namePart.get(0).getName().startsWith("@");
		if (lcLeadingAtSign) {
			lcConnectionDataPackage += namePart.get(0).getName();
			namePart.remove(0);
		}
		int lcSize = namePart.size();
		int lcOffset = lcSize - 1;

		MIRDiModel lcModel = (MIRDiModel) parExpression.getRootModel();

		lcActualConnectionName = "";
		MIRElementNamePart lcNamePart = namePart.get(lcOffset--);
		// The object name is canonicalized with its own quoting before the remaining parts are
		// read.
		lcCanonicalName = MIRExpressionAnalyzerHelper.getCanonicalName(lcNamePart.getName(), lcNamePart.getQuoted(), getDatabaseType());
		boolean lcQuoted = false;

		if (lcOffset >= 0) {
			lcNamePart = namePart.get(lcOffset--);
			lcActualConnectionName = lcNamePart.getName();
			lcQuoted = lcNamePart.getQuoted();

			if (lcOffset >= 0) {
				lcNamePart = namePart.get(lcOffset--);
				lcCatalogName = lcNamePart.getName();

			}
		}

		// For database type 1 with parser type 10, a last part such as "emp@link" is split: "emp"
		// becomes the object name, "@link" is appended to the package name, and the connection
		// name comes from the preceding part.
		if (getDatabaseType() == 1 && getParserType() == 10) {
			lcOffset = namePart.size() - 1;
			lcNamePart = namePart.get(lcOffset--);
			String nameAtSign = lcNamePart.getName();
			int atPos = nameAtSign.indexOf('@');
			if (atPos > 0) {
				lcCanonicalName = MIRExpressionAnalyzerHelper.getCanonicalName(nameAtSign.substring(0, atPos), lcNamePart.getQuoted(), getDatabaseType());
				lcConnectionDataPackage += nameAtSign.substring(atPos);
				if (lcOffset >= 0) {
					lcNamePart = namePart.get(lcOffset--);
					lcActualConnectionName = lcNamePart.getName();
					lcQuoted = lcNamePart.getQuoted();
				}
			}
		}

		String lcOverriddenName = imvTreeProcessor.overrideSchemaName(lcActualConnectionName, imvParsingInTransformation);
		// The tree processor may override the schema name. The override is parsed with NameParser,
		// and only its first part and its quoting are used.
		if (lcActualConnectionName != null && !lcActualConnectionName.equals(lcOverriddenName)) {
			final NameParser.NamePart[] overrides = NameParser.parse(lcOverriddenName);
			if (overrides.length > 0) {
				lcActualConnectionName = overrides[0].name;
				lcQuoted = overrides[0].quoted;
			}
		}

		StringBuilder sb = new StringBuilder(lcActualConnectionName);
		// The store connection is resolved from the catalog, the package name and the connection
		// name passed in sb.
		MIRStoreConnection lcStorageLayer = imvModelProcessor.getStoreConnection(lcModel, lcCatalogName, lcConnectionDataPackage, sb, true, parMasterSpec, imvParsingInTransformation, imvCallStack);

		// A store reached through a non-default package that still has the default relational
		// system type inherits the native and system types of the default connection. When no
		// default connection exists, it gets the configured system type and store type 0.
		if (lcConnectionDataPackage.equals(imvDefaultConnectionName) == false && lcStorageLayer.getSystemType().equals(imvModelProcessor.getDefaultRelationalStoreType())) {
			MIRStoreConnection lcOriginalStoreLayer = lcModel.getStoreConnection(imvDefaultConnectionName);

			if (lcOriginalStoreLayer != null) {
				MIRStoreContent lcOriginalContentStorageLayer = (lcModel.getContent().getClientOfConnection(imvDefaultConnectionName) == null) ? null : lcModel.getContent().getClientOfConnection(imvDefaultConnectionName).getSupplierStoreContent();
				if (lcStorageLayer.getNativeType().isEmpty()) {
					if (lcOriginalContentStorageLayer != null && !lcOriginalContentStorageLayer.getNativeType().isEmpty()) {
						lcStorageLayer.setNativeType(lcOriginalContentStorageLayer.getNativeType());
					}
					else {
						lcStorageLayer.setNativeType(lcOriginalStoreLayer.getNativeType());
					}
				}
				lcStorageLayer.setSystemType(lcOriginalStoreLayer.getSystemType());
			}
			else {
				lcStorageLayer.setSystemType(imvStoreSystemType);
				lcStorageLayer.setStoreType((byte) 0);
			}
			// The resulting system type and store type are pushed onto the store model behind the
			// connection, and empty native types on the model and its content are filled in.
			if (lcModel.getContent().getClientOfConnection(lcStorageLayer.getName()) != null) {
				MIRStoreContent lcStoreContent = lcModel.getContent().getClientOfConnection(lcStorageLayer.getName()).getSupplierStoreContent();
				if (lcStoreContent != null) {
					((MIRStoreModel) lcStoreContent.getModel()).setSystemType(lcStorageLayer.getSystemType());
					((MIRStoreModel) lcStoreContent.getModel()).setStoreType(lcStorageLayer.getStoreType());
					if (((MIRStoreModel) lcStoreContent.getModel()).getNativeType().isEmpty()) {
						((MIRStoreModel) lcStoreContent.getModel()).setNativeType(lcStorageLayer.getNativeType());
					}
					if (lcStoreContent.getNativeType().isEmpty()) {
						lcStoreContent.setNativeType(lcStorageLayer.getNativeType());
					}
				}
			}
		}
		// The name builder receives the canonical object name, which the caller uses to find or
		// create the data set.
		parNameBuilder.replace(0, parNameBuilder.length(), lcCanonicalName);

		return getConnectionPackage(lcStorageLayer, lcActualConnectionName, lcQuoted);
	}

	@SuppressWarnings("unchecked")
	private MIRConnectionDataSet getDataSet(final MIRElementNode parNode, byte parMasterSpec) throws MIRException {
		// resolve connection package
		StringBuilder lcNameBuilder = new StringBuilder();
		// Resolves the package first; the object name then comes back through lcNameBuilder.
		MIRConnectionPackage connPck = getDataSetSchema(parNode, lcNameBuilder, parMasterSpec);
		// resolve given relation
		return getDataSet(connPck, lcNameBuilder.toString(), false);
	}

	@SuppressWarnings("unchecked")
	public MIRConnectionPackage getDataSetSchema(MIRDiModel parDiModel, String parSourceName, StringBuilder parNameBuilder, AtomicBoolean parIsQuoted, byte parMasterSpec) throws MIRException {
		String lcCatalogName = "";
		String lcCanonicalName = null;
		String lcConnectionName = null;
		String lcConnectionDataPackage = imvDefaultConnectionName;

		NameParser.NamePart[] namePart = NameParser.parse(parSourceName);
		int lcSize = namePart.length;
		int lcOffset = lcSize - 1;

		lcConnectionName = "";
		NameParser.NamePart lcNamePart = namePart[lcOffset--];
		if (!parIsQuoted.get()) parIsQuoted.set(lcNamePart.quoted);
		lcCanonicalName = MIRExpressionAnalyzerHelper.getCanonicalName(lcNamePart.name, parIsQuoted.get(), getDatabaseType());
		boolean lcQuoted = false;

		if (lcOffset >= 0) {
			lcNamePart = namePart[lcOffset--];
			lcConnectionName = lcNamePart.name;
			lcQuoted = lcNamePart.quoted;
			if (lcOffset >= 0) {
				lcNamePart = namePart[lcOffset--];
				lcCatalogName = lcNamePart.name;
			}
		}

		// Under database type 1, text after an "@" (not at index 0) in the last part moves into
		// the package name, and the connection name is taken from the part before it.
		if (getDatabaseType() == 1) {
			lcOffset = namePart.length - 2;
			String lcLastName = namePart[namePart.length - 1].name;
			int atPos = lcLastName.indexOf('@');
			if (atPos > 0) {
				lcConnectionDataPackage += lcLastName.substring(atPos);
				lcCanonicalName = lcCanonicalName.substring(0, atPos);
				if (lcOffset >= 0) {
					lcNamePart = namePart[lcOffset--];
					lcConnectionName = lcNamePart.name;
					lcQuoted = lcNamePart.quoted;
				}
			}
		}

		String lcOverriddenName = imvTreeProcessor.overrideSchemaName(lcConnectionName, imvParsingInTransformation);
		if (lcConnectionName != null && !lcConnectionName.equals(lcOverriddenName)) {
			NameParser.NamePart[] overrides = NameParser.parse(lcOverriddenName);
			if (overrides.length > 0) {
				lcConnectionName = overrides[0].name;
				lcQuoted = overrides[0].quoted;
			}
		}

		StringBuilder sb = new StringBuilder(lcConnectionName);
		MIRStoreConnection lcStorageLayer = imvModelProcessor.getStoreConnection(parDiModel, lcCatalogName, lcConnectionDataPackage, sb, true, parMasterSpec, imvParsingInTransformation, imvCallStack);
		parNameBuilder.replace(0, parNameBuilder.length(), lcCanonicalName);

		return getConnectionPackage(lcStorageLayer, lcConnectionName, lcQuoted);
	}

	@SuppressWarnings("unchecked")
	public MIRConnectionDataSet getDataSet(final MIRConnectionDataPackage parPackage, String parDataSetName, boolean isStoredProcedure) {
		for (MIRConnectionDataSet lcRelation : (SortedSet<MIRConnectionDataSet>) (SortedSet) imvParsingInTransformation.getConnectionDataSets()) {
			if (lcRelation.getName().equals(parDataSetName) && lcRelation.getConnectionDataPackage() == parPackage) {
				return lcRelation;
			}
		}
		MIRConnectionDataSet lcNewRelation = new MIRConnectionDataSet();
		lcNewRelation.setName(parDataSetName);
		lcNewRelation.setNativeType(isStoredProcedure ? "Stored Procedure" : "");
		imvParsingInTransformation.addConnectionDataSet(lcNewRelation);
		parPackage.addClassifier(lcNewRelation);

		return lcNewRelation;
	}

	/**
	 * The connection name is canonicalized before the lookup, so quoted and unquoted spellings may
	 * map to different packages; a missing package is created.
	 */
	private MIRConnectionPackage getConnectionPackage(final MIRStoreConnection parStorageLayer, String parConnectionName, boolean parQuoted) {
		MIRConnectionPackage lcPackage;
		parConnectionName = MIRExpressionAnalyzerHelper.getCanonicalName(parConnectionName, parQuoted, getDatabaseType());
		lcPackage = parStorageLayer.getConnectionPackage(parConnectionName);
		if (lcPackage == null) {
			lcPackage = new MIRConnectionPackage();
			lcPackage.setName(parConnectionName);
			parStorageLayer.addConnectionPackage(lcPackage);
		}

		return lcPackage;
	}

	protected MIRDataPackage getDataPackage(ParserBase.QualifiedName name, boolean isFunction) {
		return null;
	}

	@Override
	public void setCollationLineageOption(final MIRObject parObj, boolean parQuoted) {
		super.setCollationLineageOption(parObj, parQuoted);
	}

	/**
	 * Splits a dotted name into parts, keeping delimiters inside quotes. For example,
	 * "my.schema".tab yields my.schema (quoted) and tab (unquoted).
	 */
	public static class NameParser {
		/**
		 * One name part, stored without its enclosing quotes, together with whether it was quoted.
		 */
		public static class NamePart {
			final String name;
			final boolean quoted;

			private NamePart(String name, boolean quoted) {
				super();
				this.name = name;
				this.quoted = quoted;
			}

			@Override
			public String toString() {
				return "NamePart [name=" + name + ", quoted=" + quoted + "]";
			}
		}

		/**
		 * The two arrays are parallel: index i pairs an opening quote with its closing quote, so
		 * '[' closes with ']'.
		 */
		private static final char[] openQuotes = new char[] { '"', '\'', '[', '`' };
		private static final char[] closingQuotes = new char[] { '"', '\'', ']', '`' };
		private static final char delimiter = '.';

		/**
		 * A null input returns null, and an empty string returns an empty array. Leading control
		 * characters of a part are skipped, an empty part between two dots is kept, and a trailing
		 * dot adds no part; for example "a." gives only a.
		 */
		public static NamePart[] parse(String unparsed) {
			if (unparsed == null) return null;
			List<NamePart> parts = new ArrayList<NamePart>();
			int start = 0;
			char closingQuote = 0;

			char[] charArray = unparsed.toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				char c = charArray[i];
				// A quote opens only as the first character of a part, so a quote in the middle of
				// a part is plain text.
				if (start == i) {
					if (c < 32) {
						// non printable character
						start++;
						continue;
					}
					closingQuote = getClosingQuote(c);
					// The opening quote itself is skipped, so it cannot also be taken as its own
					// closing quote.
					if (closingQuote > 0) continue;//we are looking for closing quote
				}

				if (closingQuote > 0 && c == closingQuote) {
					closingQuote = 0;
				}

				if (c == delimiter && closingQuote == 0) {
					parts.add(getNamePart(unparsed, start, i));
					start = i + 1;
				}
			}
			if (start < unparsed.length()) {
				parts.add(getNamePart(unparsed, start, unparsed.length()));
			}

			return parts.toArray(new NamePart[parts.size()]);
		}

		/**
		 * Trims the part and strips the quotes only when the first and last characters are a
		 * matching pair. A lone quote character is therefore returned as an unquoted name.
		 */
		private static NamePart getNamePart(String parText, int fromIdx, int toIdx) {
			String part = parText.substring(fromIdx, toIdx).trim();
			if (part.length() > 0) {
				char closingQuote = getClosingQuote(part.charAt(0));
				if (closingQuote > 0 && part.charAt(part.length() - 1) == closingQuote) {
					if (part.length() > 1) {
						return new NamePart(part.substring(1, part.length() - 1), true);
					}
				}
			}
			return new NamePart(part, false);
		}

		/**
		 * Returns 0 for a character that opens no quote, which callers treat as "not quoted".
		 */
		private static char getClosingQuote(char startChar) {
			for (int i = 0; i < openQuotes.length; i++) {
				if (startChar == openQuotes[i]) return closingQuotes[i];
			}
			return 0;
		}
	}
}
