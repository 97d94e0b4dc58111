// Stand-in for the SDK that the library is written against: questions on names and nodes of a parsed expression.
package MITI.expression.analyzer;

import MITI.sdk.MIRElementNode;
import MITI.sdk.MIRExpressionNode;
import MITI.sdk.MIROperationNode;

import java.util.Locale;

public class MIRExpressionAnalyzerHelper {
	/**
	 * A quoted name stays as written; an unquoted one folds to upper case, except for database type
	 * 21 (lower case) and type 2 (kept).
	 */
	public static String getCanonicalName(String name, boolean quoted, int databaseType) {
		if (quoted || databaseType == 2) {
			return name;
		}
		return databaseType == 21 ? name.toLowerCase(Locale.ROOT) : name.toUpperCase(Locale.ROOT);
	}

	/** True for the table of a DROP TABLE statement. */
	public static boolean isDropTable(MIRElementNode node) {
		return node.getDestinationElementType() == 75 && isIn(node, "DROP");
	}

	/** True for the procedure of a CALL or EXEC statement. */
	public static boolean isInCallContext(MIROperationNode operation) {
		return isIn(operation, "CALL");
	}

	/** True for a function that stands as a table in a FROM clause. */
	public static boolean isInClassifierContext(MIROperationNode operation) {
		return isIn(operation, "FROM");
	}

	/** True when the node's owner is the statement or clause node of that name. */
	private static boolean isIn(MIRExpressionNode node, String clause) {
		return node.getParent() != null && node.getParent().getClass() == MIRExpressionNode.class && clause.equals(node.getParent().getName());
	}
}
