package manager.service;

import antlr.service.AntlrParserService;
import antlr.service.AntlrValidatorService;

import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import manager.DataManagerFactory;
import manager.FileType;
import manager.JCSManager;

import message.Message;

import symbol.table.generator.JavaSymbolTable;

import testing.generation.FuncTest;
import testing.generation.TestInformation;

/**
 * Provides the func tests of a class: from the cache, else parsed and
 * validated from its source, then cached.
 */
public class JavaFuncTestManager implements Callable<Collection<FuncTest>> {
	private File root;
	private File source;
	private Class clazz;

	/**
	 * @param root
	 *            The root of the analysed project
	 * @param source
	 *            The source file of the class
	 * @param contract
	 *            Whether the specifications are contracts (the func tests
	 *            are the same either way)
	 * @param clazz
	 *            The class, null when unknown (nothing is cached then)
	 */
	public JavaFuncTestManager(File root, File source, boolean contract, Class clazz) {
		this.root = root;
		this.source = source;
		this.clazz = clazz;
	}

	/**
	 * @return The func tests of the class
	 */
	@Override
	public Collection<FuncTest> call() {
		JCSManager<Class, Collection<FuncTest>> funcTestManager = DataManagerFactory.getFuncTestManager(FileType.JAVA);
		Optional<Collection<FuncTest>> cached = clazz == null ? Optional.empty() : funcTestManager.get(clazz);
		if (cached.isPresent()) {
			return cached.get();
		}
		Message parsed = new AntlrParserService(source).call();
		Message message = new AntlrValidatorService(root, source, new JavaSymbolTable(), parsed).call();
		Collection<FuncTest> funcTests = ((TestInformation) message.getData()).getFuncTests();
		if (clazz != null) {
			funcTestManager.put(clazz, funcTests);
		}
		return funcTests;
	}
}
