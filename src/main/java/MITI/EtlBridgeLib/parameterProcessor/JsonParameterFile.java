package MITI.EtlBridgeLib.parameterProcessor;

import MITI.util.file.FileUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes parameter model from JSON formatted text.<br>
 * Lexical descriptor:
 * {<br>
 * 'parameters': {<br>
 *    parametrName: {<br>
 *        'value': value,<br>
 *        'description': 'Parameter description'<br>
 *    },...<br>
 * },<br>
 * 'domains': {<br>
 *    domainName: {<br>
 *        'description': 'Domain description',<br>
 *        'parameters': {<br>
 *           parametrName: {<br>
 *               'value': value,<br>
 *               'description': 'Parameter description'<br>
 *           },<br>
 *           ...<br>
 *        }<br>
 *    },<br>
 *    ...<br>
 * }<br>
 * }
 * 
 */
public class JsonParameterFile implements IParameterFile {
	
	private static final String VALUE = "value";
	private static final String DESCRIPTION = "description";
	private static final String PARAMETERS = "parameters";
	private static final String DOMAINS = "domains";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(IParameterModel target, OutputStream stream) {
		// The domain named "" is the root. Its parameters go to the top-level "parameters" key and
		// every other domain goes under "domains", keyed by its name.
		JsonObject root = new JsonObject();
		//	check for root domain
		IDomain rootDomain = target.getDomain("");
		if (rootDomain != null) {
			root.add(PARAMETERS, writeParameters(rootDomain.getParameters()));
		}
		
		JsonObject domains = new JsonObject();
		for (IDomain domain: target.getDomains()) {
			// Identity check keeps the root domain out of "domains", so its parameters are not
			// written twice.
			if (domain ==  rootDomain) {
				continue;
			}
			JsonObject jdomain = new JsonObject();
			jdomain.addProperty(DESCRIPTION, domain.getDescription());
			domains.add(domain.getName(), jdomain);
			jdomain.add(PARAMETERS, writeParameters(domain.getParameters()));
		}
		// "domains" is always written, even when empty, while "parameters" appears only if a root
		// domain exists.
		root.add(DOMAINS, domains);
		// The writer is flushed but not closed; the caller owns the stream and closes it. It writes
		// UTF-8, the charset that read takes.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		writer.write(root.toString());
		writer.flush();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(InputStream source, IParameterModel target) {
		String ftext = FileUtil.readContent(source, StandardCharsets.UTF_8);
		JsonObject root = new Gson().fromJson(ftext, JsonObject.class);
		// An empty file holds no parameters.
		if (root == null) {
			return;
		}
		// load parameters into root domain
		if (root.get(PARAMETERS) != null && root.get(PARAMETERS).isJsonObject()) {
			Collection<IParameter> params = readParameters(root.get(PARAMETERS).getAsJsonObject(), target);
			for (IParameter parameter: params) {
				// Top-level parameters are added to the model directly, not to a named domain.
				target.addParameter(parameter);
			}
		}
		// load domains with their parameters
		if (root.get(DOMAINS) != null && root.get(DOMAINS).isJsonObject()) {
			for (Map.Entry<String, JsonElement> member: root.get(DOMAINS).getAsJsonObject().entrySet()) {
				// load domain and its parameters
				if (member.getValue() != null && member.getValue().isJsonObject()) {
					String domainName = member.getKey();
					JsonObject jdomain = member.getValue().getAsJsonObject();
					
					// A domain already in the model is reused. The description from the file is
					// applied only when the domain is newly created.
					IDomain domain = target.getDomain(domainName);
					if (domain == null) {
						domain = target.createDomain(domainName, getStringValue(jdomain, DESCRIPTION));
						target.addDomain(domain);
					}

					if (jdomain.get(PARAMETERS) != null && jdomain.get(PARAMETERS).isJsonObject()) {
						Collection<IParameter> params = readParameters(jdomain.get(PARAMETERS).getAsJsonObject(), target);
						for (IParameter parameter: params) {
							domain.addParameter(parameter);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes parameters to json object
	 * @param parameters parameters
	 * @return json object with parameters
	 */
	private JsonObject writeParameters(Collection<IParameter> parameters) {
		JsonObject params = new JsonObject();
		for (IParameter parameter: parameters) {
			JsonObject jparam = new JsonObject();
			jparam.addProperty(VALUE, parameter.getValue());
			jparam.addProperty(DESCRIPTION, parameter.getDescription());
			params.add(parameter.getName(), jparam);
		}
		return params;
	}
	
	/**
	 * Retrieves parameters from json object
	 * @param jobject json parameter map
	 * @param parameterModel model used to create parameters
	 * @return collection of parameters
	 */
	private Collection<IParameter> readParameters(JsonObject jobject, IParameterModel parameterModel) {
		Collection<IParameter> parameters = new ArrayList<>(); 
		for (Map.Entry<String, JsonElement> member: jobject.entrySet()) {
			// Entries that are not objects, such as "x": 5, are skipped without notice.
			if (member.getValue() == null || !member.getValue().isJsonObject()) {
				continue;
			}
			String paramName = member.getKey();
			JsonObject jparam = member.getValue().getAsJsonObject();
			
			// A missing or JSON null value or description becomes "".
			IParameter parameter = parameterModel.createParameter(paramName, getStringValue(jparam, VALUE), getStringValue(jparam, DESCRIPTION));
			if (parameter != null) {
				parameters.add(parameter);
			}
			
		}
		return parameters;
	}
	
	/**
	 * Retrieves string from jobject field name.
	 * @param jobject json object
	 * @param fieldName json object field name
	 * @return if jobject contains field with such name, then returns its value(as string), otherwise returns empty string
	 */
	private String getStringValue(JsonObject jobject, String fieldName) {
		String result = "";
		if (jobject.get(fieldName) != null && !jobject.get(fieldName).isJsonNull()) {
			// A primitive gives its plain text (number 5 gives "5"). Arrays and objects are kept
			// as their JSON text.
			result = jobject.get(fieldName).isJsonPrimitive() ? jobject.get(fieldName).getAsString() : jobject.get(fieldName).toString();
		}
		return result;
	}
}
