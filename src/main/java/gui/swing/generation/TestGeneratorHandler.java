/*
 * Drives validation and test generation for Java source files, whether started by the console
 * launcher or by UI events arriving on the shared EventBus. Each file goes through a chain of
 * futures: parsing in AntlrParserService, checking in AntlrValidatorService with a fresh symbol
 * table, then loading of the compiled class, after which ClassLoaderCallback stores the function
 * table, func tests and parameters. Generation adds a callback to the same chain that writes tests
 * with JavaTestWriterService when the result has no problems. Batches fan out over parallel
 * streams and can start on a cached thread pool, while each stage is submitted to a direct
 * executor.
 */
package gui.swing.generation;

import antlr.service.AntlrParserService;
import antlr.service.AntlrValidatorService;

import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import format.ClassNameFormat;

import gui.event.ButtonControlEvent;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.fx.generation.MainController;
import gui.model.UserInformation;
import gui.swing.selection.SPESTCheckboxFileTree;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;

import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

import manager.DataManagerFactory;
import manager.FileType;

import message.Message;

import org.clapper.util.io.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import symbol.table.generator.JavaSymbolTable;

import testing.generation.FuncTest;
import testing.generation.TestInformation;
import testing.generation.adapater.JavaTestWriterService;
import testing.generation.reflection.ReflexiveSupportServices;

import type.TypeUtiltiy;
import type.adapter.JavaTypeAdapter;

public class TestGeneratorHandler {
	private static final String INVALID_ROOT_DIRECTORY = "The root directory must be a valid file path.";
	private static final String INVALID_TEST_OUTPUT_DIRECTORY = "The test output directory must be a valid file path.";
	private static final String NO_ROOT_DIRECTORY = "The root directory is a required field.";
	private static final String NO_TEST_DIRECTORY = "The test output directory "
			+ " is a required field.";
	private static final String NO_FILES_SELECTED = "At least one file must be selected to validate or generate test files.";
	private static final String NO_CLASS_FILES = "No .class files were detected. Please verify that the project is compiled and that the root directory is correct.";

	/**
	 * Package-visible so that ClassLoaderCallback can log through it.
	 */
	static Logger logger = LoggerFactory.getLogger(TestGeneratorHandler.class);
	private TestGeneratorFrame testGeneratorFrame;
	private SPESTCheckboxFileTree spestCheckboxFileTree;
	/**
	 * Direct executor: submit runs the task on the calling thread before returning, so any future
	 * it returns is already complete. A CANCEL shuts it down, and fireUserAction replaces it on
	 * the next event.
	 */
	ListeningExecutorService listeningExecutorService = MoreExecutors
			.newDirectExecutorService();
	/**
	 * Cached pool used only to start the batch runnables of validate and generateJavaTests when
	 * isAsync is true.
	 */
	ListeningExecutorService asyncExecutorService = MoreExecutors
			.listeningDecorator(Executors.newCachedThreadPool());

	private EventBus eventBus = DataManagerFactory.getEventBus();

	@SuppressWarnings("unused")
	private MainController mc;

	public TestGeneratorHandler() {
		// Registering is what lets rootDirectoryChange, testDirectoryChange, fileSelectionChanged
		// and fireUserAction receive events posted to the shared bus.
		eventBus.register(this);
	}

	public void setController(MainController mc) {
		this.mc = mc;
		logger.debug("Should be disabled buttons");
	}

	public void setProgressBar(ProgressBar progressBar, Text progressText) {
	}

	public void showFrame() {
		// The frame is created on the first call and reused afterwards.
		if (testGeneratorFrame == null) {
			testGeneratorFrame = new TestGeneratorFrame();
		}

		testGeneratorFrame.setVisible(true);
	}

	public void validate(Collection<File> generateFiles, File rootDir,
			boolean isContract) {
		// UI entry point: the batch starts on the cached pool.
		validate(generateFiles, rootDir, isContract, true);
	}

