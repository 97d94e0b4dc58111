package MITI.EtlBridgeLib.parameterProcessor;

import java.util.Collection;

/**
 * Named group of parameters.
 *
 */
public interface IDomain {
	
	/**
	 * Adds parameter to this domain and makes this domain the parameter's domain.
	 * @param parameter parameter to add
	 */
	void addParameter(IParameter parameter);
	
	/**
	 * @return domain description
	 */
	String getDescription();
	
	/**
	 * @return sub-domains
	 */
	Collection<IDomain> getDomains();
	
	/**
	 * @return domain name, "" for the root domain
	 */
	String getName();
	
	/**
	 * @return parameters of this domain
	 */
	Collection<IParameter> getParameters();
}
