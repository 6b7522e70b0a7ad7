tree grammar TestGenerator;

options {
	tokenVocab=MiniParser;
	ASTLabelType=CommonTree;
}

@header {
package antlr.parser;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

import support.GenerationSupport;
import symbol.table.generator.Accessor;
import symbol.table.generator.Function;
import symbol.table.generator.SymbolTable;
import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.reflection.ReflexiveSupportServices;
import type.adapter.JavaTypeAdapter;
import type.parse.special.SpecNull;
}

@members {
	/** Stands for the class under analysis when it is not compiled. */
	static class Own {}
	/** The type of an expression whose error is already reported. */
	static class Bad {}

	/** An expression's type and Java form; kind 0 a value, 1 a class, 2 a package name. */
	static class V {
		Class t;
		String j;
		int kind, line;
		V(Class t, String j, int kind) { this.t = t; this.j = j; this.kind = kind; }
	}

	private Collection<FuncTest> funcTests = new ArrayList<>();
	private Collection warnings = new ArrayList(), errors = new ArrayList();
	private Collection imports, staticImports;
	private SymbolTable symbolTable;
	private String sourcePath, className, ownName;
	private Class self, returnType;
	private boolean isInterface, pre;
	private Map<String, Class> types = new HashMap<>(), vars = new HashMap<>();
	private Deque<Scope> scopes = new ArrayDeque<>();
	private FuncTest funcTest;
	private int quantifiers;

	public Collection<FuncTest> getFuncTests() { return funcTests; }
	public Collection getWarningMessages() { return warnings; }
	public Collection getErrorMessages() { return errors; }

	@Override
	public void displayRecognitionError(String[] names, RecognitionException e) {
		errors.add("line " + e.line + ": " + getErrorMessage(e, names));
	}

	private Class error(int line, String text) {
		errors.add("line " + line + ": " + text);
		return Bad.class;
	}

	/** The class of a source type name (null if unresolved); the class under analysis is self. */
	private Class cls(String typeName) {
		String erased = typeName.replaceAll("<.*>", "");
		return erased.equals(className) || erased.equals(ownName) ? self
				: symbolTable.getSpecType(typeName, imports).getRepresentedClass();
	}

	/** The name of a class in the generated test. */
	private String jname(Class t) {
		return t == Own.class ? className : t == null ? "Object" : t.getCanonicalName();
	}

	private String cast(Class t, String j) {
		return "((" + jname(t) + ") " + j + ")";
	}

	/** Fills the symbol table with the fields and functions of a type declaration. */
	private void declare(CommonTree type) {
		className = type.getChild(0).getText();
		ownName = symbolTable.getPackageName().isEmpty() ? className : symbolTable.getPackageName() + "." + className;
		if (symbolTable.getClassName() == null || sourcePath.endsWith(File.separator + className + ".java")) {
			symbolTable.setClassName(className);
		}
		isInterface = type.getType() == INTERFACE;
		self = symbolTable.getSpecType(className, imports).getRepresentedClass();
		self = self == null ? Own.class : self;
		types.clear();
		for (int i = 1; i < type.getChildCount(); i++) {
			Tree member = type.getChild(i), modifiers = member.getChild(0);
			String typeName = member.getChild(1).getText(), name = member.getChild(2).getText();
			if (member.getType() == FIELD) {
				symbolTable.getFields().put(name, new SymbolTable.Field(name, symbolTable.getSpecType(typeName, imports),
						accessor(modifiers), isInterface || has(modifiers, STATIC)));
				types.put(name, cls(typeName));
			} else if (member.getType() == METHOD) {
				Function function = new Function();
				List parameters = new ArrayList();
				for (int k = 0; k < member.getChild(3).getChildCount(); k++) {
					Tree parameter = member.getChild(3).getChild(k);
					parameters.add(new Parameter(parameter.getChild(1).getText(),
							symbolTable.getSpecType(parameter.getChild(0).getText(), imports)));
				}
				function.setParameters(parameters);
				function.setType(symbolTable.getSpecType(typeName, imports));
				symbolTable.getFunctions().put(mangle(member), function);
				types.put(mangle(member), cls(typeName));
			}
		}
	}

	/** The mangled name of a method node: name(T1,T2) with simple erased names, Object for type variables. */
	private String mangle(Tree method) {
		String mangled = "";
		for (int i = 0; i < method.getChild(3).getChildCount(); i++) {
			String erased = method.getChild(3).getChild(i).getChild(0).getText().replaceAll("<.*>", "");
			erased = erased.substring(erased.lastIndexOf('.') + 1);
			mangled += "," + (erased.matches("[A-Z][A-Z0-9]?(\\[\\])*") && cls(erased) == null
					? erased.replaceFirst("\\w+", "Object") : erased);
		}
		return method.getChild(2).getText() + "(" + mangled.replaceFirst(",", "") + ")";
	}

	private boolean has(Tree modifiers, int type) {
		for (int i = 0; i < modifiers.getChildCount(); i++) {
			if (modifiers.getChild(i).getType() == type) {
				return true;
			}
		}
		return false;
	}

	private Accessor accessor(Tree modifiers) {
		return has(modifiers, PUBLIC) || isInterface ? Accessor.PUBLIC : has(modifiers, PROTECTED) ? Accessor.PROTECTED
				: has(modifiers, PRIVATE) ? Accessor.PRIVATE : Accessor.PACKAGE_PROTECTED;
	}

	/** Starts the func test of a specified method and binds its parameters. */
	private void begin(CommonTree method) {
		String mangled = mangle(method);
		Tree modifiers = method.getChild(0), parameters = method.getChild(3);
		funcTest = new FuncTest(symbolTable.getPackageName(), className, method.getChild(2).getText(), mangled,
				symbolTable.getFunctions().get(mangled).getParameters(), imports, staticImports);
		returnType = types.get(mangled);
		funcTest.setReturnType(returnType == Own.class ? null : returnType);
		funcTest.setStatic(has(modifiers, STATIC));
		funcTest.setAccessor(accessor(modifiers));
		funcTests.add(funcTest);
		vars.clear();
		for (int i = 0; i < parameters.getChildCount(); i++) {
			vars.put(parameters.getChild(i).getChild(1).getText(), cls(parameters.getChild(i).getChild(0).getText()));
		}
		scopes.clear();
		scopes.push(funcTest);
		quantifiers = 0;
	}

	private void condition(V e, String text) {
		requireBoolean(e, "the condition");
		if (pre) {
			funcTest.addPrecondition(text, e.j);
		} else {
			funcTest.addPostcondition(text, e.j);
		}
	}

	/** @return boolean, or Bad after an error if the expression is not boolean */
	private Class requireBoolean(V e, String what) {
		return e.t == Bad.class || isBoolean(e.t) ? e.t : error(e.line, what + " is not boolean");
	}

	private static boolean isBoolean(Class t) {
		return t == boolean.class || t == Boolean.class;
	}

	/** @return the binary numeric promotion of two number types, null if one is not a number */
	private static Class promote(Class a, Class b) {
		Class[] types = { a, b };
		for (int i = 0; i < 2; i++) {
			types[i] = types[i] == null || types[i].isPrimitive() ? types[i] : ClassUtils.wrapperToPrimitive(types[i]);
			if (types[i] == null || types[i] == boolean.class || types[i] == void.class) {
				return null;
			}
		}
		for (Class t : new Class[] { double.class, float.class, long.class }) {
			if (types[0] == t || types[1] == t) {
				return t;
			}
		}
		return int.class;
	}

	/** Checks an expression used as a value: not a class or package name. */
	private V value(V v, int line) {
		if (v.kind != 0) {
			v = new V(error(line, (v.kind == 2 ? "unknown name " : "not a value: ") + v.j), v.j, 0);
		}
		v.line = line;
		return v;
	}

	private V binary(CommonTree op, V a, V b) {
		Class t = a.t == Bad.class || b.t == Bad.class ? Bad.class : null, x = a.t, y = b.t;
		switch (op.getType()) {
		case OR:
		case AND:
			t = isBoolean(x) && isBoolean(y) ? boolean.class : t;
			break;
		case EQ:
		case NE:
			t = promote(x, y) != null || isBoolean(x) && isBoolean(y) || (x == null || !x.isPrimitive())
					&& (y == null || !y.isPrimitive()) ? boolean.class : t;
			break;
		case PLUS:
		case MINUS:
		case STAR:
		case SLASH:
		case PERCENT:
			t = op.getType() == PLUS && (x == String.class || y == String.class) ? String.class : promote(x, y);
			break;
		default:
			t = promote(x, y) == null ? t : boolean.class;
		}
		if (t == null && a.t != Bad.class && b.t != Bad.class) {
			t = error(op.getLine(), "bad operand types for " + op.getText());
		}
		return new V(t == null ? Bad.class : t, "(" + a.j + " " + op.getText() + " " + b.j + ")", 0);
	}

	private V unary(CommonTree op, V a) {
		String sign = op.getType() == NOT ? "!" : "-";
		Class t = op.getType() == NOT ? (isBoolean(a.t) ? boolean.class : null) : promote(a.t, int.class);
		if (a.t != Bad.class && t == null) {
			error(op.getLine(), "bad operand type for " + sign);
		}
		return new V(t == null ? Bad.class : t, "(" + sign + a.j + ")", 0);
	}

	private V literal(CommonTree node) {
		String text = node.getText();
		switch (node.getType()) {
		case INT_LITERAL:
			return new V(text.matches(".*[lL]") ? long.class : int.class, text, 0);
		case DECIMAL_LITERAL:
			return new V(text.matches(".*[fF]") ? float.class : double.class, text, 0);
		case STRING_LITERAL:
			return new V(String.class, text, 0);
		case CHAR_LITERAL:
			return new V(char.class, text, 0);
		case NULL:
			return new V(SpecNull.class, text, 0);
		case THIS:
			return new V(self, "instance", 0);
		case RETURN:
			return new V(pre ? error(node.getLine(), "return in a precondition") : returnType == void.class ? error(
					node.getLine(), "return in a void method") : returnType, "result", 0);
		}
		return new V(boolean.class, text, 0);
	}

	/** A name: quantifier variable or parameter, field of the class, static import, class, else a package name. */
	private V name(CommonTree id) {
		String n = id.getText();
		if (vars.containsKey(n)) {
			return new V(vars.get(n), n, 0);
		}
		if (types.containsKey(n)) {
			return new V(types.get(n), cast(types.get(n), "JavaTestUtility.getFieldValue(instance, \"" + n + "\", "
					+ jname(types.get(n)) + ".class)"), 0);
		}
		java.lang.reflect.Field field = (java.lang.reflect.Field) statics(n, null);
		if (field != null) {
			return new V(field.getType(), field.getDeclaringClass().getCanonicalName() + "." + n, 0);
		}
		Class t = cls(n);
		return new V(t, n, t == null ? 2 : 1);
	}

	/** A member of the static imports: a field when args is null, else a method. */
	private Object statics(String n, List args) {
		for (Object anImport : staticImports) {
			String text = (String) anImport;
			Class t = text.endsWith(".*") || text.endsWith("." + n) ? cls(text.substring(0, text.lastIndexOf('.'))) : null;
			Object member = t == null ? null : reflect(t, n, args);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	/** A field (args null) or method of a class by reflection, null if it has none. */
	private Object reflect(Class t, String n, List args) {
		try {
			Object member = args == null ? FieldUtils.getField(t, n) : MethodUtils.getMatchingAccessibleMethod(t, n,
					(Class[]) args.toArray(new Class[args.size()]));
			return member != null ? member : (args == null ? ReflexiveSupportServices.getField(t, n)
					: ReflexiveSupportServices.getMethodWithLooseTypes(t, n, args)).orElse(null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The mangled name of the class's own method that takes the arguments, null if none. */
	private String ownMethod(String n, List args) {
		for (Map.Entry<String, Function> entry : symbolTable.getFunctions().entrySet()) {
			List parameters = entry.getValue().getParameters();
			boolean matches = entry.getKey().startsWith(n + "(") && parameters.size() == args.size();
			for (int i = 0; matches && i < args.size(); i++) {
				Class type = ((Parameter) parameters.get(i)).getObjectClass();
				matches = type == null || GenerationSupport.isAssignmentPossible((Class) args.get(i), type);
			}
			if (matches) {
				return entry.getKey();
			}
		}
		return null;
	}

	/** The type of a member (a field when args is null) of a type, Bad after an error. */
	private Class member(Class t, String n, List args, int line) {
		boolean own = t == Own.class || t != null && t.getName().equals(ownName);
		String key = !own ? null : args == null ? (types.containsKey(n) ? n : null) : ownMethod(n, args);
		Object member = key != null || t == null || t == Own.class ? null : reflect(t, n, args);
		if (key != null) {
			return types.get(key);
		} else if (t == null) {
			return error(line, "member " + n + " of a type that cannot be resolved");
		} else if (member == null) {
			return error(line, jname(t) + " has no " + (args == null ? "field " : "method ") + n);
		}
		return member instanceof Method ? ((Method) member).getReturnType() : ((java.lang.reflect.Field) member).getType();
	}

	private V field(V a, CommonTree id) {
		String n = id.getText(), j = a.j + "." + n;
		if (a.kind == 2) {
			Class t = cls(j);
			return new V(t, j, t == null ? 2 : 1);
		}
		if (a.t == Bad.class || a.t != null && a.t.isArray() && n.equals("length")) {
			return new V(a.t == Bad.class ? a.t : int.class, j, 0);
		}
		Class t = member(a.t, n, null, id.getLine());
		return new V(t, a.kind == 1 ? j : cast(t, "JavaTestUtility.getFieldValue(" + a.j + ", \"" + n + "\", "
				+ jname(t) + ".class)"), 0);
	}

	/** A method call on a target (null for an unqualified call). */
	private V call(V a, CommonTree id, List<V> args) {
		String n = id.getText(), list = "";
		List classes = new ArrayList();
		for (V arg : args) {
			if (arg.t == Bad.class) {
				return arg;
			}
			classes.add(arg.t == SpecNull.class || arg.t == Own.class ? null : arg.t);
			list += ", " + arg.j;
		}
		if (a != null && a.kind == 2) {
			a = value(a, id.getLine());
		} else if (a == null && ownMethod(n, classes) == null) {
			Method method = (Method) statics(n, classes);
			return method == null ? new V(error(id.getLine(), "unknown method " + n), "", 0) : new V(
					method.getReturnType(), method.getDeclaringClass().getCanonicalName() + "." + n + "("
							+ list.replaceFirst(", ", "") + ")", 0);
		}
		a = a == null ? new V(self, "instance", 0) : a;
		Class t = a.t == Bad.class ? a.t : member(a.t, n, classes, id.getLine());
		return new V(t, a.kind == 1 ? a.j + "." + n + "(" + list.replaceFirst(", ", "") + ")" : cast(t,
				"utility.getMethodValue(" + a.j + ", \"" + n + "\"" + list + ")"), 0);
	}

	private V index(CommonTree node, V a, V i) {
		Class t = a.t == Bad.class || i.t == Bad.class ? Bad.class
				: a.t == null || !a.t.isArray() ? error(node.getLine(), "not an array")
				: promote(i.t, int.class) != int.class ? error(node.getLine(), "the index is not an int")
				: a.t.getComponentType();
		return new V(t, a.j + "[" + i.j + "]", 0);
	}

	/** Opens the scope of a quantifier; its Java form holds its index, its kind 1 if the name was bound. */
	private V forall(CommonTree type, CommonTree id) {
		Class t = cls(type.getText());
		boolean bound = vars.containsKey(id.getText());
		if (bound) {
			error(id.getLine(), id.getText() + " is already defined");
		} else {
			vars.put(id.getText(), t);
		}
		UniversalQuantifier quantifier = new UniversalQuantifier(new Parameter(id.getText(),
				JavaTypeAdapter.getAdaptedType(t == Own.class ? null : t)), new ArrayList<String>());
		scopes.peek().addNestedScope(quantifier);
		scopes.push(quantifier);
		return new V(t, String.valueOf(quantifiers++), bound ? 1 : 0);
	}

	private V quantified(V q, CommonTree id, V guard, V body, String guardText) {
		String n = id.getText(), type = jname(q.t);
		String lambda = n + "$ -> { " + type + " " + n + " = (" + type + ") " + n + "$; return ";
		((UniversalQuantifier) scopes.pop()).getGuard().add(guardText);
		if (q.kind == 0) {
			vars.remove(n);
		}
		Class g = requireBoolean(guard, "the quantifier's guard"), b = requireBoolean(body, "the quantifier's body");
		return new V(g == Bad.class ? g : b, "utility.getUniversalValues(instance, \"" + funcTest.getMangledName()
				+ "\", " + q.j + ").stream().filter(" + lambda + guard.j + "; }).allMatch(" + lambda + body.j + "; })", 0);
	}
}

verify[String filePath, Collection imports, Collection staticImports, SymbolTable symbolTable, String sourcePath]
@init {
	this.imports = imports;
	this.staticImports = staticImports;
	this.symbolTable = symbolTable;
	this.sourcePath = sourcePath;
}
	: ^(PROGRAM (^(PACKAGE ID { symbolTable.setPackageName($ID.text); }))? typeDeclaration*)
	;

typeDeclaration
	: ^((CLASS | INTERFACE | ENUM) ID { declare($start); } member*)
	;

member
	: ^((FIELD | CONSTRUCTOR) . . .)
	| ^(METHOD . . . . ({ begin($start); } ^(SPEC clause*))?)
	;

clause
	: ^(PRE { pre = true; } e=expression) { condition($e.v, $e.text); }
	| ^(POST { pre = false; } e=expression) { condition($e.v, $e.text); }
	;

expression returns [V v]
	: t=term { $v = value($t.v, $start.getLine()); }
	;

term returns [V v]
	: ^((OR | AND | EQ | NE | LT | LE | GT | GE | PLUS | MINUS | STAR | SLASH | PERCENT) a=expression b=expression)
		{ $v = binary($start, $a.v, $b.v); }
	| ^((NOT | NEG) a=expression) { $v = unary($start, $a.v); }
	| ^(FIELD_ACCESS t=term ID) { $v = field($t.v, $ID); }
	| ^(METHOD_CALL t=term ID r=arguments) { $v = call($t.v, $ID, $r.list); }
	| ^(CALL ID r=arguments) { $v = call(null, $ID, $r.list); }
	| ^(INDEX a=expression b=expression) { $v = index($start, $a.v, $b.v); }
	| ^(FORALL TYPE ID { $v = forall($TYPE, $ID); } a=expression b=expression)
		{ $v = quantified($v, $ID, $a.v, $b.v, $a.text); }
	| ID { $v = name($ID); }
	| (INT_LITERAL | DECIMAL_LITERAL | STRING_LITERAL | CHAR_LITERAL | TRUE | FALSE | NULL | THIS | RETURN)
		{ $v = literal($start); }
	;

arguments returns [List<V> list]
@init { $list = new ArrayList<>(); }
	: ^(ARGS (e=expression { $list.add($e.v); })*)
	;
