package MITI.EtlBridgeLib.parameterProcessor;

import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.MIRReaderTransformation;
import MITI.sdk.MIRTransformation;
import MITI.sdk.MIRWriterTransformation;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A base for the internal parameter finders that have internal parameter naming convention
 *
 */
public class InternalParameterFinder extends MIRSimpleParameterFinder {
	
	/**
	 * Parameter prefix.
	 */
	public static final String PREFIX = "[$MITI.";
	/**
	 * Sufix that ends internal ETL parameters name.
	 */
	public static final String SUFIX = "]";

	/**
	 * Non parameter name characters.
	 */
	public static final String NON_NAME_CHARS = ",[]/|\\\"'!`~%^&#?<>\t\n\r";

	/**
	 * Connection parameter type.
	 */
	public static final String PARAM_TYPE_CONNECTION = "Connection";
	/**
	 * SQL Query parameter type.
	 */
	public static final String PARAM_TYPE_QUERY = "Query";
	/**
	 * Schema parameter type.
	 */
	public static final String PARAM_TYPE_SCHEMA = "Schema";
	/**
	 * Table parameter type.
	 */
	public static final String PARAM_TYPE_TABLE = "Table";
	
	
	/**
	 * Instance type of reader.
	 */
	public static final String INSTANCE_TYPE_READER = "Reader";
	/**
	 * Instance type of writer.
	 */
	public static final String INSTANCE_TYPE_WRITER = "Writer";
	
	
	//-----------------------
	// Public:
	
	/**
	 * Default constructor. Creates internal parameter finder.
	 */
	public InternalParameterFinder() {
		// Passes the internal prefix "[$MITI.", the suffix "]" and the default set of characters
		// that may not appear in a parameter name.
		super(PREFIX, SUFIX, NON_NAME_CHARS);
	}
	
	/**
	 * Constructs finder with specific non parameter name characters.
	 * @param nonNameCharacters -characters that can not be in param name
	 */
	public InternalParameterFinder(String nonNameCharacters) {
		super(PREFIX, SUFIX, nonNameCharacters);
	}
	
	/**
	 * @param transformation	instance where parameter is used(aka owner mapping)
	 * @param instanceType		instance type name, Reader/Writer
	 * @param paramType			parameter type(aka parameter type) (Connection, Schema, Query)
	 * @param initialValue		initial value of parameter
	 * @return					internal parameter name, if parameter construction is successful, same value otherwise
	 */
	public String getInternalParameterName(MIRTransformation transformation, String instanceType, String paramType, String initialValue) {
		String resultValue = initialValue;
		// Without a transformation, a model or a parameter type, nothing is created and
		// initialValue is returned unchanged.
		if (transformation != null && transformation.getDiModel() != null && paramType != null && !paramType.isEmpty()) {
			if (instanceType == null) {
				// A null instance type is derived from the transformation class. For a
				// transformation that is neither reader nor writer it stays null,
				// createParameterName returns "" and no parameter is created.
				instanceType = defineInstanceType(transformation);
			}
			
			// Example: mapping "M1", "Reader", "Connection" gives "M1.Reader.Connection" wrapped
			// in imvPrefix and imvSuffix. The same mapping and types always give the same name, so
			// a later call updates that parameter's value instead of adding a new one.
			String newParamName = createParameterName(transformation.getName(), instanceType, paramType);
			MIRParameterDefinition intParamDef = null;
			if (newParamName != null && !newParamName.isEmpty()) {
				intParamDef = createInternalParameter(transformation.getDiModel(), newParamName, initialValue);
			}
			if (intParamDef != null) {
				resultValue = newParamName;
			}
		}
		return resultValue;
	}
	
	/**
	 * @param diModel			MIMB model, where to create definition
	 * @param paramName			parameter name
	 * @param paramValue		parameter initial value
	 * @return					new parameter definition or null if failed to create
	 */
	public MIRParameterDefinition createInternalParameter(MIRDiModel diModel, String paramName, String paramValue) {
		MIRParameterDefinition newParamDefinition = null;
		if (diModel != null && paramName != null && !paramName.isEmpty()) { // parameter must have a name
			// check prefix and sufix, add them if necessary
			if (!paramName.startsWith(imvPrefix) && !paramName.endsWith(imvSuffix)) {
				paramName = imvPrefix + paramName + imvSuffix;
			}
			// An existing definition with this name is reused, so the model never gets two
			// definitions of one name.
			newParamDefinition = diModel.getParameterDefinition(paramName);
			if (newParamDefinition == null) {
				newParamDefinition = new MIRParameterDefinition();
				newParamDefinition.setName(paramName);
				diModel.addParameterDefinition(newParamDefinition);
			}
			// The value is set on reused definitions too, so the last call wins.
			newParamDefinition.setValue(paramValue);
		}
		return newParamDefinition;
	}
	
	/**
	 * @param transformation mapping
	 * @return instance type (one of the INSTANCE_TYPE constants)
	 */
	public String defineInstanceType(MIRTransformation transformation) {
		String instanceType = null;
		if (transformation instanceof MIRWriterTransformation) {
			instanceType = INSTANCE_TYPE_WRITER;
		} else if (transformation instanceof MIRReaderTransformation) {
			instanceType = INSTANCE_TYPE_READER;
		}
		// Returns null for any other transformation type.
		return instanceType; 
	}

	/**
	 * Builds parameter name from parameter owner mapping name, instance type, parameter type and prefixes internal parameter sign.
	 * Notice that creates name without checking for name uniqueness.
	 * @param mappingName				mapping name
	 * @param instanceType				instance type
	 * @param parameterType				parameter type
	 * @return							constructed parameter name
	 */
	public String createParameterName(String mappingName, String instanceType, String parameterType) {
		String newParameterName = "";
		if (mappingName != null && instanceType != null && parameterType != null) {
			newParameterName = _createParameterName(mappingName, instanceType, parameterType);
			if (newParameterName != null && !newParameterName.isEmpty()) {
				// When every part is empty the result stays "" and no markers are added.
				newParameterName = imvPrefix + newParameterName + imvSuffix;
			}
		}
		return newParameterName;
	}
	
	/**
	 * @param parts name parts (aka owner, source/target)
	 * @return non-empty name parts joined with "."
	 */
	protected String _createParameterName(String...parts) {
		// Null and empty parts are dropped, so dots are never doubled: ("M1", "", "Query") gives
		// "M1.Query".
		return Arrays.stream(parts)
			.filter(value -> value != null && !value.isEmpty())
			.collect(Collectors.joining("."));
	}
}