	public void validate(Collection<File> generateFiles, File rootDir,
			boolean isContract, boolean isAsync) {
		Runnable runnable = () -> {
			// A null collection is rejected here, while null entries are filtered out below. A
			// null or missing root directory returns without logging.
			if (generateFiles == null) {
				logger.warn("Unable to validate due to null parameters");

				return;
			}

			if (rootDir == null || !rootDir.exists()) {
				return;
			}

			generateFiles
					.parallelStream()
					.filter(f -> f != null)
					.forEach(
							f -> {
								logger.debug("Validating: " + f);

								// Each file's future gets a callback that only logs, so warnings
								// and errors from one file never stop the others.
								Futures.addCallback(validate(rootDir, f,
										isContract),
										new FutureCallback<Message<TestInformation>>() {
											@Override
											public void onFailure(Throwable t) {
												logger.warn(
														"Unable to finish validating: ",
														t);
											}

											@Override
											public void onSuccess(
													Message<TestInformation> message) {
												logger.debug("Successful validation: "
														+ message
																.getParsedFile());

												if (message
														.containsProblems()) {
													message.getWarnings().forEach(w -> logger.warn(message.getParsedFile() + ": " + w));
													message.getErrors().forEach(e -> logger.warn(message.getParsedFile() + ": " + e));
												}
											}

										});

							});
		};

		// When isAsync is false, the whole batch, including every file's chain, runs on the
		// caller's thread before this method returns.
		if (isAsync) {
			asyncExecutorService.submit(runnable);
		} else {
			runnable.run();
		}
	}

	public ListenableFuture<Message<TestInformation>> validate(final File rootDir,
			final File generateFile, boolean isContract) {
		// Parsing runs at submit time on the calling thread. A missing file makes the constructor
		// throw inside the task, so this future fails, and so does every stage chained after it.
		ListenableFuture<Message> parserFuture = listeningExecutorService
				.submit(() -> new AntlrParserService(generateFile).call());

		// A new table per file, so symbols from one file never reach another file's validation.
		final JavaSymbolTable symbolTable = new JavaSymbolTable();

		final ReflexiveSupportServices reflexiveSupport = DataManagerFactory
				.getServiceManager().getReflexiveSupportService();

		AsyncFunction<Object, Message> parserCallback = new AsyncFunction<Object, Message>() {
			@Override
			public ListenableFuture<Message> apply(Object message)
					throws Exception {
				return listeningExecutorService.submit(new AntlrValidatorService(
						rootDir, generateFile, symbolTable, (Message) message));
			}
		};

		// Chains the validator's Message future after the parser's. A parsing failure skips the
		// validator and fails this future.
		ListenableFuture validatedFuture = Futures.transform(
				parserFuture, parserCallback);

		FutureCallback<Message<TestInformation>> callback = new FutureCallback<Message<TestInformation>>() {
			@Override
			public void onSuccess(final Message<TestInformation> result) {
				try {
					String path = result.getData().getParsedFile()
							.getCanonicalPath();

					// The class is looked up by the file's canonical path and imports. Storing
					// waits for that lookup through ClassLoaderCallback, with async set.
					ListenableFuture<Class<?>> classLoaderFuture = reflexiveSupport
							.getClassLoaderClass(path,
									result.getData().getImports());

					FutureCallback<Class<?>> classLoaderCallback = new ClassLoaderCallback(
							TestGeneratorHandler.this, true, result);

					Futures.addCallback(classLoaderFuture, classLoaderCallback);
				} catch (IOException e) {
					logger.warn("Unable to retrieve the filepath for: "
							+ result.getData().getParsedFile());
				}
			}

			@Override
			public void onFailure(Throwable t) {
				logger.warn("Unable to persist preconditions\n", t);
			}
		};

		Futures.addCallback(validatedFuture, callback);

		// Returned so callers can attach their own callbacks, as both batch methods do.
		return validatedFuture;
	}

	public void generateJavaTests(File rootDirectory,
			Collection<File> generateFiles, File testOutputDirectory,
			boolean isContract) {
		generateJavaTests(rootDirectory, generateFiles, testOutputDirectory,
				isContract, true);
	}

