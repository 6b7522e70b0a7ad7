package message;

import java.io.File;
import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;

/**
 * What the parser hands on to the validator: the tokens and tree of a file
 * and the imports it declares.
 */
public class ParserInformation {
	private CommonTokenStream tokenStream;
	private CommonTree commonTree;
	private File parsedFile;
	private List imports;
	private List staticImports;

	public ParserInformation(CommonTokenStream tokenStream, CommonTree commonTree, File parsedFile,
			List imports, List staticImports) {
		this.tokenStream = tokenStream;
		this.commonTree = commonTree;
		this.parsedFile = parsedFile;
		this.imports = imports;
		this.staticImports = staticImports;
	}

	public CommonTokenStream getTokenStream() {
		return tokenStream;
	}

	public CommonTree getCommonTree() {
		return commonTree;
	}

	public File getParsedFile() {
		return parsedFile;
	}

	public List getImports() {
		return imports;
	}

	public List getStaticImports() {
		return staticImports;
	}
}
