// Stand-in for the SDK that the library is written against: the SQL and expression analyzer that drives the parsers' callbacks.
package MITI.expression.analyzer;

import MITI.MIRException;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConstantNode;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRElementNamePart;
import MITI.sdk.MIRElementNode;
import MITI.sdk.MIRExpression;
import MITI.sdk.MIRExpressionNode;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRObject;
import MITI.sdk.MIROperationNode;
import MITI.sdk.MIROperatorNode;
import MITI.sdk.MIRStatementNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Parses the expression of a feature map or the SQL of a classifier map into an expression tree, then
 * turns what the subclass's callbacks return into lineage. A small tokenizer and recursive-descent
 * parser for this SQL subset: SELECT items [INTO OUTFILE 'path'] FROM tables [[INNER|LEFT|RIGHT|FULL]
 * [OUTER] JOIN t ON c]* [WHERE c] [GROUP BY ...] [HAVING c] [ORDER BY e [ASC|DESC], ...]; INSERT INTO t
 * [(cols)] SELECT ...|VALUES (...)|EXEC p args; UPDATE t SET c = e, ... [WHERE c]; DELETE FROM t [WHERE c];
 * DROP TABLE t; CALL p(args); EXEC p args; and, for database type 21, UNLOAD ('query') TO 'path' [options].
 * Expressions take CASE [e] WHEN e THEN e ... [ELSE e] END, e [NOT] IN (e, ...) and e [NOT] BETWEEN e AND e.
 */
public class MIRExpressionAnalyzer {
	private static final String ERR_SYNTAX = "SYNTAX_ERROR";
	/** The lineage flag of a case-sensitive (quoted) name. */
	private static final int LINEAGE_CASE_SENSITIVE = 2;
	private static final Set<String> imvBuiltins = Set.of("ABS", "AVG", "CAST", "COALESCE", "CONCAT", "COUNT", "LENGTH", "LOWER", "MAX", "MIN", "NVL", "REPLACE", "ROUND", "SUBSTR", "SUBSTRING", "SUM", "TRIM", "UNLOAD", "UPPER");
	private static final Set<String> imvReserved = Set.of("ALL", "AND", "AS", "BY", "CASE", "CROSS", "DISTINCT", "FROM", "FULL", "GROUP", "HAVING", "INNER", "INTO", "IS", "JOIN", "LEFT", "LIKE", "NOT", "ON", "OR", "ORDER", "OUTER", "RIGHT", "SELECT", "SET", "UNION", "VALUES", "WHERE");
	/** Binary operators by rising precedence; NOT and IS [NOT] NULL go with the comparisons. */
	private static final List<List<String>> imvOperators = List.of(List.of("OR"), List.of("AND"), List.of("=", "<>", "!=", "<=", ">=", "<", ">", "LIKE"), List.of("+", "-", "||"), List.of("*", "/", "%"));
	private static final int COMPARISON = 2;

	protected MIRFeatureMap fm;
	protected MIRClassifierMap cm;
	private final Logger imvLog;
	private boolean imvFailed;

	/** maxAmp and maxCmt limit the substitutions and comments of the full analyzer; this one has no such limits. */
	public MIRExpressionAnalyzer(Logger log, int maxAmp, int maxCmt) {
		imvLog = log;
	}

	public int getDatabaseType() {
		return 0;
	}

	/** Marks the current parse failed. */
	protected void fail() {
		imvFailed = true;
	}

	//-----------------------
	// Callbacks: neutral here, the parsers override what they resolve.

	public void getSrcElements(MIRElementNode node, Collection<MIRClassifier> using, Collection<MIRElement> found) {
	}

	public void getSrcElements(LookupOptions options, Collection<MIRClassifier> using, Collection<MIRElement> found) {
		getSrcElements(options.getNode(), using, found);
	}

	/** Called after the arguments of a function that is not a built-in. */
	public void getSrcElements(MIROperationNode operation, Collection<MIRElement> found) {
	}

	public MIRFeature getDstFeature(MIRClassifier destination, LookupOptions options) {
		return null;
	}

	public MIRFeature getDstCondition(MIRClassifier destination) {
		return null;
	}

	/** The classifier map of a statement, in a text of several statements, that names a destination; or null. */
	public MIRClassifierMap getOutput(MIRElementNode node, Collection<MIRClassifier> using, byte outputType) {
		return null;
	}

	public void setDstClassifier(MIRElementNode node) {
	}

	public boolean isClassifierDefined(MIRClassifier classifier) {
		return false;
	}

	public boolean isStarCandidate(MIRFeature feature, boolean quoted) {
		return true;
	}

	public void setBuiltinOperation(MIROperationNode operation) {
	}

