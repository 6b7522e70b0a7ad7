/*
 * Holds what validation found for one parsed file: the file, its root directory, its func tests,
 * its imports and its symbol table. Each value is set once by the constructor and read back
 * through a getter.
 */
package testing.generation;

import java.io.File;
import java.util.Collection;

import symbol.table.generator.SymbolTable;

/**
 * What validation found in a file: its func tests, imports and symbol table.
 */
public class TestInformation {
	private File parsedFile;
	private File rootDirectory;
	private Collection<FuncTest> funcTests;
	private Collection imports;
	private SymbolTable symbolTable;

	/**
	 * No argument is checked and each is stored by reference, so a null argument comes back as
	 * null and callers share the collections.
	 */
	public TestInformation(File parsedFile, File rootDirectory, Collection<FuncTest> funcTests,
			Collection imports, SymbolTable symbolTable) {
		this.parsedFile = parsedFile;
		this.rootDirectory = rootDirectory;
		this.funcTests = funcTests;
		this.imports = imports;
		this.symbolTable = symbolTable;
	}

	public File getParsedFile() {
		return parsedFile;
	}

	public File getRootDirectory() {
		return rootDirectory;
	}

	public Collection<FuncTest> getFuncTests() {
		return funcTests;
	}

	public Collection getImports() {
		return imports;
	}

	public SymbolTable getSymbolTable() {
		return symbolTable;
	}
}
