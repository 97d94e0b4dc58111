/*
 * Resolves the element names in a mapping expression to model elements for the current feature
 * map, extending the base expression analyzer. parse clears three lookup lists. getSrcElements
 * fills them lazily through prepareFeatureLists on the first column name that task variables or
 * given source classifiers cannot answer, and findFeature then searches them in order. Names that
 * still fail become query columns on tables found or made by retQueryTable, or are checked against
 * parameter finders and parameter definitions. Warnings and errors go through the shared
 * DesignTreeProcessor.
 */
package MITI.EtlBridgeLib.parsing;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.EtlBridgeLib.parameterProcessor.MIRParameterFinder;
import MITI.MIRException;
import MITI.expression.analyzer.LookupOptions;
import MITI.expression.analyzer.MIRExpressionAnalyzer;
import MITI.expression.analyzer.MIRExpressionAnalyzerHelper;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRElementNamePart;
import MITI.sdk.MIRElementNode;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIROperationNode;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.MIRQueryColumn;
import MITI.sdk.MIRQueryFilter;
import MITI.sdk.MIRQueryJoin;
import MITI.sdk.MIRQueryTable;
import MITI.sdk.MIRSqlQuery;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRTransformation;
import MITI.sdk.MIRTransformationDataSet;
import MITI.sdk.util.ObjectCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * The base analyzer supplies the current feature map fm and classifier map cm used throughout. The
 * processor supplies the log, ignore rules, task variables and report methods.
 */
public class MappingExpressionParser extends MIRExpressionAnalyzer {
	private DesignTreeProcessor processor;
	/**
	 * Features the feature map reads directly: its source features, then any control features not
	 * already listed.
	 */
	private ArrayList<MIRFeature> directFeatures = new ArrayList<MIRFeature>();
	/**
	 * Features of the map's source and control classifiers, plus those of a query filter's source
	 * table. It also gains the query columns created in getSrcElements.
	 */
	private ArrayList<MIRFeature> directClassifierFeatures = new ArrayList<MIRFeature>();
	/**
	 * Features of the classifiers reachable from the enclosing join tree or scope; searched last.
	 */
	private ArrayList<MIRFeature> availableFeatures = new ArrayList<MIRFeature>();
	
	/**
	 * Clearing the lists before delegating makes getSrcElements rebuild them for this feature map,
	 * since it only calls prepareFeatureLists while all three are empty.
	 */
	public boolean parse(MIRFeatureMap fm) throws MIRException {
		directFeatures = new ArrayList<MIRFeature>();
		directClassifierFeatures = new ArrayList<MIRFeature>();
		availableFeatures = new ArrayList<MIRFeature>();
		
		return super.parse(fm);
	}
	
	/**
	 * Walks a join tree depth first, left side before right. At each side it adds the query table
	 * or recurses into the nested join. Example: a join with left table A and a right join of B
	 * and C yields A, B, C.
	 */
	public void collectClassifiers(MIRQueryJoin qj, ArrayList<MIRClassifier> clist) {
		if (qj.getLeftQueryTable() != null)
			clist.add(qj.getLeftQueryTable());
		else if (qj.getLeftQueryJoin() != null)
			collectClassifiers(qj.getLeftQueryJoin(), clist);
		
		if (qj.getRightQueryTable() != null)
			clist.add(qj.getRightQueryTable());
		else if (qj.getRightQueryJoin() != null)
			collectClassifiers(qj.getRightQueryJoin(), clist);
	}
	
