/*
 * Builds a DI model in memory with one connected transformation whose classifier map holds an
 * INSERT ... SELECT statement, parses that SQL and prints the destination data set and each
 * destination column with its source features. It then adds a feature map carrying a mapping
 * expression, parses it with a second parser that shares the same DesignTreeProcessor, and prints
 * the expression with its sources. Last, it writes the model's parameters into a new temporary
 * folder and reads them into a second model of the same name.
 */
import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.EtlBridgeLib.parameterProcessor.ParameterFileReader;
import MITI.EtlBridgeLib.parameterProcessor.ParameterFileWriter;
import MITI.EtlBridgeLib.parsing.EtlSqlParser;
import MITI.EtlBridgeLib.parsing.MappingExpressionParser;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRParameterDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * A bridge's part: a DI model with a connected transformation, its SQL and one mapping expression
 * parsed into lineage, and its parameters written and read back.
 */
public class EtlBridgeExample {
	public static void main(String[] args) throws Exception {
		MIRDiModel model = new MIRDiModel();
		model.setName("M1");
		MIRConnectedTransformation transformation = new MIRConnectedTransformation();
		transformation.setName("LOAD_SALES");
		model.addTransformation(transformation);
		MIRClassifierMap classifierMap = new MIRClassifierMap();
		transformation.addClassifierMap(classifierMap);
		classifierMap.setOperation("INSERT INTO DW.SALES_COPY (ID, TOTAL) SELECT S.ID, S.PRICE * S.QTY FROM SHOP.SALES S");

		DesignTreeProcessor processor = new DesignTreeProcessor();
		EtlSqlParser sqlParser = new EtlSqlParser(processor, new DesignTreeProcessor.ModelProcessor(), 0, 0, "ORACLE");
		sqlParser.setTransformation(transformation, "DB", false, null);
		System.out.println("SQL parsed: " + sqlParser.parse(classifierMap));
		System.out.println("Destination: " + classifierMap.getDestinationClassifier().getName());
		for (Object featureMap : classifierMap.getFeatureMaps()) {
			System.out.println("  " + ((MIRFeatureMap) featureMap).getDestinationFeature().getName() + " <- " + sources((MIRFeatureMap) featureMap));
		}

		MIRFeatureMap expression = new MIRFeatureMap();
		classifierMap.addFeatureMap(expression);
		expression.setOperation("UPPER(SALES.ID) || SALES.QTY");
		System.out.println("Expression parsed: " + new MappingExpressionParser(processor, 0, 0).parse(expression));
		// This feature map has no destination feature, so its operation text is printed where the
		// loop above prints a destination name.
		System.out.println("  " + expression.getOperation() + " <- " + sources(expression));

		MIRParameterDefinition parameter = new MIRParameterDefinition();
		parameter.setName("RUN_DATE");
		parameter.setValue("2026-12-17");
		model.addParameterDefinition(parameter);
		File folder = Files.createTempDirectory("parameters").toFile();
		new ParameterFileWriter().printModelParameters(model, folder);
		MIRDiModel fresh = new MIRDiModel();
		fresh.setName("M1");
		// The fresh model carries the same name M1, which is what lets the reader match the
		// written files to it.
		new ParameterFileReader().readModelParameters(Set.of(fresh), folder);
		System.out.println("Parameter read back: RUN_DATE = " + fresh.getParameterDefinition("RUN_DATE").getValue());
	}

	/**
	 * Joins the source features as Classifier.Feature with ", " between them, adding the separator
	 * only once text is non-empty; a map with no sources yields an empty string.
	 */
	private static String sources(MIRFeatureMap featureMap) {
		StringBuilder text = new StringBuilder();
		for (Object source : featureMap.getSourceFeatures()) {
			MIRFeature feature = (MIRFeature) source;
			text.append(text.length() > 0 ? ", " : "").append(feature.getClassifier().getName()).append('.').append(feature.getName());
		}
		return text.toString();
	}
}
