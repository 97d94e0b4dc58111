package MITI.EtlBridgeLib.parameterProcessor;

import MITI.messages.MIREtlBridgeLib.ETLLIB;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRNamedParameterContext;
import MITI.sdk.MIRParameterDefinition;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Loads parameter model.
 * By default loads parameters from: .txt, .prm, .ini, .csv, .json files
 *
 */
public class ParameterFileReader {
	
	/**
	 * String that combines parts of model name/domain name together
	 */
	public static final String NAME_PART_DELIMETER = ".";

	/**
	 * Maps between file extension and instance of the file extension handler
	 */
	private static Map<String, Class<? extends IParameterFile>> fileExtensionHandlers = new HashMap<>();
	
	static {
		// Keys are compared case-insensitively in getExtensionHandler, so "JSON" also finds this
		// handler.
		fileExtensionHandlers.put("json", JsonParameterFile.class);
		fileExtensionHandlers.put("prm", INIParameterFile.class);
		fileExtensionHandlers.put("txt", INIParameterFile.class);
		fileExtensionHandlers.put("ini", INIParameterFile.class);
		fileExtensionHandlers.put("csv", INIParameterFile.class);
	}
	
	//------------------------------------
	// Public:
	
	/**
	 * Adds handler for extension
	 * @param extension file extension
	 * @param handler instance of file handler
	 */
	public static void putExtenstionHandler(String extension, Class<? extends IParameterFile> handler) {
		// The map is static and shared by all readers. The same key replaces the earlier handler.
		// The class needs a public no-argument constructor, otherwise lookup logs the failure and
		// yields no handler.
		fileExtensionHandlers.put(extension, handler);
	}
	
	/**
	 * Retrieves instance of parameter reader based on provided extension
	 * @param extension file extension
	 * @return reader or null if instance is not found
	 */
	private static IParameterFile getExtensionHandler(String extension) {
		IParameterFile handler = null;
		// The extension must not be null. If two keys differ only in case, whichever the HashMap
		// yields first is used.
		Class<? extends IParameterFile> handlerClass = fileExtensionHandlers.entrySet().stream()
				.filter(entry -> entry.getKey().toLowerCase().equals(extension.toLowerCase()))
				.map(entry -> entry.getValue())
				.findFirst().orElse(null);
		if (handlerClass != null) {
			try {
				// A new handler instance is made for every file, so handlers keep no state between
				// files.
				handler = handlerClass.getConstructor().newInstance();
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				BLIB.DBG_DEBUG.log("Failed to create instance for type " + extension, e);
			}
		}
		return handler; 
	}

	/**
	 * Parameter file information where contained parameter model was loaded from.
	 */
	public static class ParameterFileDescriptor {
		/**
		 * List containing all folder names from file location relative to root folder
		 */
		public List<String> relativeFolders = new ArrayList<String>();
		/**
		 * File name without extension
		 */
		public String fileName = "";
		/**
		 * File extension
		 */
		public String fileExtension = "";
		/**
		 * Full path to root folder with filename
		 */
		public String absolutePath = "";
		/**
		 * Full path to root folder with filename, where root folder is substituted with relative path value.
		 */
		public String relativePath = "";

		/**
		 * @param path file path
		 * @param relativePath file path relative to some path
		 */
		public ParameterFileDescriptor(String path, String relativePath) {
			this.absolutePath = path;
			this.relativePath = relativePath;

			// relativePath begins with a separator. Example: "/sub/a/M1.json" gives folders [sub,
			// a] and fileName "M1". An index of 0 means the file lies directly in the root, and
			// the folder list stays empty.
			int endIndex = relativePath.lastIndexOf(File.separator);
			if (endIndex > 0) {
				String subfolders = relativePath.substring(0, endIndex);
				relativeFolders = Arrays.asList(subfolders.split(Pattern.quote(File.separator)))
					.stream().filter(folder -> !folder.isEmpty()).collect(Collectors.toList());
			}
			// The extension is taken from the absolute path and the name from the relative path.
			fileExtension = getExtension(absolutePath);
			fileName = getFileName(relativePath);
		}
	}
	
	private Set<MIRDiModel> diModels;
	private File rootFolder;
	
