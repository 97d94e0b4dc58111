package MITI.EtlBridgeLib.parameterProcessor;

import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRParameterContext;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.util.ObjectCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

/**
 * Prints MIRDiModel parameters to a JSON file in the target folder.<br>
 * Subclasses may override methods to narrow down what parameters to print.
 * 
 */
public class ParameterFileWriter {
	
	/**
	 * Get model file path relative to target folder.
	 * @param diModel model to process
	 * @return relative file path
	 */
	protected String getModelFilePath(MIRDiModel diModel) {
		// A name that contains separators places the file in subfolders, which
		// printModelParameters creates.
		return diModel.getName(); // .json is added in printModelParameters
	}
	
	/**
	 * @return false, if parameter should be skipped from printing
	 */
	protected boolean isPrintableParameter(MIRParameterDefinition paramDef) {
		return true;
	}
	
	//---------------------------
	// Public:
	
	/**
	 * @param diModel model to print
	 * @param targetFolder folder to place parameters to
	 */
	public void printModelParameters(MIRDiModel diModel, File targetFolder) {
		ParameterModel parameterModel = new ParameterModel();
		// get all parameter definitions (element type 304) and load them one by one
		Set<MIRParameterDefinition> params = (Set<MIRParameterDefinition>) (Set) new ObjectCollector(new short[] {304}).collect(diModel);
		for (MIRParameterDefinition param: params) {
			if (!isPrintableParameter(param)) {
				continue;
			}
			loadParameterDefinition(param, parameterModel);
		}
		
		// With a null target folder the parameter model is built but nothing is written.
		if (targetFolder != null) {
			// save parameter file to target file
			Path targetFile = Paths.get(targetFolder.toString(), getModelFilePath(diModel) + ".json");
			
			// store map
			try {
				File file = targetFile.toFile();
				// Missing parent folders are created. An existing file is truncated when the
				// output stream opens it.
				file.getParentFile().mkdirs();
				file.createNewFile();
				try (FileOutputStream stream = new FileOutputStream(file);) {
					new JsonParameterFile().write(parameterModel, stream);
				}
			} catch (IOException e) {
				// I/O errors are printed and not rethrown, so the caller cannot tell whether the
				// file was written.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param paramDef parameter
	 * @return parameter name to present it in parameter file
	 */
	protected String getParameterName(MIRParameterDefinition paramDef) {
		return paramDef.getName();
	}
	
	/**
	 * Creates parameter model parameter from diModel level parameter definition.
	 * @param paramDef parameter defined in model file
	 * @param parameterModel parameter model companion
	 * @return created parameter
	 */
	protected IParameter createParameter(MIRParameterDefinition paramDef, IParameterModel parameterModel) {
		return parameterModel.createParameter(getParameterName(paramDef), paramDef.getValue(), paramDef.getDescription());
	}
	

	/**
	 * @param paramDef parameter definition
	 * @return domain name of parameter definition
	 */
	protected String getDomainName(MIRParameterDefinition paramDef) {
		// build domain name using parameter contexts
		MIRParameterContext context = paramDef.getParameterContext();
		String domainName = "";
		
		// Walks from the innermost context outward, prepending each name. Contexts a > b > c give
		// "a.b.c", which matches the reader's split on ".". Without a context the name is "", the
		// root domain, written under top-level "parameters".
		while (context != null) {
			if (domainName.isEmpty()) {
				domainName = context.getName();
			} else {
				domainName = context.getName() + "." + domainName;
			}
			context = context.getParentParameterContext();
		}
		return domainName;
	}
	
	/**
	 * Loads single MIMB parameter definition in parameter model.
	 * @param paramDef parameter to load
	 * @param parameterModel parameter model companion
	 */
	protected void loadParameterDefinition(MIRParameterDefinition paramDef, IParameterModel parameterModel) {
		// create domain if not created before and add parameter
		String domainName=getDomainName(paramDef);
		// A domain is reused by name, so its description comes only from the first parameter that
		// created it.
		IDomain domain = parameterModel.getDomain(domainName);
		if (domain == null) {
			domain = parameterModel.createDomain(domainName, getDomainDescription(paramDef));
			parameterModel.addDomain(domain);
		}
		IParameter parameter = createParameter(paramDef, parameterModel);
		
		if (parameter != null) {
			parameter.setDomain(domain);
			parameterModel.addParameter(parameter);
		}
	}
	
	/**
	 * Retrieves description for domain created from param def.
	 * @param paramDef param def to get parameter model's domain definition
	 * @return description for domain related to paramDef
	 */
	protected String getDomainDescription(MIRParameterDefinition paramDef) {
		String description = "";
		if (paramDef != null && paramDef.getParameterContext() != null) {
			description = paramDef.getParameterContext().getDescription();
		}
		return description;
	}
	
	/**
	 * @param paramDef parameter definition
	 * @return returns true if parameter name has internal prefix and internal suffix
	 */
	protected boolean isInternalParameter(MIRParameterDefinition paramDef) {
		String name = paramDef.getName();
		// Compares against the fixed "[$MITI." and "]" constants, not against a finder's
		// configured markers.
		if (name != null && name.startsWith(InternalParameterFinder.PREFIX) && name.endsWith(InternalParameterFinder.SUFIX)) {
			return true;
		}
		return false;
	}
}