	/** Called before the arguments of a function that is not a built-in. */
	public void setUnknownOperation(MIROperationNode operation) {
	}

	/** Called before each statement; false skips it. */
	public boolean startStatement(MIRStatementNode statement) {
		return true;
	}

	public void setParsingError(String errorId, String message, String expression) {
		imvLog.warning(errorId + ": " + message + ", in '" + expression + "'");
	}

	/** A quoted name is case-sensitive. */
	public void setCollationLineageOption(MIRObject object, boolean quoted) {
		if (quoted)
			object.setLineageOption(LINEAGE_CASE_SENSITIVE);
	}

	//-----------------------
	// Lookups for the parsers.

	/** The first item whose name canonically equals the name, or null. */
	public Object getItem(String name, boolean quoted, Collection<?> items) {
		for (Object lcItem : items)
			if (matches((MIRObject) lcItem, name, quoted))
				return lcItem;
		return null;
	}

	/** The features of the classifiers whose names canonically equal the name. */
	public Collection<? extends MIRFeature> getFeatures(String name, boolean quoted, Collection<MIRClassifier> using) {
		List<MIRFeature> lcFeatures = new ArrayList<>();
		for (MIRClassifier lcClassifier : using)
			for (Object lcFeature : lcClassifier.getFeatures())
				if (matches((MIRObject) lcFeature, name, quoted))
					lcFeatures.add((MIRFeature) lcFeature);
		return lcFeatures;
	}

	private boolean matches(MIRObject object, String name, boolean quoted) {
		return canonical(object.getName(), false).equals(canonical(name, quoted));
	}

	private String canonical(String name, boolean quoted) {
		return MIRExpressionAnalyzerHelper.getCanonicalName(name, quoted, getDatabaseType());
	}

	/** The statement that holds the node. */
	public StatementMetaInfo getStatementMetaInfo(MIRElementNode node) {
		MIRObject lcNode = node;
		while (lcNode.getParent() != null && !(lcNode.getParent() instanceof MIRExpression))
			lcNode = lcNode.getParent();
		return new StatementMetaInfo(((MIRExpressionNode) lcNode).getOriginalText());
	}

	//-----------------------
	// Parsing.

	/** The feature map's operation is one expression; the features that its names stand for become the map's sources. */
	public boolean parse(MIRFeatureMap map) throws MIRException {
		fm = map;
		cm = null;
		imvFailed = false;
		String lcText = map.getOperation();
		if (lcText.isBlank())
			return true;
		MIRExpressionNode lcTop = new MIRExpressionNode();
		try {
			Reader lcReader = new Reader(lcText, tokenize(lcText, getDatabaseType() == 21));
			lcTop.addExpressionNode(lcReader.expression(0));
			lcReader.end();
		} catch (MIRException e) {
			setParsingError(ERR_SYNTAX, e.getMessage(), lcText);
			return false;
		}
		MIRExpression lcExpression = new MIRExpression();
		map.setExpression(lcExpression);
		addStatement(lcExpression, lcTop, "EXPRESSION", lcText.trim());
		List<MIRElement> lcFound = new ArrayList<>();
		resolve(lcTop, null, lcFound, 0);
		addSources(map, lcFound);
		return !imvFailed;
	}

	/** The classifier map's operation is SQL, statements split on ';'; the whole text is parsed before any callback. */
	public boolean parse(MIRClassifierMap map) throws MIRException {
		cm = map;
		fm = null;
		imvFailed = false;
		String lcText = map.getOperation();
		MIRExpression lcExpression = new MIRExpression();
		List<Statement> lcStatements = new ArrayList<>();
		try {
			List<Token> lcTokens = tokenize(lcText, getDatabaseType() == 21);
			for (int i = 0, lcFrom = 0; i < lcTokens.size(); i++) {
				Token lcToken = lcTokens.get(i);
				if (lcToken.kind() != 'e' && !lcToken.is(";"))
					continue;
				if (i > lcFrom) {
					List<Token> lcStatement = new ArrayList<>(lcTokens.subList(lcFrom, i));
					lcStatement.add(new Token('e', "", lcToken.start(), lcToken.start()));
					lcStatements.add(new Reader(lcText, lcStatement).statement(lcExpression));
				}
				lcFrom = i + 1;
			}
		} catch (MIRException e) {
			setParsingError(ERR_SYNTAX, e.getMessage(), lcText);
			return false;
		}
		map.setExpression(lcExpression);
		for (Statement lcStatement : lcStatements)
			if (startStatement(lcStatement.node))
				run(lcStatement, lcStatements.size() > 1);
		return !imvFailed;
	}

