/*
 * Runs the checking stage on a file that is already parsed: it walks the parser's tree with
 * TestGenerator against a shared symbol table and returns a Message of TestInformation. call()
 * then adds the parser stage's warnings and errors to that result, so one Message carries the
 * problems of both stages. Any exception, including a null parser message or symbol table, ends as
 * a ValidationException carrying the cause's message.
 */
package antlr.service;

import antlr.parser.TestGenerator;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;

import message.Message;
import message.ParserInformation;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import symbol.table.generator.SymbolTable;

import testing.generation.TestInformation;

public class AntlrValidatorService implements Callable {

	private File rootDirectory;
	private File generateFrom;
	private Message parserMessage;
	private SymbolTable symbolTable;
	private Logger logger = LoggerFactory.getLogger(AntlrValidatorService.class);
	
	public AntlrValidatorService(File rootDirectory, File generateFrom, SymbolTable symbolTable, Message parserMessage) {
		this.rootDirectory = rootDirectory;
		this.generateFrom = generateFrom;
		this.parserMessage = parserMessage;
		this.symbolTable = symbolTable;
	}

	@Override
	public Message call() throws ValidationException {
		try {
			Message message = getValidationMessage(parserMessage, symbolTable);
			message.addWarnings(parserMessage.getWarnings());
			message.addErrors(parserMessage.getErrors());
			return message;
		} catch (Exception e) {
			throw new ValidationException(e.getMessage());
		}
	}
	
	private Message getValidationMessage(Message<ParserInformation> data, SymbolTable symbolMap)
			throws RecognitionException {
		if (data != null && symbolMap != null) {
			ParserInformation parserInfo = data.getData();
			CommonTree commonTree = parserInfo.getCommonTree();
			CommonTokenStream tokenStream = parserInfo.getTokenStream();
			CommonTreeNodeStream commonTreeNodeStream = new CommonTreeNodeStream(commonTree);
			Collection imports = parserInfo.getImports();
			Collection staticImports = parserInfo.getStaticImports();
			File parsedFile = parserInfo.getParsedFile();

			// The node stream gets the parser's token stream so the tree walker can reach the
			// tokens behind each node.
			commonTreeNodeStream.setTokenStream(tokenStream);
			
			TestGenerator generator = new TestGenerator(commonTreeNodeStream);
			
			try {
				// The parsed file's canonical path is passed as both path arguments.
				generator.verify(parserInfo.getParsedFile().getCanonicalPath(), imports, staticImports, symbolMap,
						parsedFile.getCanonicalPath());
			} catch (RecognitionException e) {
				// A RecognitionException is treated as a finding rather than a failure: it is
				// logged at debug level and the result is still built from whatever the generator
				// collected. Any other exception aborts validation.
				logger.debug("Syntax or type error detected: " + generateFrom, e);
			} catch (Exception e) {
				throw new ValidationException("Unable to finish validation: " + generateFrom + ": " + e);
			}

			// TestInformation is built from generateFrom, while the Message records the parsed
			// file taken from the parser result.
			TestInformation information = new TestInformation(generateFrom, rootDirectory, generator.getFuncTests(), imports, symbolMap);
					
			Message<TestInformation> validationMessage = new Message<TestInformation>(information, parsedFile, generator.getWarningMessages(),
					generator.getErrorMessages());
			return validationMessage;
		} else {
			throw new ValidationException("Error while validating: null data");
		}
	}
}
