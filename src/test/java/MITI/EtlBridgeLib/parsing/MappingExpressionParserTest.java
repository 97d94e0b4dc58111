/*
 * Checks that a feature map's operation, parsed as one expression, gets as its sources the
 * features its names denote. Names are looked up in the map's source data sets, the model's
 * variables and the model's parameter definitions. Ambiguous and missing names are written to the
 * log, which the test captures with EtlSqlParserTest.record. A second test shows that parsing
 * still succeeds when there is nothing to resolve names against.
 */
package MITI.EtlBridgeLib.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.EtlBridgeLib.parameterProcessor.InternalParameterFinder;
import MITI.EtlBridgeLib.parameterProcessor.MIRSimpleParameterFinder;
import MITI.MIRException;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRParameterDefinition;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MappingExpressionParserTest {
	private final MIRDiModel model = new MIRDiModel();
	private final MIRClassifierMap map = new MIRClassifierMap();
	private final MIRFeatureMap featureMap = new MIRFeatureMap();

	@BeforeEach
	void setUp() {
		MIRConnectedTransformation transformation = new MIRConnectedTransformation();
		model.addTransformation(transformation);
		transformation.addClassifierMap(map);
		// parse reaches the source data sets through the classifier map that owns featureMap.
		map.addFeatureMap(featureMap);
	}

	private static MIRConnectionDataSet dataSet(MIRClassifierMap map, String name, String column) {
		MIRConnectionDataSet dataSet = new MIRConnectionDataSet();
		dataSet.setName(name);
		MIRConnectionDataAttribute attribute = new MIRConnectionDataAttribute();
		attribute.setName(column);
		dataSet.addFeature(attribute);
		// Every data set built here is a source of the map, where the expression's column names
		// are looked up.
		map.addSourceClassifier(dataSet);
		return dataSet;
	}

	@Test
	void namesResolveToSourcesVariablesAndParameterDefinitions() throws MIRException {
		MIRConnectionDataSet u = dataSet(map, "U", "B");
		MIRConnectionDataSet s1 = dataSet(map, "S", "A");
		// A second data set named S with its own A makes "S.A" ambiguous; both features are still
		// expected as sources, with one warning.
		MIRConnectionDataSet s2 = dataSet(map, "S", "A");
		MIRParameterDefinition definition = new MIRParameterDefinition();
		definition.setName("P1");
		definition.setValue("42");
		model.addParameterDefinition(definition);
		// "u.b" matches U.B whatever its case. "p1" names the definition P1, whose value "42" is
		// expected to replace the operation. "$P" is a parameter, and X matches nothing.
		featureMap.setOperation("u.b || S.A || $$V || p1 || $P || X");

		DesignTreeProcessor processor = new DesignTreeProcessor();
		processor.imvParameterFinder.add(new MIRSimpleParameterFinder("$", "", " ,"));
		// With the "$" finder in place, "$P" counts as a parameter and is never reported as a
		// missing attribute.
		processor.imvParameterFinder.add(new InternalParameterFinder());
		List<String> log = EtlSqlParserTest.record(processor);

		assertTrue(new MappingExpressionParser(processor, 0, 0).parse(featureMap));

		assertEquals(Set.of(u.getFeature("B"), s1.getFeature("A"), s2.getFeature("A"), model.getVariableConnectionDataSet().getFeature("V")), Set.copyOf(featureMap.getSourceFeatures()));
		assertEquals("42", featureMap.getOperation());
		assertEquals(1, log.stream().filter(message -> message.startsWith("Ambiguous attribute name 'S.A'")).count(), log.toString());
		assertEquals(1, log.stream().filter(message -> message.startsWith("Attribute 'X' not found")).count(), log.toString());
		assertTrue(log.stream().noneMatch(message -> message.contains("'$P'")), log.toString());
	}

	@Test
	void namesResolveWithoutSourcesOrVariablesDataSet() throws MIRException {
		featureMap.setOperation("$$V || X");
		DesignTreeProcessor processor = new DesignTreeProcessor() {
			// Returning null leaves "$$V" without a variable data set, and the map has no sources
			// either.
			public MIRClassifier getVariableDataSet(MIRElement owner) {
				return null;
			}
		};

		assertTrue(new MappingExpressionParser(processor, 0, 0).parse(featureMap));

		// parse must succeed even though no name resolves, and add no sources.
		assertTrue(featureMap.getSourceFeatures().isEmpty());
	}
}