	/**
	 * Fills the three lookup lists for the current feature map fm. fm needs a classifier map and
	 * an ancestor passing the 218 or 318 check, since the parent walk below stops only there.
	 */
	private void prepareFeatureLists() {
		for (MIRFeature mirFeature : (SortedSet<MIRFeature>)(SortedSet)fm.getSourceFeatures())
			directFeatures.add(mirFeature);
		
		for (MIRFeature mirFeature : (SortedSet<MIRFeature>)(SortedSet)fm.getControlFeatures())
			if (!directFeatures.contains(mirFeature))
				directFeatures.add(mirFeature);
		
		// Source classifier features are added without a duplicate check; the later additions are
		// checked.
		for (MIRClassifier mirClassifier : (SortedSet<MIRClassifier>)(SortedSet)fm.getClassifierMap().getSourceClassifiers()) {
			for (MIRFeature mirFeature : (SortedSet<MIRFeature>)(SortedSet)mirClassifier.getFeatures())
				directClassifierFeatures.add(mirFeature);
		}

		MIRFeature dstFeature = fm.getDestinationFeature();
		// A destination feature passing the 333 check is cast to a query filter, so the columns of
		// the table it filters count as direct.
		if (dstFeature != null && dstFeature.isInstanceOf((short)333)) {
			MIRQueryTable sourceQueryTable = ((MIRQueryFilter)dstFeature).getSourceQueryTable();
			if (sourceQueryTable != null) {
				for (MIRFeature mirFeature : (SortedSet<MIRFeature>)(SortedSet)sourceQueryTable.getFeatures()) {
					if (!directClassifierFeatures.contains(mirFeature))
						directClassifierFeatures.add(mirFeature);
				}
			}
		}
		
		for (MIRClassifier mirClassifier : (SortedSet<MIRClassifier>)(SortedSet)fm.getClassifierMap().getControlClassifiers()) {
			for (MIRFeature mirFeature : (SortedSet<MIRFeature>)(SortedSet)mirClassifier.getFeatures()) {	
				if (!directClassifierFeatures.contains(mirFeature))
					directClassifierFeatures.add(mirFeature);
			}
		}
		
		// A classifier map without source classifiers has no source table.
		MIRClassifier sourceTable = fm.getClassifierMap().getSourceClassifiers().isEmpty() ? null : (MIRClassifier)fm.getClassifierMap().getSourceClassifiers().first();
		MIRQueryJoin qj = null;
		// If the first source classifier is a query table, climb its parent joins, preferring the
		// left link, until none remains. qj ends as the outermost join, so collectClassifiers sees
		// every table of the tree.
		if (sourceTable != null && sourceTable.isInstanceOf((short)243)) {
			// walk up to the outermost join
			MIRQueryJoin nextJoin = ((MIRQueryTable)sourceTable).getLeftOfQueryJoin();
			if (nextJoin == null)
				nextJoin = ((MIRQueryTable)sourceTable).getRightOfQueryJoin();
			while (nextJoin != null) {
				qj = nextJoin;
				if (nextJoin.getLeftOfQueryJoin() != null)
					nextJoin = nextJoin.getLeftOfQueryJoin();
				else
					nextJoin = nextJoin.getRightOfQueryJoin();
			}
		}
		
		// Climb to the nearest ancestor passing the 218 or 318 check; that scope bounds the
		// classifier search below.
		MIRObject parent = fm.getParent();
		while (!parent.isInstanceOf((short)218)
				&& !parent.isInstanceOf((short)318)) {
			parent = parent.getParent();
		}

		ArrayList<MIRClassifier> sourceClassifierList = new ArrayList<MIRClassifier>();
		if (qj != null)
			collectClassifiers(qj, sourceClassifierList);
		else {
			// Without a join tree, every object under the scope that passes the 243 check becomes
			// a candidate classifier.
			ObjectCollector oc = new ObjectCollector(new short[] { 243 });
			oc.collect(parent);
			for (MIRClassifier currentClassifier : (Set<MIRClassifier>)(Set)oc.getObjects()) {
				for (MIRClassifierMap currentClassifierMap : (SortedSet<MIRClassifierMap>)(SortedSet)currentClassifier.getSourceOfClassifierMaps()) {
					MIRClassifier destClassifier = currentClassifierMap.getDestinationClassifier();
					// For a classifier map into a classifier passing the 335 check, the source
					// classifier is replaced by that destination only when its feature maps lead
					// into such a classifier.
					if (destClassifier != null && destClassifier.isInstanceOf((short)335)) {
						boolean found = false;
						
						// For each feature, the first feature map with a non-null destination that
						// fails the 84 check sets found, and break leaves only the inner loop, so
						// the last such feature decides. Example: F1 mapped into a 335 classifier
						// and F2 mapped elsewhere leave found false.
						for (MIRFeature fromFeature : (SortedSet<MIRFeature>)(SortedSet)currentClassifier.getFeatures()) {
							for (MIRFeatureMap currentFeatureMap : (SortedSet<MIRFeatureMap>)(SortedSet)fromFeature.getSourceOfFeatureMaps()) {
								MIRFeature destFeature = currentFeatureMap.getDestinationFeature();
								if (destFeature == null || destFeature.isInstanceOf((short)84))
									continue;
								
								if (destFeature.getClassifier().isInstanceOf((short)335)) {
									found = true;
									break;
								} else {
									found = false;
									break;
								}
							}
						}
						
						// The outer break stops at the first classifier map that qualifies.
						if (found) {
							currentClassifier = destClassifier;
							break;
						}
					}
				}
				sourceClassifierList.add(currentClassifier);
			}
		}
			
		// Inside an SQL query, its variable data set is also searchable.
		if (parent.isInstanceOf((short)318)) {
			MIRTransformationDataSet variable = ((MIRSqlQuery)parent).getVariableTransformationDataSet();
			if (variable != null)
				sourceClassifierList.add(variable);			
		}
		
		for (int idx = 0; idx < sourceClassifierList.size(); idx++) {
			MIRClassifier classifier = sourceClassifierList.get(idx);
			
			for (MIRFeature feature : (SortedSet<MIRFeature>)(SortedSet)classifier.getFeatures())
				availableFeatures.add(feature);
		}
	}
	
