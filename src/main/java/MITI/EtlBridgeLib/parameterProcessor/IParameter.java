package MITI.EtlBridgeLib.parameterProcessor;

/**
 * Named parameter value.
 *
 */
public interface IParameter {
	
	/**
	 * @return parameter description
	 */
	String getDescription();
	
	/**
	 * @return domain that holds the parameter or null
	 */
	IDomain getDomain();
	
	/**
	 * @return parameter name
	 */
	String getName();
	
	/**
	 * @return parameter value
	 */
	String getValue();
	
	/**
	 * @param domain domain that holds the parameter
	 */
	void setDomain(IDomain domain);
}