	/** Adds a statement to the expression: its top node, which the expression owns, and a statement node that references it. */
	private static MIRStatementNode addStatement(MIRExpression expression, MIRExpressionNode top, String kind, String text) {
		top.setName(kind);
		top.setOriginalText(text);
		expression.addExpressionNode(top);
		return addStatementNode(expression, top);
	}

	private static MIRStatementNode addStatementNode(MIRExpression expression, MIRExpressionNode top) {
		MIRStatementNode lcStatement = new MIRStatementNode();
		lcStatement.setOriginalText(top.getOriginalText());
		lcStatement.addReferencedExpressionNode(top);
		expression.addStatementNode(lcStatement);
		return lcStatement;
	}

	//-----------------------
	// Lineage of a statement.

	private void run(Statement s, boolean multi) {
		List<MIRClassifier> lcNone = new ArrayList<>();
		if (s.target != null && !multi)
			setDstClassifier(s.target);
		else if (s.target != null) {
			// the statement's own map gets an expression whose one statement is this one
			MIRClassifierMap lcMap = getOutput(s.target, lcNone, (byte) 2);
			if (lcMap != null) {
				cm = lcMap;
				lcMap.setExpression(new MIRExpression());
				addStatementNode(lcMap.getExpression(), s.top);
			}
		}
		if (s.file != null) {
			List<MIRElement> lcFound = new ArrayList<>();
			getSrcElements(new LookupOptions(s.file, last(s.file).getName(), true, 0, false, false), lcNone, lcFound);
			for (Object lcFile : lcFound)
				cm.addDestinationClassifier((MIRClassifier) lcFile);
		}
		for (Table lcTable : s.tables) {
			List<MIRElement> lcFound = new ArrayList<>();
			if (lcTable.node instanceof MIRElementNode)
				getSrcElements(new LookupOptions((MIRElementNode) lcTable.node, false), lcNone, lcFound);
			else
				resolve(lcTable.node, null, lcFound, 0);
			for (Object lcObject : lcFound) {
				if (!(lcObject instanceof MIRClassifier))
					continue;
				lcTable.classifiers.add((MIRClassifier) lcObject);
				if (!cm.containsSourceClassifier((MIRClassifier) lcObject))
					cm.addSourceClassifier((MIRClassifier) lcObject);
			}
		}
		MIRClassifier lcDestination = cm.getDestinationClassifier();
		// the listed columns of an INSERT ... EXEC become features before the procedure maps them
		for (int i = 0; lcDestination != null && i < s.columns.size(); i++)
			getDstFeature(lcDestination, new LookupOptions(s.columns.get(i), last(s.columns.get(i)).getName(), last(s.columns.get(i)).getQuoted(), i + 1, false, false));
		if (s.call != null)
			resolve(s.call, null, new ArrayList<>(), 0);
		int lcPosition = 0;
		for (Item lcItem : s.items) {
			if (isStar(lcItem.node)) {
				lcPosition = star((MIRElementNode) lcItem.node, s.tables, lcDestination, lcPosition);
				continue;
			}
			List<MIRElement> lcFound = new ArrayList<>();
			resolve(lcItem.node, s.tables, lcFound, ++lcPosition);
			// the destination: the insert or SET column, else the alias, else the column's own name, else by position
			MIRElementNamePart lcName = lcItem.column != null ? last(lcItem.column) : lcItem.alias;
			if (lcName == null && lcItem.node instanceof MIRElementNode && last((MIRElementNode) lcItem.node).getSourceElementType() == 77)
				lcName = last((MIRElementNode) lcItem.node);
			LookupOptions lcOptions = lcName == null ? new LookupOptions(null, "", false, lcPosition, true, false) : new LookupOptions(lcItem.column, lcName.getName(), lcName.getQuoted(), lcPosition, false, false);
			if (lcDestination != null)
				addFeatureMap(getDstFeature(lcDestination, lcOptions), lcFound, lcItem.text);
		}
		if (!s.conditions.isEmpty()) {
			List<MIRElement> lcFound = new ArrayList<>();
			List<String> lcTexts = new ArrayList<>();
			for (Item lcCondition : s.conditions) {
				resolve(lcCondition.node, s.tables, lcFound, 0);
				lcTexts.add(lcCondition.text);
			}
			if (lcDestination != null)
				addFeatureMap(getDstCondition(lcDestination), lcFound, String.join(" AND ", lcTexts));
		}
	}

