/*
 * Checks that SQL held in a classifier map's operation is parsed into lineage: which classifiers
 * become sources and destinations, and which feature maps link each destination column to the
 * columns it is computed from. JUnit makes a new instance for each test, so every test starts from
 * a fresh model that holds one transformation and one classifier map. setUp joins these and sends
 * the processor's log into a list, so reported syntax errors can be checked. The helpers build a
 * parser for the "DB" store connection, create data sets with known columns, and print feature
 * maps as short strings to compare.
 */
package MITI.EtlBridgeLib.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.MIRException;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRTransformationDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EtlSqlParserTest {
	private final MIRDiModel model = new MIRDiModel();
	private final MIRConnectedTransformation transformation = new MIRConnectedTransformation();
	private final MIRClassifierMap map = new MIRClassifierMap();
	private final DesignTreeProcessor processor = new DesignTreeProcessor();
	private List<String> log;

	@BeforeEach
	void setUp() {
		model.setName("M1");
		model.addTransformation(transformation);
		transformation.addClassifierMap(map);
		// The log must be captured before any parse so that warnings from the parser land in this
		// list.
		log = record(processor);
	}

	/** Gives the processor a log of its own and returns the messages written to it. */
	static List<String> record(DesignTreeProcessor processor) {
		List<String> messages = new ArrayList<>();
		// An anonymous logger is not registered by name, so every processor gets its own; without
		// setUseParentHandlers(false) messages would also reach the root handlers.
		processor.imvLog = Logger.getAnonymousLogger();
		processor.imvLog.setUseParentHandlers(false);
		processor.imvLog.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// Only the message text is kept; the analyzer's setParsingError writes it as
				// "SYNTAX_ERROR: <message>, in '<text>'".
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return messages;
	}

	private EtlSqlParser parser(int databaseType) {
		EtlSqlParser parser = new EtlSqlParser(processor, new DesignTreeProcessor.ModelProcessor(), databaseType, 0, "ORACLE");
		// The tests find the resolved schemas and procedures under the store connection named
		// "DB", so this binding decides where resolved names land.
		parser.setTransformation(transformation, "DB", false, null);
		return parser;
	}

	private boolean parse(int databaseType, String sql) throws MIRException {
		// The operation is set on the shared map, and parse reads it back from there.
		map.setOperation(sql);
		return parser(databaseType).parse(map);
	}

	private MIRConnectionDataSet dataSet(EtlSqlParser parser, String name, String... columns) throws MIRException {
		StringBuilder canonicalName = new StringBuilder();
		MIRConnectionPackage schema = parser.getDataSetSchema(model, name, canonicalName, new AtomicBoolean(), (byte) 0);
		MIRConnectionDataSet dataSet = parser.getDataSet(schema, canonicalName.toString(), false);
		// Columns added here give the data set features, so a "*" over it expands into one map per
		// column instead of a single "*" map.
		for (String column : columns) {
			MIRConnectionDataAttribute attribute = new MIRConnectionDataAttribute();
			attribute.setName(column);
			dataSet.addFeature(attribute);
		}
		return dataSet;
	}

	/** Each feature map as "destination <- sources", with features written classifier.feature. */
	private static List<String> featureMaps(MIRClassifierMap classifierMap) {
		List<String> result = new ArrayList<>();
		for (Object featureMap : classifierMap.getFeatureMaps()) {
			// For example, destination T.Y with sources S.A and S.B prints as "T.Y <- S.A S.B",
			// with the sources in the order getSourceFeatures returns them.
			StringBuilder text = new StringBuilder(name(((MIRFeatureMap) featureMap).getDestinationFeature())).append(" <-");
			for (Object source : ((MIRFeatureMap) featureMap).getSourceFeatures()) {
				text.append(' ').append(name((MIRFeature) source));
			}
			result.add(text.toString());
		}
		return result;
	}

	private static String name(MIRFeature feature) {
		return feature.getClassifier().getName() + "." + feature.getName();
	}

	@Test
	void insertSelectMapsEachDestinationColumnFromItsSourceColumns() throws MIRException {
		// "s.A" finds S through its alias s, while the unqualified A and B in "A + B" are looked
		// up in every table in scope, so Y gets both columns.
		assertTrue(parse(0, "INSERT INTO sch.T (X, Y) SELECT s.A, A + B FROM sch.S s"));

		MIRConnectionPackage schema = model.getStoreConnection("DB").getConnectionPackage("SCH");
		assertSame(schema.getClassifier("T"), map.getDestinationClassifier());
		assertTrue(map.containsSourceClassifier(schema.getClassifier("S")));
		assertEquals(List.of("T.X <- S.A", "T.Y <- S.A S.B"), featureMaps(map));
	}

	@Test
	void dottedQuotedSourceNameGivesItsSchemaAndDataSet() throws MIRException {
		// The dot inside the brackets does not split the name, so two parts result and the
		// brackets are stripped from the second.
		EtlSqlParser.NameParser.NamePart[] parts = EtlSqlParser.NameParser.parse("\"Sales\".[Order.Lines]");
		assertEquals(2, parts.length);
		assertEquals("Order.Lines", parts[1].name);
		assertTrue(parts[1].quoted);

		EtlSqlParser parser = parser(0);
		StringBuilder name = new StringBuilder();
		AtomicBoolean quoted = new AtomicBoolean();
		// The quoted schema keeps its case ("Sales"); the name builder receives the data set part
		// and the flag records that it was quoted.
		MIRConnectionPackage schema = parser.getDataSetSchema(model, "\"Sales\".[Order.Lines]", name, quoted, (byte) 0);
		assertEquals("Order.Lines", name.toString());
		assertTrue(quoted.get());
		assertEquals("Sales", schema.getName());
		assertEquals("DB", schema.getStoreConnection().getName());
		MIRConnectionDataSet dataSet = parser.getDataSet(schema, name.toString(), false);
		assertSame(schema, dataSet.getConnectionDataPackage());
		// A second lookup by the same name must return the existing data set instead of adding a
		// duplicate.
		assertSame(dataSet, parser.getDataSet(schema, "Order.Lines", false));
	}

	@Test
	void whereAndOnMapToOneSqlCondition() throws MIRException {
		// ON and WHERE conditions are collected as separate items, then mapped together to the
		// destination's condition feature with their texts joined by " AND ".
		assertTrue(parse(0, "INSERT INTO T SELECT S.A FROM S JOIN U ON S.K = U.K WHERE U.Z > 1"));

		assertEquals(List.of("T.A <- S.A", "T.SQL CONDITION <- S.K U.K U.Z"), featureMaps(map));
		// The condition map comes last because run maps the select items before the conditions.
		assertEquals("S.K = U.K AND U.Z > 1", ((MIRFeatureMap) map.getFeatureMaps().last()).getOperation());
	}

	@Test
	void starOfUnknownTableMapsStarAndOfKnownTableEachColumn() throws MIRException {
		// S has no features, so the star cannot expand and a single "*" to "*" map is made.
		assertTrue(parse(0, "INSERT INTO T SELECT * FROM S"));
		assertEquals(List.of("T.* <- S.*"), featureMaps(map));

		MIRClassifierMap other = new MIRClassifierMap();
		transformation.addClassifierMap(other);
		other.setOperation("INSERT INTO T2 SELECT u.* FROM U u");
		EtlSqlParser parser = parser(0);
		// U is defined with A and B before parsing, so "u.*" expands to positions 1 and 2, and T2
		// gets columns with those names.
		dataSet(parser, "U", "A", "B");
		assertTrue(parser.parse(other));
		assertEquals(List.of("T2.A <- U.A", "T2.B <- U.B"), featureMaps(other));
	}

	@Test
	void parametersResolveToTransformationDataSetAndVariablesToModel() throws MIRException {
		MIRTransformationDataSet parameters = new MIRTransformationDataSet();
		parameters.setName("PARAMS");
		for (String name : List.of("P0", "P1", "P")) {
			MIRConnectionDataAttribute parameter = new MIRConnectionDataAttribute();
			parameter.setName(name);
			// Positions run from 0: P0 is 0, P1 is 1 and P is 2. The assertions expect "?" to find
			// P0, ":2" to find P1 and ":P" to match by name.
			parameter.setPosition((short) parameters.getFeatureCount());
			parameters.addFeature(parameter);
		}
		transformation.addInputTransformationDataSet(parameters);
		// The parameters data set must also be a source classifier of the map for the placeholders
		// to resolve to it.
		map.addSourceClassifier(parameters);

		assertTrue(parse(0, "INSERT INTO T (W, X, Y, Z) VALUES (?, :2, :P, $$V)"));

		assertEquals(List.of("T.W <- PARAMS.P0", "T.X <- PARAMS.P1", "T.Y <- PARAMS.P", "T.Z <- Variables.V"), featureMaps(map));
		// "$$V" must resolve to a feature V of the model's variable data set, used as a source by
		// exactly one feature map.
		assertEquals(1, model.getVariableConnectionDataSet().getFeature("V").getSourceOfFeatureMaps().size());
	}

	@Test
	void statementsOnFirstDestinationMergeAndOthersStaySeparate() throws MIRException {
		EtlSqlParser parser = parser(0);
		// T1 is already the destination of map, so the first statement's lineage goes into map;
		// the second statement names a different table and gets a classifier map of its own.
		map.addDestinationClassifier(dataSet(parser, "T1"));
		map.setOperation("INSERT INTO T1 SELECT A FROM S; INSERT INTO T2 SELECT B FROM S");

		assertTrue(parser.parse(map));

		assertEquals(List.of("T1.A <- S.A"), featureMaps(map));
		// Two maps: the original one plus the one created for "INSERT INTO T2 ...".
		assertEquals(2, transformation.getClassifierMapCount());
		MIRClassifierMap other = (MIRClassifierMap) transformation.getClassifierMaps().last();
		assertEquals("INSERT INTO T2 SELECT B FROM S", other.getOperation());
		assertEquals(List.of("T2.B <- S.B"), featureMaps(other));
	}

	@Test
	void callInSelectItemIsStoredProcedureReturnValue() throws MIRException {
		// getRate is not a built-in, so the parser may replace what its arguments stand for; T.X
		// is expected to get only ReturnValue, not S.A.
		assertTrue(parse(2, "INSERT INTO T (X) SELECT getRate(A) FROM S"));

		MIRClassifier procedure = model.getStoreConnection("DB").getConnectionPackage("").getClassifier("getRate");
		assertEquals("Stored Procedure", procedure.getNativeType());
		assertTrue(map.containsSourceClassifier(procedure));
		assertEquals(List.of("T.X <- getRate.ReturnValue"), featureMaps(map));
	}

	@Test
	void insertExecMapsListedColumnsFromProcedureInCallContext() throws MIRException {
		// The listed columns a and b become destination features before the procedure is resolved,
		// which then maps them from p's features of the same names.
		assertTrue(parse(2, "INSERT INTO t (a, b) EXEC dbo.p 1"));

		assertEquals(List.of("t.a <- p.a", "t.b <- p.b"), featureMaps(map));
	}

	@Test
	void starOverTableFunctionKeepsOneMapPerDestinationColumn() throws MIRException {
		EtlSqlParser parser = parser(2);
		map.addDestinationClassifier(dataSet(parser, "OUT", "X", "Y"));
		map.setOperation("SELECT * FROM getRows(1)");

		assertTrue(parser.parse(map));

		// Each destination column gets a single feature map, because addFeatureMap reuses a
		// destination feature's existing map.
		assertEquals(List.of("OUT.X <- getRows.X", "OUT.Y <- getRows.Y"), featureMaps(map));
	}

	@Test
	void tableFunctionWithoutDestinationIsOnlyASource() throws MIRException {
		// With no destination classifier, run adds no feature maps, but the function still becomes
		// a source.
		assertTrue(parse(2, "SELECT * FROM getRows(1)"));

		assertTrue(map.containsSourceClassifier(model.getStoreConnection("DB").getConnectionPackage("").getClassifier("getRows")));
		assertEquals(0, map.getFeatureMapCount());
	}

	@Test
	void caseInBetweenAndOrderByResolveTheirNames() throws MIRException {
		// The CASE node holds its operand and every branch, so all three columns feed T.A. The
		// ORDER BY names map to nothing, and the constants of NOT IN and BETWEEN add no sources.
		assertTrue(parse(2, "INSERT INTO T (A) SELECT CASE S.K WHEN 1 THEN S.A ELSE S.B END FROM S WHERE S.C NOT IN (1, 2) AND S.D BETWEEN 1 AND 2 ORDER BY S.A DESC, S.B"));

		assertEquals(List.of("T.A <- S.K S.A S.B", "T.SQL CONDITION <- S.C S.D"), featureMaps(map));
	}

	@Test
	void unloadAddsMapOfInnerQueryToFlatFile() throws MIRException {
		EtlSqlParser parser = parser(21);
		// Database type 21 makes the tokenizer read \' inside a string as an escaped quote; the
		// IAM_ROLE option after TO is skipped.
		map.setOperation("UNLOAD ('select a from t where b = \\'x\\'') TO 's3://bucket/out/data.csv' IAM_ROLE 'role'");

		assertTrue(parser.parse(map));

		// The inner query goes into an additional classifier map, not into map itself.
		assertEquals(1, parser.getAdditionClassifierMaps().size());
		MIRClassifierMap unload = parser.getAdditionClassifierMaps().getFirst();
		assertSame(transformation, unload.getTransformation());
		assertEquals("select a from t where b = 'x'", unload.getOperation());
		assertEquals("data.csv", unload.getDestinationClassifier().getName());
	}

	@Test
	void intoOutfileGivesFlatFileDestination() throws MIRException {
		// The path is split at its last '/': "/tmp/x" names a file store connection and "out.csv"
		// the file that becomes the destination.
		assertTrue(parse(0, "SELECT A INTO OUTFILE '/tmp/x/out.csv' FROM S"));

		MIRClassifier file = map.getDestinationClassifier();
		assertEquals("out.csv", file.getName());
		assertEquals("FILE", model.getStoreConnection("/tmp/x").getSystemType());
		assertEquals(List.of("out.csv.A <- S.A"), featureMaps(map));
	}

	@Test
	void syntaxErrorFailsParseAndIsReported() throws MIRException {
		// The select item reaches FROM, which is reserved and so not a name, and the error
		// "Unexpected 'FROM' at 21" is raised. No callbacks run, so no feature maps are added.
		assertFalse(parse(0, "INSERT INTO T SELECT FROM S"));

		assertEquals(0, map.getFeatureMapCount());
		// The second argument prints the whole log if the assertion fails.
		assertTrue(log.stream().anyMatch(message -> message.contains("Unexpected 'FROM'")), log.toString());
	}
}
