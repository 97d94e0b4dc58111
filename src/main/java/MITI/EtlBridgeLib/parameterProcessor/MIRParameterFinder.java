package MITI.EtlBridgeLib.parameterProcessor;

/**
 * Finds parameter references in text.
 *
 */
public interface MIRParameterFinder {
	
	/**
	 * Searches text for a parameter reference from positions.begin on.
	 * @param text text to search
	 * @param positions where to start; set to the begin and end (exclusive) of the reference found
	 * @return the reference as written in text, or "" if there is none
	 */
	String findParameter(String text, Positions positions);
	
	/**
	 * Begin and end (exclusive) index of a parameter reference in text.
	 */
	public static class Positions {
		/**
		 * Begin index.
		 */
		public int begin;
		/**
		 * End index (exclusive).
		 */
		public int end;
		
		/**
		 * @param begin begin index
		 * @param end end index (exclusive)
		 */
		public Positions(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}
	}
}