	/**
	 * A "*" or "t.*": the features of each defined table one by one, then one "*" to "*" map for the
	 * tables that are not defined or have no such features. Returns the last position used.
	 */
	private int star(MIRElementNode node, List<Table> tables, MIRClassifier destination, int position) {
		List<MIRElementNamePart> lcParts = node.getElementNamePartByPosition();
		boolean lcQuoted = lcParts.size() > 1 && lcParts.get(lcParts.size() - 2).getQuoted();
		List<MIRClassifier> lcRest = new ArrayList<>();
		for (MIRClassifier lcClassifier : using(node, tables)) {
			boolean lcExpanded = false;
			if (isClassifierDefined(lcClassifier)) {
				for (Object lcObject : lcClassifier.getFeatures().toArray()) {
					MIRFeature lcFeature = (MIRFeature) lcObject;
					if (lcFeature.hasLineageOption(256) || !isStarCandidate(lcFeature, lcQuoted))
						continue;
					lcExpanded = true;
					position++;
					if (destination != null)
						addFeatureMap(getDstFeature(destination, new LookupOptions(null, lcFeature.getName(), lcFeature.hasLineageOption(LINEAGE_CASE_SENSITIVE), position, false, false)), List.of(lcFeature), lcFeature.getName());
				}
			}
			if (!lcExpanded)
				lcRest.add(lcClassifier);
		}
		if (!lcRest.isEmpty()) {
			LookupOptions lcStar = new LookupOptions(node, "*", lcQuoted, ++position, false, true);
			List<MIRElement> lcFound = new ArrayList<>();
			getSrcElements(lcStar, lcRest, lcFound);
			if (destination != null)
				addFeatureMap(getDstFeature(destination, lcStar), lcFound, "*");
		}
		return position;
	}

	/** The features found become sources of the destination feature's map, a new one if it has none yet. */
	private void addFeatureMap(MIRFeature destination, Collection<? extends MIRElement> sources, String operation) {
		if (destination == null)
			return;
		MIRFeatureMap lcMap = destination.getDestinationOfFeatureMap();
		if (lcMap == null) {
			lcMap = new MIRFeatureMap();
			lcMap.setOperation(operation);
			lcMap.addDestinationFeature(destination);
			cm.addFeatureMap(lcMap);
		}
		addSources(lcMap, sources);
	}

	/** The elements found may hold classifiers too: only the features become sources. */
	private static void addSources(MIRFeatureMap map, Collection<? extends MIRElement> found) {
		for (Object lcObject : found)
			if (lcObject instanceof MIRFeature && !map.containsSourceFeature((MIRFeature) lcObject))
				map.addSourceFeature((MIRFeature) lcObject);
	}

	/** Resolves the column names and function calls of an expression, adding what they stand for to found. */
	private void resolve(MIRExpressionNode node, List<Table> tables, Collection<MIRElement> found, int position) {
		if (node instanceof MIRElementNode) {
			MIRElementNode lcNode = (MIRElementNode) node;
			if (lcNode.getDestinationElementType() == 77)
				getSrcElements(new LookupOptions(lcNode, last(lcNode).getName(), last(lcNode).getQuoted(), position, false, false), using(lcNode, tables), found);
			return;
		}
		MIROperationNode lcOperation = node instanceof MIROperationNode ? (MIROperationNode) node : null;
		List<MIRElementNamePart> lcParts = lcOperation == null ? null : lcOperation.getElementNamePartByPosition();
		boolean lcUnknown = lcParts != null && !(lcParts.size() == 1 && imvBuiltins.contains(lcParts.get(0).getName().toUpperCase(Locale.ROOT)));
		if (lcUnknown)
			setUnknownOperation(lcOperation);
		else if (lcOperation != null)
			setBuiltinOperation(lcOperation);
		// an unknown function gets what its arguments stand for, and may replace it
		Collection<MIRElement> lcFound = lcUnknown ? new ArrayList<>() : found;
		for (MIRExpressionNode lcChild : node.getExpressionNodeByPosition())
			resolve(lcChild, tables, lcFound, position);
		if (lcUnknown) {
			getSrcElements(lcOperation, lcFound);
			found.addAll(lcFound);
		}
	}

	/** The classifiers to look a name up in: those of all tables in scope, or of those that its qualifier names. */
	private List<MIRClassifier> using(MIRElementNode node, List<Table> tables) {
		List<MIRClassifier> lcUsing = new ArrayList<>();
		List<MIRElementNamePart> lcParts = node.getElementNamePartByPosition();
		MIRElementNamePart lcQualifier = lcParts.size() < 2 ? null : lcParts.get(lcParts.size() - 2);
		for (Table lcTable : tables == null ? List.<Table>of() : tables)
			if (lcQualifier == null || same(lcQualifier, lcTable.alias) || same(lcQualifier, lcTable.name.get(lcTable.name.size() - 1)))
				lcUsing.addAll(lcTable.classifiers);
		return lcUsing;
	}

	private boolean same(MIRElementNamePart part, MIRElementNamePart other) {
		return other != null && canonical(part.getName(), part.getQuoted()).equals(canonical(other.getName(), other.getQuoted()));
	}

