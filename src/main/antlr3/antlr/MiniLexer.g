lexer grammar MiniLexer;

tokens { DECIMAL_LITERAL; SPEC_START; }

@header {
package antlr;

import java.util.ArrayList;
import java.util.List;
}

@members {
	private List<String> errors = new ArrayList<String>();

	/** @return List - the lexer's error messages, "line N: text" */
	public List<String> getErrors() {
		return errors;
	}

	public void displayRecognitionError(String[] names, RecognitionException e) {
		emitErrorMessage("line " + e.line + ": " + getErrorMessage(e, names));
	}

	public void emitErrorMessage(String message) {
		errors.add(message);
	}
}

PACKAGE	: 'package';
IMPORT	: 'import';
CLASS	: 'class';
INTERFACE	: 'interface';
ENUM	: 'enum';
EXTENDS	: 'extends';
IMPLEMENTS	: 'implements';
THROWS	: 'throws';
VOID	: 'void';
PUBLIC	: 'public';
PROTECTED	: 'protected';
PRIVATE	: 'private';
STATIC	: 'static';
MODIFIER	: 'final' | 'abstract' | 'native' | 'synchronized' | 'transient' | 'volatile' | 'strictfp' | 'default';
TRUE	: 'true';
FALSE	: 'false';
NULL	: 'null';
THIS	: 'this';
RETURN	: 'return';
NEW	: 'new';
SUPER	: 'super';

LPAREN	: '(';
RPAREN	: ')';
LBRACE	: '{';
RBRACE	: '}';
LBRACKET	: '[';
RBRACKET	: ']';
SEMI	: ';';
COMMA	: ',';
DOT	: '.';
ELLIPSIS	: '...';
AT	: '@';
COLON	: ':';
QUESTION	: '?';
ASSIGN	: '=';
OR	: '||';
AND	: '&&';
EQ	: '==';
NE	: '!=';
LT	: '<';
LE	: '<=';
GT	: '>';
GE	: '>=';
PLUS	: '+';
MINUS	: '-';
STAR	: '*';
SLASH	: '/';
PERCENT	: '%';
NOT	: '!';
SPEC_END	: '@*/';

INT_LITERAL	: DIGIT+ ('.' DIGIT* {$type = DECIMAL_LITERAL;})?;
STRING_LITERAL	: '"' (ESC | ~('\\' | '"' | '\r' | '\n'))* '"';
CHAR_LITERAL	: '\'' (ESC | ~('\\' | '\'' | '\r' | '\n'))* '\'';
ID	: LETTER (LETTER | DIGIT)*;

WS	: (' ' | '\t' | '\r' | '\n' | '\f')+ {$channel = HIDDEN;};
COMMENT	: '/*' ({input.LA(1) != '@'}?=> (options {greedy=false;} : .)* '*/' {$channel = HIDDEN;} | '@' {$type = SPEC_START;});
LINE_COMMENT	: '//' ~('\r' | '\n')* {$channel = HIDDEN;};
OTHER	: .;

fragment DIGIT	: '0'..'9';
fragment LETTER	: 'a'..'z' | 'A'..'Z' | '_' | '$' | '\u00c0'..'\ufffe';
fragment ESC	: '\\' .;