	/**
	 * Restores parameters from model's parameter folder and import parameters from sub-folders.
	 * Rule 1: if model has same parameter in multiple model files relative to that model, then only latest imported parameter remains.<br>
	 * Rule 2: parameter name matcher supports domain.
	 * @param diModels 			models to import parameters for
	 * @param parametersRootFolder 	folder that holds parameter maps
	 */
	public void readModelParameters(Set<MIRDiModel> diModels, File parametersRootFolder) {
		// Nothing is read when the models or the folder are missing.
		if (diModels == null || parametersRootFolder == null || !parametersRootFolder.exists()) {
			return;
		}
		this.diModels = diModels;
		this.rootFolder = parametersRootFolder;
		
		// traverse through files in root directory
		traverseFiles(parametersRootFolder);
		// traverse through files recursively using preOrder traversal
		traverseTree(parametersRootFolder);
	}
	
	/**
	 * Traverses folder tree from top to bottom using preOrder traversal.
	 * @param root build a tree from this node and traverse its children
	 */
	private void traverseTree(File root) {
		File[] children = root.listFiles( new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// listFiles returns null for a non-directory or on an I/O error; that is treated as having
		// no subfolders.
		if (children == null) {
			return;
		}
		for (File folder: children) {
			traverseFiles(folder);
			// Pre-order: a folder's own files come before those of its subfolders. Sibling order
			// follows listFiles, which has no guaranteed order.
			traverseTree(folder);
		}
	}
	
	/**
	 * Traverses files in provided folder and loads parameter model.
	 * @param root folder containing files
	 */
	private void traverseFiles(File root) {
		File[] files = root.listFiles(getFileFilter());
		if (files != null && files.length > 0) {
			for (File file: files) {
				IParameterModel model = readParameterModel(file);
				
				// Strips the root path. Example: root "/p" and file "/p/sub/M1.json" give
				// "/sub/M1.json".
				String relativePath = file.getAbsolutePath().substring(rootFolder.getAbsolutePath().length());
				onParameterModelRead(new ParameterFileDescriptor(file.getAbsolutePath(), relativePath), model, diModels);
			}
		}
	}
	
	/**
	 * @return file filter that checks if file has valid extension
	 */
	protected FileFilter getFileFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				if (!pathname.isFile()) {
					return false;
				}
				// Only names ending in ".txt", ".prm", ".ini", ".csv" or ".json" pass, and the check
				// is case-sensitive.
				if (fileName.endsWith(".txt") || fileName.endsWith(".prm") || fileName.endsWith(".ini") || fileName.endsWith(".csv") ||
						fileName.endsWith(".json")) {
					return true;
				}
				return false;
			}
		};
	}
	
	
	/**
	 * @param file full file name or part of it
	 * @return file extension or empty string if no extension was found
	 */
	public static String getExtension(String file) {
		String extension = "";
		if (file != null) {
			// An extension counts only if the last dot comes after the last separator.
			// "dir.v2/file" gives "" and "a.tar.gz" gives "gz".
			int dotIndex = file.lastIndexOf(".");
			if (dotIndex > file.lastIndexOf(File.separator)) {
				extension = file.substring(dotIndex + 1);
			}
		}
		return extension;
	}
	
	/**
	 * @param file full file name or part of it
	 * @return file name without extension or empty string
	 */
	public static String getFileName(String file) {
		String fileName = file;
		if (file != null) {
			int dotIndex = fileName.lastIndexOf(".");
			// A dot at index 0 is not treated as an extension start, so ".json" keeps its whole
			// name. "/sub/M1.json" gives "M1".
			if (dotIndex > 0) {
				fileName = fileName.substring(0, dotIndex);
			}
			int slashIndex = file.lastIndexOf(File.separator);
			if (slashIndex >= 0) {
				fileName = fileName.substring(slashIndex + 1);
			}
		}
		return fileName;
	}
	
	/**
	 * Reads parameter model instance from file.
	 * @param file file to read model from
	 * @return parameter model instance loaded from file
	 */
	private IParameterModel readParameterModel(File file) {
		BLIB.DBG_DEBUG.log("Reading file " + file.getAbsolutePath());	
		// With no handler an empty model is returned. A read failure is only logged, and whatever
		// was loaded is still returned, so one bad file does not stop the traversal.
		IParameterFile handler = getExtensionHandler(getExtension(file.getName()));
		ParameterModel model = new ParameterModel();
		if (handler != null) {
			try (FileInputStream stream = new FileInputStream(file)) {
				handler.read(stream, model);
			} catch (Exception e) {
				ETLLIB.WRN_FAILED_READ_PARAMETER_FILE.log(file.getAbsolutePath(), e);
			}
		}
		return model;
	}
	
	/**
	 * Handles file that were scanned and parameters were loaded from.
	 * @param fileDescriptor describes file
	 * @param parameterModel loaded parameter model
	 * @param diModels MIRDiModels on top of which processing occurs
	 */
	protected void onParameterModelRead(ParameterFileDescriptor fileDescriptor, IParameterModel parameterModel, Set<MIRDiModel> diModels) {
		// first load domains
		for (IDomain domain: parameterModel.getDomains()) {
			// Domain parameters are handled before root-level parameters of the same file.
			onDomainRead(fileDescriptor, domain, diModels);
		}
		
		// second load parameters
		for (IParameter parameter: parameterModel.getParameters()) {
			Collection<MIRDiModel> targetElements = getTargetModels(fileDescriptor, parameter, diModels);
			processParameter(fileDescriptor, parameter, targetElements);
		}
	}
	
	/**
	 * Handles parameter domain found in parameter file.
	 * @param fileDescriptor describes file
	 * @param domain parameter domain that was scanned
	 * @param diModels MIRDiModels on top of which processing occurs
	 */
	protected void onDomainRead(ParameterFileDescriptor fileDescriptor, IDomain domain, Set<MIRDiModel> diModels) {

		// process parameters
		for (IParameter parameter: domain.getParameters()) {
			Collection<MIRDiModel> targetElements = getTargetModels(fileDescriptor, parameter, diModels);
			processParameter(fileDescriptor, parameter, targetElements);
		}
		// process sub domains
		for (IDomain subDomin: domain.getDomains()) {
			onDomainRead(fileDescriptor, subDomin, diModels);
		}
	}
	
	/**
	 * Gets set of diModels that parameters from provided fileDescriptor and provided parameter are relevant to. 
	 * @param fileDescriptor parameter file descriptor
	 * @param parameter parameter to process
	 * @param candidates set of potential diModel search destination
	 * @return filtered diModels relevant to set
	 */
	protected Collection<MIRDiModel> getTargetModels(ParameterFileDescriptor fileDescriptor, IParameter parameter, Collection<MIRDiModel> candidates) {
		Set<MIRDiModel> targetElements = new HashSet<>();
		// The target is the first model whose name equals the file name without extension,
		// compared case-sensitively. Folders play no part. With no match the result is empty and
		// the parameter is skipped.
		MIRDiModel intenalParamDiModel = candidates.stream().filter(model -> {
			return model.getName().equals(fileDescriptor.fileName);
		}).findFirst().orElse(null);
		
		if (intenalParamDiModel != null) {
			targetElements.add(intenalParamDiModel);
		}
		return targetElements;
	}
	
	/**
	 * Places parameter under particular domain/name parent parameter context (similar to folder), if such are specified.
	 * 
	 * @param fileDescriptor parameter file descriptor
	 * @param parameter parameter to process
	 * @param targets destination for processed parameters
	 */
	protected void processParameter(ParameterFileDescriptor fileDescriptor, IParameter parameter, Collection<MIRDiModel> targets) {
		// get domain parts
		for (MIRDiModel diModel: targets) { // handle all targets
			MIRElement element = diModel;
			// create parameter contexts if such present. parameter domain - /a.b.c -> /a/b/c, a - root context, c - holds parameter.
			String domain = parameter.getDomain() != null ? parameter.getDomain().getName() : null;
			if (domain != null && !domain.isEmpty()) {
				// Splits on a literal ".": domain "a.b.c" gives nested contexts a, then b, then c.
				String[] domainParts = domain.split(Pattern.quote(NAME_PART_DELIMETER));
				for (int i = 0; i < domainParts.length && element != null; i++) {
					MIRNamedParameterContext context = new MIRNamedParameterContext();
					context.setName(domainParts[i]);
					// A context that already exists under that name is returned and reused, so
					// parameters of one domain share a single context.
					MIRElement result = addElement(context, element);
					if (result != null) {
						element = result;
					}
				}
			}
			// The definition goes under the deepest context, or under the model itself when the
			// parameter has no domain.
			addElement(createParameterDefinition(fileDescriptor, parameter), element);
		}
	}
	
	/**
	 * Adds child model to parent diModel on top of which processing occurs.<br>
	 * If child or parent model similar to child already exist, then discards added child.
	 * @param child child to add to parent model
	 * @param parent parent model
	 * @return element present in parent after adding, or null if child or parent is null
	 */
	protected MIRElement addElement(MIRElement child, MIRElement parent) {
		if (child == null || parent == null) {
			return null;
		}
		
		MIRDiModel parentModel = null;
		MIRNamedParameterContext parentNamedContext = null;
		MIRNamedParameterContext childNamedContext = null;
		MIRParameterDefinition childParamDef = null;
		
		// define parent type (258 - di model, 302 - named parameter context)
		if (parent.getElementType() == 258) {
			parentModel = (MIRDiModel) parent;
		} else if (parent.getElementType() == 302) {
			parentNamedContext = (MIRNamedParameterContext) parent;
		}
		
		// define child type (302 - named parameter context, 304 - parameter definition)
		if (child.getElementType() == 302) {
			childNamedContext = (MIRNamedParameterContext) child;
		} else if (child.getElementType() == 304) {
			childParamDef = (MIRParameterDefinition) child;
		}
		
		// Only four parent and child pairs are handled: context or definition under a model, and
		// context or definition under a context. Other pairs add nothing.
		MIRElement result = null;
		// add context to model
		if (parentModel != null && childNamedContext != null) {
			result = parentModel.getParameterContext(childNamedContext.getName());
			if (result == null) {
				parentModel.addParameterContext(childNamedContext);
				result = childNamedContext;
			}
		}
		// add parameter to model
		if (parentModel != null && childParamDef != null) {
			// An existing definition is kept, and only its value is replaced further below. Its
			// description is not changed.
			result = parentModel.getParameterDefinition(childParamDef.getName());
			if (result == null) {
				parentModel.addParameterDefinition(childParamDef);
				result = childParamDef;
			}
		}
		
		// add parameter context to parameter context
		if (parentNamedContext != null && childNamedContext != null) {
			result = parentNamedContext.getChildParameterContext(childNamedContext.getName());
			if (result == null) {
				parentNamedContext.addChildParameterContext(childNamedContext);
				result = childNamedContext;
			}
		}

		// add parameter to parameter context
		if (parentNamedContext != null && childParamDef != null) {
			result = parentNamedContext.getParameterDefinition(childParamDef.getName());
			if (result == null) {
				parentNamedContext.addParameterDefinition(childParamDef);
				result = childParamDef;
			}
		}
		
		// if MIRElement is already defined sync values
		if(result.getElementType() == 304 && result != childParamDef) {
			((MIRParameterDefinition) result).setValue(childParamDef.getValue());
		}
		
		return result;
	}
	
	/**
	 * Creates transient parameter definition from {@code parameter}. Does not add parameter definition to diModel
	 * @param fileDescriptor parameter file descriptor
	 * @param parameter source parameter for definition
	 * @return parameter definition
	 */
	protected MIRParameterDefinition createParameterDefinition(ParameterFileDescriptor fileDescriptor, IParameter parameter) {
		MIRParameterDefinition paramDefinition = new MIRParameterDefinition();
		paramDefinition.setName(getParameterName(fileDescriptor, parameter));
		paramDefinition.setDescription(parameter.getDescription());
		// A null value is stored as ""; any other value is stored as its toString text.
		paramDefinition.setValue(parameter.getValue() == null ? "" : parameter.getValue().toString());
		return paramDefinition;
	}
	
	/**
	 * @param fileDescriptor parameter file descriptor
	 * @param parameter parameter, from which name should be taken from
	 * @return parameter name
	 */
	protected String getParameterName(ParameterFileDescriptor fileDescriptor, IParameter parameter) {
		// Hook for subclasses to map a file parameter to a different definition name.
		return parameter.getName();
	}
}
