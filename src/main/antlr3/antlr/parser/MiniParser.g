parser grammar MiniParser;

options {
	tokenVocab = MiniLexer;
	output = AST;
}

tokens {
	PROGRAM; FIELD; METHOD; CONSTRUCTOR; MODIFIERS; TYPE; PARAMS; PARAM; SPEC; PRE; POST; NEG;
	FIELD_ACCESS; METHOD_CALL; CALL; ARGS; INDEX; FORALL;
}

@header {
package antlr.parser;

import antlr.MiniLexer;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.antlr.runtime.tree.CommonTree;
}

@members {
	private List<String> imports = new ArrayList<String>(), staticImports = new ArrayList<String>();
	private List<String> warnings = new ArrayList<String>(), errors = new ArrayList<String>();
	private StringBuilder type;
	private boolean inSpec;
	private Object spec;
	private int specLine;

	public void displayRecognitionError(String[] names, RecognitionException e) {
		emitErrorMessage("line " + e.line + ": " + getErrorMessage(e, names));
	}

	public void emitErrorMessage(String message) {
		errors.add(message);
	}

	protected Object recoverFromMismatchedToken(IntStream in, int ttype, BitSet follow) throws RecognitionException {
		if (inSpec)
			throw new MismatchedTokenException(ttype, in);
		return super.recoverFromMismatchedToken(in, ttype, follow);
	}

	private boolean is(int i, String text) {
		return input.LA(i) == ID && input.LT(i).getText().equals(text);
	}

	private boolean declarator() {
		int t = input.LA(3);
		return input.LA(2) == ID && (t == ASSIGN || t == COMMA || t == SEMI || t == LBRACKET);
	}

	private void warnSpec() {
		if (spec != null)
			warnings.add("line " + specLine + ": specification is not followed by a method");
		spec = null;
	}

	private Object takeSpec() {
		Object s = spec;
		spec = null;
		return s;
	}

	private void span(Object tree, Token start) {
		adaptor.setTokenBoundaries(adaptor.isNil(tree) ? adaptor.getChild(tree, 0) : tree, start, input.LT(-1));
	}

	private void dims(Object tree) {
		Token t = ((CommonTree) tree).getToken();
		t.setText(t.getText() + "[]");
	}
}

@rulecatch {
	catch (RecognitionException re) {
		if (inSpec)
			throw re;
		reportError(re);
		recover(input, re);
		retval.tree = adaptor.errorNode(input, retval.start, input.LT(-1), re);
	}
}

program[File file]
	: (PACKAGE p=qname SEMI)? (IMPORT (s=STATIC)? q=qname {String n = $q.s;} (DOT STAR {n += ".*";})? SEMI
		{(s == null ? imports : staticImports).add(n); s = null;})* (typeDecl | spec | SEMI)* EOF {warnSpec();}
		-> ^(PROGRAM ^(PACKAGE ID[$p.start, $p.s])? typeDecl*)
	;

getFileImports returns [List returnImports] : {$returnImports = imports;};
getStaticImports returns [List returnImports] : {$returnImports = staticImports;};
getWarningMessages returns [Collection warningMessages] : {$warningMessages = warnings;};
getErrorMessages returns [Collection errorMessages]
	: {$errorMessages = new ArrayList(errors); $errorMessages.addAll(((MiniLexer) input.getTokenSource()).getErrors());};

qname returns [String s] : a=ID {$s = $a.text;} (DOT b=ID {$s += "." + $b.text;})*;

typeDecl
	: mods {warnSpec();}
		( (k=CLASS | k=INTERFACE) ID typeParams? (EXTENDS types)? (IMPLEMENTS types)? LBRACE member* RBRACE {warnSpec();}
			-> ^($k ID member*)
		| ENUM ID (IMPLEMENTS types)? block -> ^(ENUM ID)
		| AT INTERFACE ID block ->
		)
	;