	/**
	 * Checks every feature in the list and adds each match to dstElements, returning the last
	 * match. More than one match prints a single ambiguity warning with the node name. Empty name
	 * parts act as wildcards, with one exception: a bare feature name matches only a feature whose
	 * classifier is a transformation data set that is an embedded transformation's variable set or
	 * the only input of its parent transformation, unless customMatchCondition accepts it.
	 */
	private MIRFeature findFeature(MIRElementNode node, String featureName, String classifierName, String schemaName, String databaseName, ArrayList<MIRFeature> featureList, Collection<MIRElement> dstElements) {
		MIRFeature retFeature = null;
		boolean ambigousWarned = false;
		
		for (MIRFeature currentFeature : featureList) {
			MIRClassifier currentClassifier = (currentFeature != null) ? currentFeature.getClassifier() : null;
			MIRConnectionPackage connectionPackage = (currentClassifier != null) ? (MIRConnectionPackage)currentClassifier.getNamespace() : null;
			MIRStoreConnection storeConnection = (connectionPackage != null) ? connectionPackage.getStoreConnection() : null;
			String currentFeatureName = (currentFeature != null) ? currentFeature.getName() : "";
			String currentClassifierName = (currentClassifier != null) ? currentClassifier.getName() : "";
			String connectionPackageName = (connectionPackage != null) ? connectionPackage.getName() : "";
			String storeConnectionName = (storeConnection != null) ? storeConnection.getName() : "";
			boolean matchFound = false;
			
			// Compare only on name
			if (databaseName.isEmpty() && schemaName.isEmpty() && classifierName.isEmpty() && featureName.equals(currentFeatureName)) {
				if (currentClassifier != null && currentClassifier.isInstanceOf((short)256)) {
					MIRTransformationDataSet dsTrDt = (MIRTransformationDataSet)currentClassifier;
					MIRObject dsParentObj = dsTrDt.getParent();
					if (dsTrDt.getVariableOfEmbeddedTransformation() != null)
						matchFound = true;
					else if (dsParentObj.isInstanceOf((short)79)) {
						if (((MIRTransformation)dsParentObj).getInputTransformationDataSetCount() == 1) {
							if (((MIRTransformation)dsParentObj).containsInputTransformationDataSet(dsTrDt))
								matchFound = true;
						}
					}
				}				
			} else if ((databaseName.isEmpty() || databaseName.equals(storeConnectionName))
					&& (schemaName.isEmpty() || schemaName.equals(connectionPackageName))
					&& (classifierName.isEmpty() || classifierName.equals(currentClassifierName))
					&& (featureName.isEmpty() || featureName.equals(currentFeatureName)))
				matchFound = true;
			
			// Subclasses widen matching here; the default accepts nothing.
			if (!matchFound) {
				matchFound = customMatchCondition(currentFeature, featureName, classifierName, schemaName, databaseName);
			}
			
			if (matchFound) {
				if (retFeature != null && !ambigousWarned) {
					processor.printAmbigousAttributeName(node.getName(), fm);
					ambigousWarned = true;
				}
				
				retFeature = currentFeature;
				dstElements.add(currentFeature);
			}
		}
		
		return retFeature;
	}
	
