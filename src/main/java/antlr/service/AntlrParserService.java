/*
 * Parses one source file with the Mini lexer and parser and returns the result as a Message of
 * ParserInformation. The constructor rejects a null or missing file up front. call() then builds
 * the lexer, token stream and parser, runs the program rule to get the tree, and reads imports,
 * static imports, warnings and errors from that same parser instance. Failures are rethrown as
 * ValidationException, which the constructor throws without declaring it, so it must be unchecked.
 */
package antlr.service;

import antlr.MiniLexer;
import antlr.parser.MiniParser;

import com.google.common.base.Throwables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import message.Message;
import message.ParserInformation;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.perf4j.StopWatch;
import org.perf4j.slf4j.Slf4JStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntlrParserService implements Callable {
	private Logger logger = LoggerFactory.getLogger(AntlrParserService.class);
	private StopWatch stopWatch = new Slf4JStopWatch();
	private File generateFrom;

	public AntlrParserService(File generateFrom) {
		if (generateFrom != null && generateFrom.exists()) {
			this.generateFrom = generateFrom;
		} else {
			String path = generateFrom == null ? "null"
					: generateFrom.getAbsolutePath();
			String message = "Cannot validate: " + path
					+ " because the file could not be found";
			logger.warn(message);
			throw new ValidationException(message);
		}
	}

	@Override
	public Message call() throws ValidationException {
		stopWatch.start("Generate from: " + generateFrom);
		logger.info("Validating: " + generateFrom.getName() + "\n");

		MiniLexer lexer = createLexer(generateFrom);
		CommonTokenStream tokenStream = new CommonTokenStream(lexer);
		MiniParser parser = new MiniParser(tokenStream);
		// Parsing runs here, before the imports and messages below are read from the same parser
		// object.
		CommonTree commonTree = parse(parser);

		try {
			// A RecognitionException from any of these accessors is logged and rethrown as
			// ValidationException carrying its message.
			List fileImports = parser.getFileImports().returnImports;
			List staticImports = parser.getStaticImports().returnImports;

			ParserInformation info = new ParserInformation(tokenStream,
					commonTree, generateFrom, fileImports, staticImports);

			Collection warnings = parser.getWarningMessages().warningMessages;
			Collection errors = parser.getErrorMessages().errorMessages;
			
			Message<ParserInformation> message = new Message<ParserInformation>(info, generateFrom, warnings, errors);

			stopWatch.stop();
			return message;
		} catch (RecognitionException e) {
			logger.warn("Failed to parse");
			throw new ValidationException(e.getMessage());
		}
	}

	/**
	 * Creates a lexer that reads the given file as UTF-8.
	 *
	 * @param file
	 *            - the source file to read
	 * @return MiniLexer - a lexer over the file's contents
	 */
	private MiniLexer createLexer(File file) {
		// The stream is closed when this block exits, but ANTLRInputStream reads the whole input
		// into memory in its constructor, so the returned lexer does not depend on it. A file that
		// vanished after the constructor's check shows up here as an IOException.
		try (BufferedInputStream reader = new BufferedInputStream(
				new FileInputStream(file))) {
			ANTLRInputStream stream = new ANTLRInputStream(reader, "utf-8");
			return new MiniLexer(stream);
		} catch (IOException e) {
			logger.error(Throwables.getStackTraceAsString(e));
			throw new ValidationException(e.getMessage());
		}
	}

	private CommonTree parse(MiniParser parser) {
		try {
			// The program rule receives the source file itself, and the tree comes from that
			// rule's return value.
			return (CommonTree) parser.program(generateFrom).getTree();
		} catch (RecognitionException e) {
			logger.error(Throwables.getStackTraceAsString(e));
			throw new ValidationException(e.getMessage());
		}
	}
}
