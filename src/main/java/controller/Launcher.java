/*
 * Command-line entry point that validates source files, or generates tests for them, where the
 * files are given as plain arguments. It parses options with JewelCli, sets the log4j root level,
 * and prompts on standard input until the source and test directories exist, returning quietly
 * when input ends. The TestGeneratorHandler is created first because its constructor registers it
 * on the shared EventBus, which then receives the root directory change. The handler's work runs
 * synchronously here with the contract flag set.
 */
package controller;

import com.google.common.eventbus.EventBus;
import com.lexicalscope.jewel.cli.ArgumentValidationException;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import gui.event.RootDirectoryChangeEvent;
import gui.fx.generation.MainController;
import gui.swing.generation.TestGeneratorHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import manager.DataManagerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.LoggerFactory;

public class Launcher {

	private MainController mainController;

	public static void main(String[] args) {
		EventBus eventBus = DataManagerFactory.getEventBus();
		TestGeneratorHandler testGeneratorHandler = new TestGeneratorHandler();

		try {
			MainOptions options = CliFactory.parseArguments(MainOptions.class, args);
			// Level.toLevel falls back to WARN when no level is given (the option defaults to
			// null) or when the text names no known level.
			LogManager.getRootLogger().setLevel(Level.toLevel(options.getLevel(), Level.WARN));

			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader reader = new BufferedReader(isr);

			File rootDir = new File(options.getSourceDirectory());
			File testDir = new File(options.getTestDirectory());

			ArrayList<File> files = new ArrayList<>();

			// Repeats until the path names an existing directory. End of input, where readLine
			// returns null, ends the program without processing anything.
			while (!rootDir.exists() || !rootDir.isDirectory()) {
				System.out.println("Please enter the Source Root Directory file path: ");
				String path = reader.readLine();
				if (path == null) {
					return;
				}
				rootDir = new File(path);

				if (!rootDir.exists() || !rootDir.isDirectory()) {
					System.err.println("The root directory entered did not exist or was not a directory.");
				}
			}

			// Posted only after the root directory is confirmed, so subscribers always receive a
			// path that exists.
			eventBus.post(new RootDirectoryChangeEvent(rootDir));

			while (!testDir.exists() || !testDir.isDirectory()) {
				System.out.println("Please enter the Test Output Directory file path: ");
				String path = reader.readLine();
				if (path == null) {
					return;
				}
				testDir = new File(path);

				if (!testDir.exists() || !testDir.isDirectory()) {
					System.err.println("The test output directory entered did not exist or was not a directory.");
				}
			}

			// With no trailing arguments the list is empty and zero files are processed.
			List<String> filePaths = options.getFiles() == null ? Collections.emptyList() : options.getFiles();
			filePaths.stream().map(File::new).forEach(files::add);

			System.out.println("Processing " + files.size() + " files");

			files.stream().map(File::getPath).forEach(System.out::println);

			// Validation wins when both flags are given. The false argument makes the handler run
			// the whole batch on this thread.
			if (options.isValidate()) {
				testGeneratorHandler.validate(files, rootDir, true, false);
			} else if (options.isGenerate()) {
				testGeneratorHandler.generateJavaTests(rootDir, files, testDir, true, false);
			} else {
				System.err.println("Neither generate nor validate were specified as options, doing nothing");
			}

			LoggerFactory.getLogger(Launcher.class).debug("Finished!");
		} catch (ArgumentValidationException e) {
			System.err.println(e.getMessage());
			// A fresh Cli is built only to print the usage text after the argument error.
			Cli<MainOptions> parser = CliFactory.createCli(MainOptions.class);
			System.err.println(parser.getHelpMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public interface MainOptions {

		@Option(shortName = "s", longName = "source")
		String getSourceDirectory();

		@Option(shortName = "t", longName = "test")
		String getTestDirectory();

		@Option(shortName = "v", longName = "validate")
		boolean isValidate();

		@Option(shortName = "g", longName = "generate")
		boolean isGenerate();

		@Option(shortName = "l", longName = "loglevel", defaultToNull = true)
		String getLevel();

		@Unparsed
		List<String> getFiles();
	}
}