	/**
	 * Hook for subclasses to accept a feature that the name rules reject; it receives the parsed
	 * name parts.
	 */
	protected boolean customMatchCondition(MIRFeature currentFeature, String findFeatureName, String findClassifierName, String findNamespace, String findConnectionName) {
		return false;
	}
	
	/**
	 * Hook called on each query table that retQueryTable creates, before it joins the SQL query.
	 */
	protected void onNewQueryTable(MIRQueryTable newTable) {
		
	}
	
	/**
	 * Returns the nearest ancestor that passes the 318 check, starting at fm itself, or at cm when
	 * fm is null. Returns null when none passes.
	 */
	private MIRSqlQuery findSqlQuery(MIRFeatureMap fm, MIRClassifierMap cm) {
		MIRSqlQuery sqlQuery = null;
		MIRObject parentObj = (fm != null) ? fm : cm;
		
		while (parentObj != null) {
			if (parentObj.isInstanceOf((short)318)) {
				sqlQuery =  (MIRSqlQuery)parentObj;
				break;
			}
			
			parentObj = parentObj.getParent();
		}

		return sqlQuery;
	}
	
	/**
	 * Package-visible lookup of an input data set by name in the enclosing SQL query; null outside
	 * one.
	 */
	MIRTransformationDataSet findInputDataSet(String inputDataSetName) {
		MIRTransformationDataSet retTDS = null;
		
		MIRSqlQuery sqlParent = findSqlQuery(fm, cm);
		if (sqlParent != null)
			retTDS = sqlParent.getInputTransformationDataSet(inputDataSetName);
		
		return retTDS;
	}
	
	/**
	 * Finds or creates the data set a qualified name refers to in the enclosing SQL query; null
	 * only when there is none. Order: input data set, then call query table. For a non-empty
	 * namespace, next comes the REUSABLEMAPPING sub query's output set, or the output set of its
	 * PROJECTOR sub query. Last comes the first output of a TABLEFUNCTION sub query with the
	 * table's name.
	 */
	protected MIRTransformationDataSet retQueryTable(String namespaceName, String queryTableName) {
		MIRTransformationDataSet qt = null;
		MIRSqlQuery sqlParent = findSqlQuery(fm, cm);
		
		if (sqlParent != null) {
			qt = sqlParent.getInputTransformationDataSet(queryTableName);
			if (qt == null) {
				qt = sqlParent.getCallQueryTable(queryTableName);
			}
			if (qt == null && !namespaceName.isEmpty()) {
				MIRSqlQuery sq = sqlParent.getSubSqlQuery(namespaceName);
				if (sq != null) {
					if (sq.getNativeType().equals("REUSABLEMAPPING")) {
						qt = sq.getOutputTransformationDataSet(queryTableName);
						if (qt == null) {
							MIRSqlQuery subQ = sq.getSubSqlQuery(queryTableName);
							if (subQ != null && subQ.getNativeType().equals("PROJECTOR")) {
								qt = subQ.getOutputTransformationDataSet(queryTableName);
							}
						}
					}
				}
			}
			if (qt == null) { //re-check subsql query judging from query table name
				MIRSqlQuery subQ = sqlParent.getSubSqlQuery(queryTableName);
				if (subQ != null && subQ.getNativeType().equals("TABLEFUNCTION")) {
					if (!subQ.getOutputTransformationDataSets().isEmpty()) {
						qt = (MIRTransformationDataSet)subQ.getOutputTransformationDataSets().first();
					}
				}
			}
			// As a last resort a new query table is created. It is registered as an input of the
			// query and as a source of cm, or of fm's parent classifier map, so later lookups of
			// the same name find it instead of creating another.
			if (qt == null) {
				qt = new MIRQueryTable();
				qt.setName(queryTableName);
				onNewQueryTable((MIRQueryTable)qt);
				sqlParent.addInputTransformationDataSet(qt);
				MIRClassifierMap classifierMap = cm;
				if (classifierMap == null && fm != null)
					classifierMap = (MIRClassifierMap)fm.getParent();
				if (classifierMap != null) {
					classifierMap.addSourceClassifier(qt);
				}
			}
		}
		
		return qt; 
	}