	/** True for a "*" or "t.*" name. */
	private static boolean isStar(MIRExpressionNode node) {
		return node instanceof MIRElementNode && !last((MIRElementNode) node).getQuoted() && last((MIRElementNode) node).getName().equals("*");
	}

	static MIRElementNamePart last(MIRElementNode node) {
		List<MIRElementNamePart> lcParts = node.getElementNamePartByPosition();
		return lcParts.get(lcParts.size() - 1);
	}

	//-----------------------
	// Parsed statements.

	/** A parsed statement: its nodes by role. */
	private static final class Statement {
		final MIRExpressionNode top = new MIRExpressionNode();
		MIRStatementNode node;
		MIRElementNode target;
		MIRElementNode file;
		MIROperationNode call;
		final List<Table> tables = new ArrayList<>();
		final List<Item> items = new ArrayList<>();
		final List<Item> conditions = new ArrayList<>();
		/** The listed columns of an INSERT ... EXEC. */
		final List<MIRElementNode> columns = new ArrayList<>();
	}

	/** A table in scope: a name or a table function, its alias and the classifiers that it resolved to. */
	private static final class Table {
		MIRExpressionNode node;
		List<MIRElementNamePart> name;
		MIRElementNamePart alias;
		final List<MIRClassifier> classifiers = new ArrayList<>();
	}

	/** A select item, VALUES value, SET value or condition, with its insert or SET column and its alias. */
	private static final class Item {
		MIRExpressionNode node;
		String text;
		MIRElementNode column;
		MIRElementNamePart alias;
	}

	/** kind: 'w' word, 'q' quoted name, 's' string, 'n' number, 'p' parameter, 'o' operator, 'e' end. */
	private record Token(char kind, String text, int start, int end) {
		boolean is(String word) {
			return (kind == 'o' && text.equals(word)) || (kind == 'w' && text.equalsIgnoreCase(word));
		}
	}

