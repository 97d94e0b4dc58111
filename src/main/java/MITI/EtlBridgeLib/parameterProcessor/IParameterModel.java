package MITI.EtlBridgeLib.parameterProcessor;

import java.util.Collection;

/**
 * Parameters grouped in domains. The domain named "" is the root domain.
 *
 */
public interface IParameterModel {
	
	/**
	 * @param domain domain to register, found later by its name
	 */
	void addDomain(IDomain domain);
	
	/**
	 * Adds parameter to its own domain, or to the root domain if it has none.
	 * @param parameter parameter to add
	 */
	void addParameter(IParameter parameter);
	
	/**
	 * Creates a domain, does not add it to the model.
	 * @param name domain name
	 * @param description domain description
	 * @return new domain
	 */
	IDomain createDomain(String name, String description);
	
	/**
	 * Creates a parameter, does not add it to the model.
	 * @param name parameter name
	 * @param value parameter value
	 * @param description parameter description
	 * @return new parameter
	 */
	IParameter createParameter(String name, String value, String description);
	
	/**
	 * @param name domain name, "" for the root domain
	 * @return domain with that name or null
	 */
	IDomain getDomain(String name);
	
	/**
	 * @return all domains, the root domain included
	 */
	Collection<IDomain> getDomains();
	
	/**
	 * @return parameters of the root domain
	 */
	Collection<IParameter> getParameters();
}