member
	: spec ->
	| SEMI {warnSpec();} ->
	| mods
		( (CLASS | INTERFACE | ENUM | AT INTERFACE) header block {warnSpec();} ->
		| block {warnSpec();} ->
		| typeParams?
			( ID params (THROWS types)? block {warnSpec();} -> ^(CONSTRUCTOR mods ID params)
			| type ID
				( params (THROWS types)? (block | SEMI) -> ^(METHOD mods type ID params {takeSpec()})
				| (LBRACKET RBRACKET {dims($type.tree);})* (ASSIGN init)?
					(COMMA ID (LBRACKET RBRACKET)* (ASSIGN init)?)* SEMI {warnSpec();} -> ^(FIELD mods type ID)+
				)
			)
		)
	;

mods	: mod* -> ^(MODIFIERS mod*);
mod	: PUBLIC | PROTECTED | PRIVATE | STATIC | MODIFIER | AT qname parens? ->;
params	: LPAREN (param (COMMA param)*)? RPAREN -> ^(PARAMS param*);
param	: mods type ID (LBRACKET RBRACKET {dims($type.tree);})* -> ^(PARAM type ID);
types	: type (COMMA type)*;

type	: {type = new StringBuilder();} typeText (ELLIPSIS {type.append("[]");})? -> TYPE[$start, type.toString()];
typeText
	: (t=ID | t=VOID) {type.append($t.text);} typeArgs? (DOT t=ID {type.append('.').append($t.text);} typeArgs?)*
		(LBRACKET RBRACKET {type.append("[]");})*
	;
typeArgs : LT {type.append('<');} typeArg (COMMA {type.append(',');} typeArg)* GT {type.append('>');};
typeArg	: mod* (QUESTION {type.append('?');} ((k=EXTENDS | k=SUPER) {type.append(' ' + $k.text + ' ');} typeText)? | typeText);

typeParams : LT! (~(LT | GT)! | typeParams)* GT!;
block	: LBRACE! (~(LBRACE | RBRACE)! | block)* RBRACE!;
parens	: LPAREN! (~(LPAREN | RPAREN)! | parens)* RPAREN!;
header	: (~(LBRACE | RBRACE)!)*;
init	: ({!declarator()}?=> COMMA! | ~(COMMA | SEMI | LBRACE | RBRACE | LPAREN | RPAREN)! | block | parens)+;

spec
@init {warnSpec(); inSpec = true;}
@after {spec = $tree; specLine = $start.getLine();}
	: SPEC_START clause* SPEC_END -> ^(SPEC clause*);
	catch [RecognitionException e] {reportError(e); consumeUntil(input, SPEC_END); input.consume();}
	finally {inSpec = false;}

clause	: {is(1, "pre")}?=> ID COLON expression SEMI -> ^(PRE expression)
	| {is(1, "post")}?=> ID COLON expression SEMI -> ^(POST expression)
	;

// puts EOF into expression's follow set, so that expression alone parses a condition's text
condition : expression EOF;

expression : andExpr (OR^ andExpr {span(root_0, $start);})*;
andExpr	: eqExpr (AND^ eqExpr {span(root_0, $start);})*;
eqExpr	: relExpr ((EQ | NE)^ relExpr {span(root_0, $start);})*;
relExpr	: addExpr ((LT | LE | GT | GE)^ addExpr {span(root_0, $start);})*;
addExpr	: mulExpr ((PLUS | MINUS)^ mulExpr {span(root_0, $start);})*;
mulExpr	: unary ((STAR | SLASH | PERCENT)^ unary {span(root_0, $start);})*;
unary	: NOT^ unary | MINUS unary -> ^(NEG unary) | postfix;

postfix
	: (primary -> primary)
		({span($tree, $start);}
			( DOT ID LPAREN args RPAREN -> ^(METHOD_CALL $postfix ID ^(ARGS args?))
			| DOT ID -> ^(FIELD_ACCESS $postfix ID)
			| LBRACKET expression RBRACKET -> ^(INDEX $postfix expression)
			)
		)*
	;

primary
	: INT_LITERAL | DECIMAL_LITERAL | STRING_LITERAL | CHAR_LITERAL | TRUE | FALSE | NULL | THIS | RETURN
	| ID LPAREN args RPAREN -> ^(CALL ID ^(ARGS args?))
	| ID
	| {is(2, "forall") && input.LA(3) == ID}?=> LPAREN ID type v=ID SEMI g=expression SEMI b=expression RPAREN
		-> ^(FORALL type $v $g $b)
	| LPAREN! expression RPAREN!
	;

args	: (expression (COMMA! expression)*)?;