	/** With backslashes (database type 21), \' in a string stands for a quote, as '' does. */
	private static List<Token> tokenize(String text, boolean backslashes) throws MIRException {
		List<Token> lcTokens = new ArrayList<>();
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			char lcNext = i + 1 < text.length() ? text.charAt(i + 1) : 0;
			int lcStart = i;
			char lcKind = 'o';
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (text.startsWith("--", i) || text.startsWith("/*", i)) {
				i = c == '/' ? closing(text, i + 2, "*/") : text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
				continue;
			} else if (Character.isLetter(c) || c == '_') {
				i = word(text, i + 1);
				lcKind = 'w';
			} else if (Character.isDigit(c)) {
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				lcKind = 'n';
			} else if (c == '\'') {
				for (i++; i < text.length() && (text.charAt(i) != '\'' || text.startsWith("''", i)); i++)
					if ((backslashes && text.charAt(i) == '\\') || text.startsWith("''", i))
						i++;
				i = closing(text, i, "'");
				lcKind = 's';
			} else if (c == '"' || c == '`' || c == '[') {
				i = closing(text, i + 1, c == '[' ? "]" : String.valueOf(c));
				lcKind = 'q';
			} else if (c == '?' || ("@:$".indexOf(c) >= 0 && isWordChar(lcNext))) {
				// ?, ?1, :1, $1, :p, @p, $$V
				i = word(text, i + 1);
				lcKind = 'p';
			} else if (List.of("<>", "!=", "<=", ">=", "||").contains(text.substring(i, Math.min(i + 2, text.length()))))
				i += 2;
			else if ("=<>+-*/%(),.;".indexOf(c) >= 0)
				i++;
			else
				throw new MIRException("Unexpected character '" + c + "' at " + i);
			lcTokens.add(new Token(lcKind, text.substring(lcStart, i), lcStart, i));
		}
		lcTokens.add(new Token('e', "", text.length(), text.length()));
		return lcTokens;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
	}

	private static int word(String text, int from) {
		while (from < text.length() && isWordChar(text.charAt(from)))
			from++;
		return from;
	}

	/** The index after the closing text. */
	private static int closing(String text, int from, String close) throws MIRException {
		int lcEnd = text.indexOf(close, from);
		if (lcEnd < 0)
			throw new MIRException("Missing " + close + " after " + from);
		return lcEnd + close.length();
	}

	/** The recursive-descent parser of one statement or expression. */
	private final class Reader {
		private final String imvText;
		private final List<Token> imvTokens;
		private int imvIndex;

		Reader(String text, List<Token> tokens) {
			imvText = text;
			imvTokens = tokens;
		}

		private Token peek() {
			return imvTokens.get(imvIndex);
		}

		private Token next() throws MIRException {
			if (peek().kind() == 'e')
				throw unexpected();
			return imvTokens.get(imvIndex++);
		}

		private boolean accept(String text) {
			boolean lcAccepted = peek().is(text);
			if (lcAccepted)
				imvIndex++;
			return lcAccepted;
		}

		private void expect(String text) throws MIRException {
			if (!accept(text))
				throw unexpected();
		}

		void end() throws MIRException {
			if (peek().kind() != 'e')
				throw unexpected();
		}

		private MIRException unexpected() {
			Token lcToken = peek();
			return new MIRException(lcToken.kind() == 'e' ? "Unexpected end at " + lcToken.start() : "Unexpected '" + lcToken.text() + "' at " + lcToken.start());
		}

		/** The text from the token at that index to the last token read. */
		private String text(int from) {
			return imvText.substring(imvTokens.get(from).start(), imvTokens.get(imvIndex - 1).end());
		}

		Statement statement(MIRExpression expression) throws MIRException {
			Statement s = new Statement();
			String lcText = imvText.substring(peek().start(), imvTokens.get(imvTokens.size() - 2).end());
			String lcKind = peek().text().toUpperCase(Locale.ROOT);
			if (accept("SELECT"))
				select(s);
			else if (accept("INSERT")) {
				expect("INTO");
				s.target = name(s.top, (short) 75);
				List<MIRElementNode> lcColumns = new ArrayList<>();
				if (accept("(")) {
					do
						lcColumns.add(name(s.top, (short) 77));
					while (accept(","));
					expect(")");
				}
				if (accept("VALUES")) {
					expect("(");
					do
						item(s);
					while (accept(","));
					expect(")");
				} else if (accept("EXEC") || accept("EXECUTE") || accept("CALL")) {
					// the procedure stands in a call clause
					MIRExpressionNode lcCall = new MIRExpressionNode();
					lcCall.setName("CALL");
					s.top.addExpressionNode(lcCall);
					call(s, lcCall);
					s.columns.addAll(lcColumns);
				} else {
					expect("SELECT");
					select(s);
				}
				for (int i = 0; i < lcColumns.size() && i < s.items.size(); i++)
					s.items.get(i).column = lcColumns.get(i);
			} else if (accept("UPDATE") || accept("DELETE")) {
				// the target is the table in scope too
				if (lcKind.equals("DELETE"))
					accept("FROM");
				Table lcTable = new Table();
				lcTable.node = s.target = name(s.top, (short) 75);
				lcTable.name = s.target.getElementNamePartByPosition();
				lcTable.alias = alias();
				s.tables.add(lcTable);
				if (lcKind.equals("UPDATE")) {
					expect("SET");
					do {
						MIRElementNode lcColumn = name(s.top, (short) 77);
						expect("=");
						item(s).column = lcColumn;
					} while (accept(","));
				}
				if (accept("WHERE"))
					condition(s);
			} else if (accept("DROP")) {
				expect("TABLE");
				s.target = name(s.top, (short) 75);
			} else if (accept("CALL") || accept("EXEC") || accept("EXECUTE")) {
				lcKind = "CALL";
				call(s, s.top);
			} else if (getDatabaseType() == 21 && peek().is("UNLOAD")) {
				// UNLOAD ('query') TO 'path': the arguments SELECT = 'query' and TO = 'path'
				s.call = new MIROperationNode(next().text(), new ArrayList<>(List.of(new MIRElementNamePart(lcKind, false, (short) 0))));
				s.top.addExpressionNode(s.call);
				expect("(");
				s.call.addExpressionNode(assignment("SELECT", string()));
				expect(")");
				expect("TO");
				s.call.addExpressionNode(assignment("TO", string()));
				// the options that may follow name no data
				imvIndex = imvTokens.size() - 1;
			} else
				throw unexpected();
			end();
			s.node = addStatement(expression, s.top, lcKind, lcText);
			return s;
		}

		/** The procedure of a CALL or EXEC, with its arguments, in parentheses or not. */
		private void call(Statement s, MIRExpressionNode owner) throws MIRException {
			int lcStart = imvIndex;
			List<MIRElementNamePart> lcParts = names(false);
			s.call = new MIROperationNode(text(lcStart), lcParts);
			owner.addExpressionNode(s.call);
			if (peek().is("("))
				arguments(s.call);
			for (; peek().kind() != 'e'; accept(","))
				s.call.addExpressionNode(expression(0));
		}

		private void select(Statement s) throws MIRException {
			if (!accept("DISTINCT"))
				accept("ALL");
			do
				item(s);
			while (accept(","));
			outfile(s);
			if (accept("FROM")) {
				MIRExpressionNode lcFrom = new MIRExpressionNode();
				lcFrom.setName("FROM");
				s.top.addExpressionNode(lcFrom);
				do {
					table(s, lcFrom);
					if (accept("ON"))
						condition(s);
				} while (accept(",") || join());
			}
			if (accept("WHERE"))
				condition(s);
			by(s, "GROUP");
			if (accept("HAVING"))
				condition(s);
			by(s, "ORDER");
			outfile(s);
		}

		/** GROUP BY or ORDER BY: expressions that the statement's top node keeps, mapped to nothing. */
		private void by(Statement s, String clause) throws MIRException {
			if (!accept(clause))
				return;
			expect("BY");
			do {
				s.top.addExpressionNode(expression(0));
				if (!accept("ASC"))
					accept("DESC");
			} while (accept(","));
		}

		private boolean join() throws MIRException {
			boolean lcJoin = accept("INNER") || accept("CROSS") || accept("LEFT") || accept("RIGHT") || accept("FULL");
			if (lcJoin) {
				accept("OUTER");
				expect("JOIN");
			}
			return lcJoin || accept("JOIN");
		}

		private void outfile(Statement s) throws MIRException {
			if (s.file != null || !accept("INTO"))
				return;
			expect("OUTFILE");
			Token lcPath = string();
			String lcName = lcPath.text().substring(1, lcPath.text().length() - 1).replace("''", "'");
			s.file = new MIRElementNode(lcPath.text(), new ArrayList<>(List.of(new MIRElementNamePart(lcName, true, (short) 0))), (short) 209);
			s.top.addExpressionNode(s.file);
		}

		/** A table name, or a table function, with its alias. */
		private void table(Statement s, MIRExpressionNode from) throws MIRException {
			Table lcTable = new Table();
			int lcStart = imvIndex;
			lcTable.name = names(false);
			lcTable.node = peek().is("(") ? arguments(new MIROperationNode(text(lcStart), lcTable.name)) : element(lcTable.name, lcStart, (short) 75);
			from.addExpressionNode(lcTable.node);
			lcTable.alias = alias();
			s.tables.add(lcTable);
		}

		/** A table (75) or column (77) name that the statement's top node owns. */
		private MIRElementNode name(MIRExpressionNode top, short type) throws MIRException {
			int lcStart = imvIndex;
			MIRElementNode lcNode = element(names(false), lcStart, type);
			top.addExpressionNode(lcNode);
			return lcNode;
		}

		private Item item(Statement s) throws MIRException {
			Item lcItem = new Item();
			int lcStart = imvIndex;
			lcItem.node = accept("*") ? element(new ArrayList<>(List.of(new MIRElementNamePart("*", false, (short) 0))), lcStart, (short) 77) : expression(0);
			lcItem.text = text(lcStart);
			if (!isStar(lcItem.node))
				lcItem.alias = alias();
			s.top.addExpressionNode(lcItem.node);
			s.items.add(lcItem);
			return lcItem;
		}

		private void condition(Statement s) throws MIRException {
			Item lcCondition = new Item();
			int lcStart = imvIndex;
			lcCondition.node = expression(0);
			lcCondition.text = text(lcStart);
			s.top.addExpressionNode(lcCondition.node);
			s.conditions.add(lcCondition);
		}

		private MIRElementNamePart alias() throws MIRException {
			boolean lcAs = accept("AS");
			if (isName(peek()))
				return part(next());
			if (lcAs)
				throw unexpected();
			return null;
		}

		private boolean isName(Token token) {
			return token.kind() == 'q' || (token.kind() == 'w' && !imvReserved.contains(token.text().toUpperCase(Locale.ROOT)));
		}

		private MIRElementNamePart part(Token token) {
			boolean lcQuoted = token.kind() == 'q';
			return new MIRElementNamePart(lcQuoted ? token.text().substring(1, token.text().length() - 1) : token.text(), lcQuoted, (short) 0);
		}

		private Token string() throws MIRException {
			if (peek().kind() != 's')
				throw unexpected();
			return next();
		}

		private MIROperatorNode assignment(String name, Token value) {
			return new MIROperatorNode("=", new MIRElementNode(name, new ArrayList<>(List.of(new MIRElementNamePart(name, false, (short) 0))), (short) 24), new MIRConstantNode(value.text()));
		}

		/** The parts of a dotted name; in an expression a star part may end it. */
		private List<MIRElementNamePart> names(boolean star) throws MIRException {
			List<MIRElementNamePart> lcParts = new ArrayList<>();
			do {
				if (isName(peek()))
					lcParts.add(part(next()));
				else if (star && !lcParts.isEmpty() && accept("*")) {
					lcParts.add(new MIRElementNamePart("*", false, (short) 0));
					break;
				} else
					throw unexpected();
			} while (accept("."));
			return lcParts;
		}

		/** A name node; the last part of a table or column name gets the name's type as its source type. */
		private MIRElementNode element(List<MIRElementNamePart> parts, int from, short type) {
			MIRElementNamePart lcLast = parts.get(parts.size() - 1);
			parts.set(parts.size() - 1, new MIRElementNamePart(lcLast.getName(), lcLast.getQuoted(), type));
			return new MIRElementNode(text(from), parts, type);
		}

		/** The arguments of a call, from its "(". */
		private MIROperationNode arguments(MIROperationNode operation) throws MIRException {
			expect("(");
			if (accept(")"))
				return operation;
			accept("DISTINCT");
			do {
				operation.addExpressionNode(accept("*") ? new MIRConstantNode("*") : expression(0));
				// the type of a CAST names no data
				if (operation.getName().equalsIgnoreCase("CAST") && accept("AS")) {
					next();
					if (accept("("))
						while (!accept(")"))
							next();
				}
			} while (accept(","));
			expect(")");
			return operation;
		}

		/** An expression of the binary operators from that precedence level on. */
		MIRExpressionNode expression(int level) throws MIRException {
			if (level == imvOperators.size())
				return unary();
			MIRExpressionNode lcLeft = level == COMPARISON && accept("NOT") ? new MIROperatorNode("NOT", null, expression(level)) : expression(level + 1);
			while (true) {
				Token lcToken = peek();
				if (imvOperators.get(level).stream().anyMatch(lcToken::is)) {
					next();
					lcLeft = new MIROperatorNode(lcToken.text().toUpperCase(Locale.ROOT), lcLeft, expression(level + 1));
				} else if (level == COMPARISON && accept("IS")) {
					String lcOperator = accept("NOT") ? "IS NOT NULL" : "IS NULL";
					expect("NULL");
					lcLeft = new MIROperatorNode(lcOperator, lcLeft, null);
				} else if (level == COMPARISON && (lcToken.is("NOT") || lcToken.is("IN") || lcToken.is("BETWEEN"))) {
					lcLeft = range(lcLeft);
				} else
					return lcLeft;
			}
		}

		/** [NOT] IN (e, ...), the list a node of its own; [NOT] BETWEEN e AND e, the bounds under an AND. */
		private MIROperatorNode range(MIRExpressionNode left) throws MIRException {
			String lcNot = accept("NOT") ? "NOT " : "";
			MIRExpressionNode lcRight;
			if (accept("IN")) {
				lcRight = new MIRExpressionNode();
				expect("(");
				do
					lcRight.addExpressionNode(expression(0));
				while (accept(","));
				expect(")");
				return new MIROperatorNode(lcNot + "IN", left, lcRight);
			}
			expect("BETWEEN");
			lcRight = expression(COMPARISON + 1);
			expect("AND");
			return new MIROperatorNode(lcNot + "BETWEEN", left, new MIROperatorNode("AND", lcRight, expression(COMPARISON + 1)));
		}

		/** CASE [e] WHEN e THEN e ... [ELSE e] END: one node that holds all its parts, from its CASE. */
		private MIRExpressionNode caseExpression(int from) throws MIRException {
			MIRExpressionNode lcCase = new MIRExpressionNode();
			lcCase.setName("CASE");
			if (!peek().is("WHEN"))
				lcCase.addExpressionNode(expression(0));
			expect("WHEN");
			do {
				lcCase.addExpressionNode(expression(0));
				expect("THEN");
				lcCase.addExpressionNode(expression(0));
			} while (accept("WHEN"));
			if (accept("ELSE"))
				lcCase.addExpressionNode(expression(0));
			expect("END");
			lcCase.setOriginalText(text(from));
			return lcCase;
		}

		private MIRExpressionNode unary() throws MIRException {
			Token lcToken = peek();
			int lcStart = imvIndex;
			if (accept("-") || accept("+"))
				return new MIROperatorNode(lcToken.text(), null, unary());
			if (accept("(")) {
				MIRExpressionNode lcNode = expression(0);
				expect(")");
				return lcNode;
			}
			if (accept("CASE"))
				return caseExpression(lcStart);
			if (lcToken.kind() == 'n' || lcToken.kind() == 's' || (lcToken.kind() == 'w' && Set.of("NULL", "TRUE", "FALSE").contains(lcToken.text().toUpperCase(Locale.ROOT))))
				return new MIRConstantNode(next().text());
			// a parameter or task variable, left for the parser to recognise
			if (lcToken.kind() == 'p')
				return new MIRElementNode(next().text(), new ArrayList<>(List.of(new MIRElementNamePart(lcToken.text(), false, (short) 0))), (short) 77);
			List<MIRElementNamePart> lcParts = names(true);
			return peek().is("(") ? arguments(new MIROperationNode(text(lcStart), lcParts)) : element(lcParts, lcStart, (short) 77);
		}
	}
}
