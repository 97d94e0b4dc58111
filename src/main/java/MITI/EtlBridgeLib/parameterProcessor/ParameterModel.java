/*
 * Keeps a parameter model in memory: domains sit in an insertion-ordered map keyed by name, and
 * the constructor puts the root domain "" in first, so getDomains yields the root before any added
 * domain. Parameters live in their domain's list, and a domain's addParameter sets the parameter's
 * back-reference to that domain. createDomain and createParameter only build objects, which reach
 * the model through addDomain and addParameter.
 */
package MITI.EtlBridgeLib.parameterProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameter model kept in memory. Always holds the root domain named "".
 *
 */
public class ParameterModel implements IParameterModel {
	
	private IDomain imvRootDomain = new Domain("", "");
	private Map<String, IDomain> imvDomains = new LinkedHashMap<>();
	
	/**
	 * Creates a model that holds only the empty root domain.
	 */
	public ParameterModel() {
		imvDomains.put(imvRootDomain.getName(), imvRootDomain);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addDomain(IDomain domain) {
		// A second domain with an existing name replaces the map entry but keeps the old entry's
		// position in iteration order.
		imvDomains.put(domain.getName(), domain);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addParameter(IParameter parameter) {
		// A parameter fresh from createParameter has a null domain and so lands in the root; one
		// already placed goes back to its own domain, whether that domain is registered or not.
		IDomain domain = parameter.getDomain() != null ? parameter.getDomain() : imvRootDomain;
		domain.addParameter(parameter);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDomain createDomain(String name, String description) {
		return new Domain(name, description);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IParameter createParameter(String name, String value, String description) {
		return new Parameter(name, value, description);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDomain getDomain(String name) {
		return imvDomains.get(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IDomain> getDomains() {
		return imvDomains.values();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IParameter> getParameters() {
		return imvRootDomain.getParameters();
	}
	
	/**
	 * Domain of the model.
	 */
	private static class Domain implements IDomain {
		private String imvName;
		private String imvDescription;
		private List<IParameter> imvParameters = new ArrayList<>();
		
		Domain(String name, String description) {
			imvName = name;
			imvDescription = description;
		}
		
		@Override
		public void addParameter(IParameter parameter) {
			parameter.setDomain(this);
			// Duplicates are not checked: the same name added twice gives two entries, listed in
			// the order they were added.
			imvParameters.add(parameter);
		}
		
		@Override
		public String getDescription() {
			return imvDescription;
		}
		
		@Override
		public Collection<IDomain> getDomains() {
			// nothing creates sub-domains
			return Collections.emptyList();
		}
		
		@Override
		public String getName() {
			return imvName;
		}
		
		@Override
		public Collection<IParameter> getParameters() {
			// The live list is returned, so changes made through it change the domain.
			return imvParameters;
		}
	}
	
	/**
	 * Parameter of the model.
	 */
	private static class Parameter implements IParameter {
		private String imvName;
		private String imvValue;
		private String imvDescription;
		private IDomain imvDomain;
		
		Parameter(String name, String value, String description) {
			imvName = name;
			imvValue = value;
			imvDescription = description;
		}
		
		@Override
		public String getDescription() {
			return imvDescription;
		}
		
		@Override
		public IDomain getDomain() {
			return imvDomain;
		}
		
		@Override
		public String getName() {
			return imvName;
		}
		
		@Override
		public String getValue() {
			return imvValue;
		}
		
		@Override
		public void setDomain(IDomain domain) {
			imvDomain = domain;
		}
	}
}