	/**
	 * Splits a node's dotted name into database, schema, classifier and feature parts, each
	 * canonicalized for the analyzer's database type. Parts left unfilled stay empty strings,
	 * which findFeature treats as wildcards.
	 */
	public class ElementNameParts {
		protected String featureName = "";
		protected String classifierName = "";
		protected String schemaName = "";
		protected String dbName = "";
		protected MIRElementNode node;
		
		public ElementNameParts(MIRElementNode node) {
			this.node = node;
		}
		
		private String getCanonicalName(MIRElementNamePart part) {
			return MIRExpressionAnalyzerHelper.getCanonicalName(part.getName(), part.getQuoted(), getDatabaseType());
		}
		
		/**
		 * With more than three parts, the first three are database, schema and classifier and the
		 * rest form a dotted feature name; for example, D.S.T.a.b gives feature a.b. Otherwise
		 * parts are assigned from the right, so T.C gives classifier T and feature C. At least one
		 * part is required.
		 */
		public void parse() {
			List partList = node.getElementNamePartByPosition();
			
			if (partList.size() > 3) {
				dbName = getCanonicalName((MIRElementNamePart)partList.get(0));
				schemaName = getCanonicalName((MIRElementNamePart)partList.get(1));
				classifierName = getCanonicalName((MIRElementNamePart)partList.get(2));
				StringBuilder namePath = new StringBuilder();
				for (int i = 3; i < partList.size(); i++) {
					if (namePath.length() > 0)
						namePath.append(".");
					namePath.append(getCanonicalName((MIRElementNamePart)partList.get(i)));
				}
				featureName = namePath.toString();
			} else {
				int idx = partList.size() - 1;
				featureName = getCanonicalName((MIRElementNamePart)partList.get(idx--));
				classifierName = (idx >= 0) ? getCanonicalName((MIRElementNamePart)partList.get(idx--)) : "";
				schemaName = (idx >= 0) ? getCanonicalName((MIRElementNamePart)partList.get(idx--)) : "";
				dbName = (idx >= 0) ? getCanonicalName((MIRElementNamePart)partList.get(idx--)) : "";
			}
		}
		
		public String getFeatureName() {
			return featureName;
		}
		public String getClassifierName() {
			return classifierName;
		}
		public String getSchemaName() {
			return schemaName;
		}
		public String getDbName() {
			return dbName;
		}
		
		/**
		 * Joins the non-empty parts with dots; for example, schema S, classifier T and feature C
		 * with no database give S.T.C.
		 */
		public String getFullFeatureName() {
			return dbName + (dbName.isEmpty() ? "" : ".") + schemaName + (schemaName.isEmpty() ? "" : ".") + classifierName + (classifierName.isEmpty() ? "" : ".") + featureName;
		}
	}
	
	/**
	 * Factory hook so subclasses can split names differently.
	 */
	protected ElementNameParts getElementNameParts(MIRElementNode node) {
		return new ElementNameParts(node);
	}