	public void generateJavaTests(File rootDirectory,
			Collection<File> generateFiles, File testOutputDirectory,
			boolean isContract, boolean isAsync) {
		Runnable runnable = () -> {
			// Only the root directory is checked for null here.
			if (rootDirectory == null) {
				logger.warn("Unable to validate due to null parameters");

				return;
			}

			generateFiles
					.parallelStream()
					.filter(f -> f != null)
					.forEach(
							generateFile -> {
								FutureCallback<Message<TestInformation>> callback = new FutureCallback<Message<TestInformation>>() {
									@Override
									public void onFailure(Throwable t) {
										logger.error("Failed to validate: "
												+ Throwables
														.getStackTraceAsString(t));
									}

									@Override
									public void onSuccess(
											final Message<TestInformation> message) {
										// Any warning or error in the combined parser and
										// validator message stops test writing for that file.
										if (message.containsProblems()) {
											logger.warn("Failed to generate test for: "
													+ message.getParsedFile());
										} else {
											try {
												TestInformation information = message
														.getData();
												String absolutePath = information
														.getParsedFile()
														.getCanonicalPath();
												String rootDirPath = information
														.getRootDirectory()
														.getCanonicalPath();
												Collection<FuncTest> funcTests = information
														.getFuncTests();
												Collection imports = information
														.getImports();
												String testOutPath = testOutputDirectory
														.getPath();

												// The source and root paths are canonical, but the
												// output path is used as given.
												JavaTestWriterService testWriter = new JavaTestWriterService(
														absolutePath,
														testOutPath,
														rootDirPath, imports,
														funcTests);

												// The writer runs on this thread through the direct
												// executor, and its result is neither awaited nor
												// inspected.
												listeningExecutorService
														.submit(testWriter);
											} catch (IOException e) {
												logger.warn("Failed to determine the path of: "
														+ message.getParsedFile());
											}
										}
									}
								};

								Futures.addCallback(
										validate(rootDirectory, generateFile,
												isContract), callback);
							});
		};

		if (isAsync) {
			asyncExecutorService.submit(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns the work instead of doing it, so ClassLoaderCallback can choose between running it
	 * inline and submitting it.
	 */
	final Runnable storeFuncTests(Class<?> clazz, Collection<FuncTest> funcTests) {
		return () -> DataManagerFactory.getFuncTestManager(FileType.JAVA).put(
				clazz, funcTests);
	}

	public Runnable storeParameters(final Class<?> clazz, final FuncTest test) {
		return () -> {
			final List parameters = test.getParameters();
			final List parameterClasses = TypeUtiltiy
					.getParameterClasses(parameters);

			final String identifier = test.getFunctionName();

			FutureCallback<Map<String, symbol.table.generator.Function>> callback = new FutureCallback<Map<String, symbol.table.generator.Function>>() {
				@Override
				public void onFailure(Throwable t) {
					logger.warn("Unable to retrieve function table", t);
				}

				@Override
				public void onSuccess(
						Map<String, symbol.table.generator.Function> funcTable) {
					// The Method is found by function name and resolved parameter classes. Its
					// mangled name is then the key into the function table, and the matching entry
					// receives the test's parameters and the adapted return type. A missing method
					// or missing entry leaves the table unchanged.
					Optional<Method> methodOptional = ReflexiveSupportServices
							.getMethod(clazz, identifier, parameterClasses);

					if (methodOptional.isPresent()) {
						symbol.table.generator.Function function = funcTable
								.get(ClassNameFormat.getMangledName(methodOptional.get()));

						if (function != null) {
							function.setParameters(parameters);

							function.setType(JavaTypeAdapter
									.getAdaptedType(methodOptional.get()
											.getReturnType()));
						}
					}
				}
			};

			// A class with no stored function table yields an empty map, so the callback finds
			// nothing to update. The future is already complete, so the callback runs at once on
			// this thread.
			ListenableFuture<Map<String, symbol.table.generator.Function>> parametersFuture = Futures
					.immediateFuture((Map<String, symbol.table.generator.Function>) DataManagerFactory
							.getFunctionTableManager(FileType.JAVA).get(clazz).orElse(new HashMap<>()));

			Futures.addCallback(parametersFuture, callback);
		};
	}

	@Subscribe
	public boolean rootDirectoryChange(RootDirectoryChangeEvent e) {
		if (e.getChangedInformation().getPath().isEmpty()) {
			return false;
		}

		if (!e.getChangedInformation().exists()) {
			return false;
		}

		return isCompiled(e.getChangedInformation());
	}

	@Subscribe
	public boolean testDirectoryChange(TestDirectoryChangeEvent e) {
		File testDirectory = e.getChangedInformation();

		// An empty path counts as acceptable here. For example, a path of "" returns true from
		// this method, but isGenerationReady checks for an empty path first and returns false
		// before reaching it.
		if (testDirectory.getPath().isEmpty() || testDirectory.exists()) {
			return true;
		}

		return false;
	}

	@Subscribe
	public boolean fileSelectionChanged(SPESTCheckboxFileTree spestCheckboxFileTree) {
		// Keeps the latest tree so that fireUserAction can read its selection later.
		this.spestCheckboxFileTree = spestCheckboxFileTree;
		Set<File> selectedFiles = spestCheckboxFileTree.getSelectedFiles();

		if (selectedFiles != null && !selectedFiles.isEmpty()) {
			return true;
		}

		return false;
	}

	@Subscribe
	public void fireUserAction(ButtonControlEvent evt) {
		UserInformation info = evt.getUserInformation();

		SPESTCheckboxFileTree spestCheckboxFileTree = this.spestCheckboxFileTree;
		File rootDirectory = new File(info.getRootDirectoryPath());
		File testDirectory = new File(info.getTestDirectoryPath());
		boolean isContract = info.isContract();

		// After a CANCEL, the next button event of any kind gets a new executor before it acts.
		if (listeningExecutorService.isShutdown()) {
			listeningExecutorService = MoreExecutors.newDirectExecutorService();
		}

		switch (evt.getButtonControl()) {
		case CANCEL:
			// Later submits to this executor are rejected until it is replaced.
			listeningExecutorService.shutdownNow();
			break;
		case VALIDATE:
			// Both branches use the tree stored by the last fileSelectionChanged, not a value from
			// the event.
			if (isValidationReady(spestCheckboxFileTree, rootDirectory)) {
				validate(spestCheckboxFileTree.getSelectedFiles(), rootDirectory, isContract);
			} else {
				logger.warn("Failed to start validation: bad user data");
			}
			break;
		case GENERATE:
			if (isGenerationReady(spestCheckboxFileTree, rootDirectory,
					testDirectory)) {
				generateJavaTests(rootDirectory,
						spestCheckboxFileTree.getSelectedFiles(),
						testDirectory, isContract);
			} else {
				logger.warn("Failed to start validation: bad user data");
			}
			break;
		default:
			break;
		}
	}

	private boolean isValidationReady(final SPESTCheckboxFileTree tree,
			final File rootDirectory) {

		// Calls the subscriber methods directly for their return values; fileSelectionChanged also
		// stores the tree again.
		return fileSelectionChanged(tree)
				&& rootDirectoryChange(new RootDirectoryChangeEvent(
						rootDirectory));
	}

	private boolean isGenerationReady(final SPESTCheckboxFileTree tree,
			final File rootDirectory, final File testOutputDirectory) {

		if (testOutputDirectory.getPath().isEmpty()) {
			return false;
		}

		return isValidationReady(tree, rootDirectory)
				&& testDirectoryChange(new TestDirectoryChangeEvent(
						testOutputDirectory));
	}

	/**
	 * Determines whether the given file is a .class file or a directory that
	 * contains one somewhere below it.
	 * 
	 * @param directory
	 *            - the file or directory to check
	 * @return true if a compiled .class file was found
	 */
	private boolean isCompiled(File directory) {
		boolean isValid = false;

		if (directory == null) {
			return false;
		}

		if (directory.isDirectory()) {
			File[] children = directory.listFiles();

			// listFiles returns null on an I/O error.
			if (children == null) {
				return false;
			}

			for (File file : children) {
				// Short-circuit: once one child is found compiled, the remaining siblings are not
				// searched. For a/{x.java, b/{Y.class}}, the result becomes true at b and stays
				// true.
				isValid = isValid || isCompiled(file);
			}

			return isValid;
		}

		// The comparison is case-sensitive, so Foo.class counts and Foo.CLASS does not. A name
		// with no extension gives null and therefore false.
		return FileUtil.getFileNameExtension(directory) != null
				&& FileUtil.getFileNameExtension(directory).equals("class");
	}
}
