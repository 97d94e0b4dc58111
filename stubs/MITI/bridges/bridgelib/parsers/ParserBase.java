// Stand-in for the SDK that the library is written against: the base of the bridges' SQL parsers.
package MITI.bridges.bridgelib.parsers;

import MITI.expression.analyzer.MIRExpressionAnalyzer;
import MITI.sdk.MIRDataPackage;

import java.util.logging.Logger;

/** An analyzer for one database type (1, 2 and 21 have rules of their own) and parser type. */
public class ParserBase extends MIRExpressionAnalyzer {
	private final int imvDatabaseType;
	private final int imvParserType;

	public ParserBase(Logger log, Object unused, int databaseType, int parserType) {
		super(log, 0, 0);
		imvDatabaseType = databaseType;
		imvParserType = parserType;
	}

	@Override
	public int getDatabaseType() {
		return imvDatabaseType;
	}

	public int getParserType() {
		return imvParserType;
	}

	/** The data package that a qualified name denotes; the base resolves none. */
	protected MIRDataPackage getDataPackage(QualifiedName name, boolean isFunction) {
		return null;
	}

	/** A qualified name of a data package or function. */
	public static class QualifiedName {
	}
}