	/**
	 * Resolves one name node of the expression, adding what it refers to to dstElements; nodes the
	 * processor ignores add nothing.
	 */
	public void getSrcElements(MIRElementNode node, Collection<MIRClassifier> srcClassifiers, Collection<MIRElement> dstElements) {
		if (processor.ignoreElementNode(node)) {
			return;
		}
		
		List partList = node.getElementNamePartByPosition();
		
		ElementNameParts elemName = getElementNameParts(node);
		elemName.parse();
		String featureName = elemName.getFeatureName();
		String classifierName = elemName.getClassifierName();
		String namespaceName = elemName.getSchemaName();
		String databaseName = elemName.getDbName();
		String fullFeatureName = elemName.getFullFeatureName();
		
		// A leading part may name an input data set that holds a dotted feature made of the
		// remaining parts. If so, the name is reread as that data set plus one feature. Example:
		// X.S.T.C, with input set X holding feature S.T.C, becomes classifier X with feature
		// S.T.C.
		if (!databaseName.isEmpty()) {
			MIRTransformationDataSet tds = findInputDataSet(databaseName);
			String alternateFeatureName = namespaceName + "." + classifierName + "." + featureName;
			
			if (tds != null) {
				if (tds.getFeature(alternateFeatureName) != null) {
					featureName = alternateFeatureName;
					classifierName = databaseName;
					namespaceName = "";
					databaseName = "";
				}
			}
		} else if (!namespaceName.isEmpty()) {
			MIRTransformationDataSet tds = findInputDataSet(namespaceName);
			String alternateFeatureName = classifierName + "." + featureName;
			
			if (tds != null) {
				if (tds.getFeature(alternateFeatureName) != null) {
					featureName = alternateFeatureName;
					classifierName = namespaceName;
					namespaceName = "";
				}
			}			
		}
		
		// For element type 75 the node names a query table, and its last part is used without
		// canonicalizing.
		if (node.getDestinationElementType() == 75) {
			String qtName = ((MIRElementNamePart)partList.get(partList.size()-1)).getName();
			MIRTransformationDataSet dstClassifier = retQueryTable("", qtName);
			if (dstClassifier != null)
				((Collection)dstElements).add(dstClassifier);
		} else if (node.getDestinationElementType() == 77) {
			MIRFeature dstFeature = null;
			
			MIRModel model = node.getRootModel();
			// A task variable resolves against the model's variable data set. Missing variables
			// are fetched from the processor and added to that set.
			String varName = processor.getTransformationTaskVariableName(model, node.getName());
			// When the name is a task variable, the method returns here even if the model is not
			// type 258 or has no variables data set, adding nothing.
			if (!varName.isEmpty()) {
				if (model.isInstanceOf((short)258)) {
					MIRClassifier sDS = ((MIRDiModel)model).getVariableConnectionDataSet();
					if (sDS == null)
						sDS = processor.getVariableDataSet(model);
					
					if (sDS != null) {
						dstFeature = sDS.getFeature(varName);
						if (dstFeature == null) {
							dstFeature = processor.getTransformationTaskVariable(varName);
							sDS.addFeature(dstFeature);
						}
						
						assert(dstFeature != null);
						dstElements.add(dstFeature);
					}
				}
				return;
			} else if (srcClassifiers.size() > 0) {
				for (MIRClassifier tds : srcClassifiers) {
					synchronized (tds) {
						dstFeature = tds.getFeature(featureName);
						if (dstFeature == null) {
							dstFeature = new MIRQueryColumn();
							dstFeature.setName(featureName);
							if (srcClassifiers.size() > 1)
								dstFeature.setLineageOption(1);
							tds.addFeature(dstFeature);
						}
						dstElements.add(dstFeature);
					}
				}				
				return;
			}
			
			// The lists are built once per parse call, on the first unresolved column.
			if (directFeatures.size() == 0 && directClassifierFeatures.size() == 0 && availableFeatures.size() == 0)
				prepareFeatureLists();

			// The first list with a match wins, so direct features shadow classifier features,
			// which in turn shadow available ones.
			if (findFeature(node, featureName, classifierName, namespaceName, databaseName, directFeatures, dstElements) != null)
				dstFeature = null;
			else if (findFeature(node, featureName, classifierName, namespaceName, databaseName, directClassifierFeatures, dstElements) != null)
				dstFeature = null;
			else if (findFeature(node, featureName, classifierName, namespaceName, databaseName, availableFeatures, dstElements) != null)
				dstFeature = null;
			else if (!classifierName.isEmpty()) {
				MIRTransformationDataSet tds = retQueryTable(namespaceName, classifierName);
				if (tds != null) {
					synchronized (tds) { // check again (we are in MT)
						dstFeature = (MIRQueryColumn)tds.getFeature(featureName);
						if (dstFeature == null) {
							dstFeature = new MIRQueryColumn();
							dstFeature.setName(featureName);
							tds.addFeature(dstFeature);
							directClassifierFeatures.add(dstFeature);
						}
						dstElements.add(dstFeature);
					}
				}
			} else if (processor.imvParameterFinder != null && processor.imvParameterFinder.size() > 0) {
				boolean retFound = false;
				
				for (MIRParameterFinder currentFinder : processor.imvParameterFinder) {
					String retName = currentFinder.findParameter(featureName, new MIRParameterFinder.Positions(0, 0));
					retFound = retFound || retName.compareToIgnoreCase(featureName) == 0;
				}
				if (!retFound && !processor.isNamespaceName(node)) {
					MIRModel rootModel = fm.getRootModel();
					if (rootModel.isInstanceOf((short)258)) {
						MIRParameterDefinition mirParamDefinition = ((MIRDiModel)rootModel).getParameterDefinition(fullFeatureName);
						if (mirParamDefinition != null) {
							fm.setOperation(mirParamDefinition.getValue());
							retFound = true;
						}
					}
					if (!retFound)
						processor.printMissingAttribute(fullFeatureName, fm);
				}
			}
		}		
	}
	
