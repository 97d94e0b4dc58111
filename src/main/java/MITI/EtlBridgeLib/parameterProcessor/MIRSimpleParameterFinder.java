package MITI.EtlBridgeLib.parameterProcessor;

/**
 * Finds parameter references written as prefix, name and suffix, such as "[$MITI.name]".
 *
 */
public class MIRSimpleParameterFinder implements MIRParameterFinder {
	
	/**
	 * Marker that opens a parameter reference.
	 */
	protected String imvPrefix;
	/**
	 * Marker that closes a parameter reference; empty or null if the name ends at a non-name character.
	 */
	protected String imvSuffix;
	/**
	 * Characters that can not be in a parameter name.
	 */
	protected String imvNonNameChars;
	
	/**
	 * @param prefix marker that opens a parameter reference
	 * @param suffix marker that closes a parameter reference, empty or null for none
	 * @param nonNameChars characters that can not be in a parameter name
	 */
	public MIRSimpleParameterFinder(String prefix, String suffix, String nonNameChars) {
		imvPrefix = prefix;
		imvSuffix = suffix;
		imvNonNameChars = nonNameChars;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String findParameter(String text, Positions positions) {
		if (text == null) {
			return "";
		}
		boolean hasSuffix = imvSuffix != null && !imvSuffix.isEmpty();
		int begin = text.indexOf(imvPrefix, positions.begin);
		while (begin >= 0) {
			// The name runs up to the first non-name character; only the text between the
			// markers is checked, so markers may hold non-name characters themselves.
			int nameBegin = begin + imvPrefix.length();
			int nameEnd = nameBegin;
			while (nameEnd < text.length() && !isNonNameChar(text.charAt(nameEnd))) {
				nameEnd++;
			}
			int suffixBegin = hasSuffix ? text.indexOf(imvSuffix, nameBegin) : nameEnd;
			if (suffixBegin < 0) {
				break; // no later reference can be closed either
			}
			if (suffixBegin > nameBegin && suffixBegin <= nameEnd) {
				positions.begin = begin;
				positions.end = hasSuffix ? suffixBegin + imvSuffix.length() : suffixBegin;
				return text.substring(positions.begin, positions.end);
			}
			// Skipped candidate: go on after its prefix (at least one character on).
			begin = text.indexOf(imvPrefix, Math.max(nameBegin, begin + 1));
		}
		return "";
	}
	
	/**
	 * @param c character to check
	 * @return true if c can not be in a parameter name
	 */
	private boolean isNonNameChar(char c) {
		return imvNonNameChars != null && imvNonNameChars.indexOf(c) >= 0;
	}
}