	/**
	 * The base analyzer logs through the processor's log; maxAmp and maxCmt are passed on
	 * unchanged.
	 */
	public MappingExpressionParser(DesignTreeProcessor processor, int maxAmp, int maxCmt) {
		super(processor.imvLog, maxAmp, maxCmt);
		this.processor = processor;
	}

	/**
	 * Operation nodes yield no source elements. When the processor names a business rule for the
	 * node, fm takes the rule name as its native type and the rule's return attribute as its name.
	 */
	public void getSrcElements(MIROperationNode operNode, Collection<MIRElement> dstElements) {
		if (operNode != null)
			processor.stopParsingOperation(operNode);
		
		String regOperationName = processor.getBusinessRuleName(operNode);
		String regOperationReturnAttrbuteName = processor.getBusinessRuleReturnAttributeName(operNode);
		
		if (!regOperationName.isEmpty()) {
			fm.setNativeType(regOperationName);
			fm.setName(regOperationReturnAttrbuteName);
		}
	}
	
	/**
	 * The processor is told before the base analyzer records the unknown operation.
	 */
	public void setUnknownOperation(MIROperationNode operNode) {
		if (operNode != null)
			processor.startParsingUnknownOperation(operNode);
		
		super.setUnknownOperation(operNode);
	}
	
	/**
	 * No destination feature is resolved here, whatever the classifier or options.
	 */
	public MIRFeature getDstFeature(MIRClassifier dstClassifier, LookupOptions Opt) {
		return null;
	}
	
	public boolean optimizeSimpleExpression() {
		return true;
	}
	
	/**
	 * Errors from models whose root content passes the 278 check go to the processor's
	 * design-expression report, tagged with fm; other errors use the base handling.
	 */
	public void setParsingError(String errorID, String message, String expression) {
		MIRContent rootModelContent = fm.getRootModel().getContent();
		if (rootModelContent != null && rootModelContent.isInstanceOf((short)278)) {
			processor.printFailedToParseDesignExpression(errorID, message, expression, fm);
		} else
			super.setParsingError(errorID, message, expression);
	}
}
