/*
 * Decides whether specification conditions hold for sample values, with three outcomes: true,
 * false, or undecidable, which is signalled by the Undecidable exception. isSatisfied parses each
 * condition text once, then evaluate walks the tree. Logic goes to logical and forall, names and
 * member chains to target and name, and unqualified calls to call. Numbers go to arithmetic,
 * relation and equal, which follow Java's promotion rules. The bindings map is shared by all these
 * calls; forall replaces it and restores it when done.
 */
package testing.generation;

import antlr.MiniLexer;
import antlr.parser.MiniParser;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import support.GenerationSupport;

import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.reflection.ReflexiveSupportServices;

/**
 * Evaluates the conditions of a specification at test time, with names bound
 * to sample values. A condition that names something unbound cannot be
 * decided and does not filter.
 */
public class Environment {
	private Object instance;
	private Collection<String> imports;
	private Collection<String> staticImports;
	/**
	 * A declared name without a binding is undecidable rather than being looked up as a field or
	 * class.
	 */
	private Set<String> declared = new HashSet<>();
	private Map<String, Object> bindings = new HashMap<>();
	/**
	 * Parse trees, keyed by the exact condition text.
	 */
	private Map<String, Tree> trees = new HashMap<>();

	/** Thrown when a condition names something that has no value here. */
	private static class Undecidable extends RuntimeException {
	}

	/** A type name, or a package prefix (no type) of a qualified name. */
	private static class Named {
		private String name;
		/**
		 * Null while the name is only a package prefix, e.g. java or java.util before
		 * java.util.List is loaded.
		 */
		private Class type;

		Named(String name, Class type) {
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * @param instance
	 *            The object under test (this), null for none
	 * @param scope
	 *            The func test or quantifier that declares the names to bind
	 */
	public Environment(Object instance, Collection imports, Collection staticImports, Scope scope) {
		this.instance = instance;
		this.imports = imports == null ? Collections.emptyList() : imports;
		this.staticImports = staticImports == null ? Collections.emptyList() : staticImports;
		// Any other scope, null included, declares no names.
		if (scope instanceof FuncTest) {
			((FuncTest) scope).getParameters().forEach(p -> declared.add(p.getId()));
		} else if (scope instanceof UniversalQuantifier) {
			declared.add(((UniversalQuantifier) scope).getParameter().getId());
		}
	}

	/**
	 * @param id
	 *            A parameter or quantifier variable
	 * @param value
	 *            Its value in the conditions evaluated next
	 */
	public void bind(String id, Object value) {
		// A later bind of the same id replaces the value; name returns a bound null as is, so it
		// can be compared with null.
		bindings.put(id, value);
	}

	/**
	 * @param conditions
	 *            The source text of conditions
	 * @return true when each condition holds or cannot be decided
	 */
	public boolean isSatisfied(Collection<String> conditions) {
		for (String condition : conditions) {
			try {
				if (!trees.containsKey(condition)) {
					// the ';' ends the expression as in a spec: the rule misreads a name at the end of input
					trees.put(condition, (Tree) new MiniParser(new CommonTokenStream(new MiniLexer(
							new ANTLRStringStream(condition + ";")))).expression().getTree());
				}
				// A result that is not a Boolean, such as a number, fails the condition.
				if (!Boolean.TRUE.equals(evaluate(trees.get(condition)))) {
					return false;
				}
			} catch (Undecidable | RecognitionException e) {
				// cannot be decided: does not filter
			} catch (Exception e) {
				// Any other failure fails the condition, e.g. a ClassCastException for a
				// non-number operand or an ArithmeticException for integer division by zero.
				return false;
			}
		}
		// An empty collection is satisfied.
		return true;
	}

	/**
	 * @param conditions
	 *            The source text of conditions
	 * @return The values of the literals written in them (Integer, Double,
	 *         Character, String)
	 */
	public static List<Object> getLiterals(Collection<String> conditions) {
		List<Object> literals = new ArrayList<>();
		for (String condition : conditions) {
			MiniLexer lexer = new MiniLexer(new ANTLRStringStream(condition));
			// Only lexes, without parsing, so literals are found even in text the parser would
			// reject; x > 3 gives the Integer 3.
			for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
				Object value = literal(t.getType(), t.getText());
				if (value != null) {
					literals.add(value);
				}
			}
		}
		return literals;
	}

	/**
	 * @param value
	 *            A Number or a Character
	 * @param type
	 *            A numeric primitive class
	 * @return The value converted to the type, boxed
	 */
	public static Object convert(Object value, Class type) {
		// A Character becomes its code first, e.g. 'A' gives 65. Narrowing wraps as Java casts do:
		// 300 converted to byte gives 44.
		Number n = value instanceof Character ? (Number) (int) (Character) value : (Number) value;
		if (type == double.class) {
			return n.doubleValue();
		} else if (type == float.class) {
			return n.floatValue();
		} else if (type == long.class) {
			return n.longValue();
		} else if (type == short.class) {
			return n.shortValue();
		} else if (type == byte.class) {
			return n.byteValue();
		} else if (type == char.class) {
			return (char) n.intValue();
		}
		// int.class and any class not listed above give an int.
		return n.intValue();
	}

	private static Object literal(int type, String text) {
		switch (type) {
		case MiniLexer.INT_LITERAL:
			long value = Long.parseLong(text);
			// The Object casts keep both branches from being promoted to long: 7 gives an Integer,
			// 3000000000 a Long.
			return value == (int) value ? (Object) (int) value : (Object) value;
		case MiniLexer.DECIMAL_LITERAL:
			return Double.parseDouble(text);
		case MiniLexer.CHAR_LITERAL:
			// Drops the quotes and unescapes, so the literal '\t' gives a tab character.
			return StringEscapeUtils.unescapeJava(text.substring(1, text.length() - 1)).charAt(0);
		case MiniLexer.STRING_LITERAL:
			// Interned so that equal, which compares strings by reference, finds two equal
			// literals the same.
			return StringEscapeUtils.unescapeJava(text.substring(1, text.length() - 1)).intern();
		default:
			return null;
		}
	}

	private Object evaluate(Tree tree) throws Exception {
		int type = tree.getType();
		switch (type) {
		case MiniParser.OR:
		case MiniParser.AND:
			return logical(type == MiniParser.AND, tree);
		case MiniParser.NOT:
			return !(Boolean) evaluate(tree.getChild(0));
		case MiniParser.NEG:
			Object operand = evaluate(tree.getChild(0));
			// Negation is 0 minus the operand in its promoted type: a Long 5 gives -5L, and the
			// Character 'A' gives the int -65.
			return arithmetic(MiniParser.MINUS, convert(0, promoted(operand, 0)), operand);
		case MiniParser.EQ:
		case MiniParser.NE:
			return equal(evaluate(tree.getChild(0)), evaluate(tree.getChild(1))) == (type == MiniParser.EQ);
		case MiniParser.LT:
		case MiniParser.LE:
		case MiniParser.GT:
		case MiniParser.GE:
			return relation(type, evaluate(tree.getChild(0)), evaluate(tree.getChild(1)));
		case MiniParser.PLUS:
		case MiniParser.MINUS:
		case MiniParser.STAR:
		case MiniParser.SLASH:
		case MiniParser.PERCENT:
			return arithmetic(type, evaluate(tree.getChild(0)), evaluate(tree.getChild(1)));
		case MiniParser.TRUE:
		case MiniParser.FALSE:
			return type == MiniParser.TRUE;
		case MiniParser.NULL:
			return null;
		case MiniParser.THIS:
			// With no instance, this is undecidable.
			return known(instance);
		case MiniParser.INDEX:
			// The index may be any number or Character and is converted to int; a non-array
			// operand throws, which fails the condition.
			return Array.get(evaluate(tree.getChild(0)), (Integer) convert(evaluate(tree.getChild(1)), int.class));
		case MiniParser.FORALL:
			return forall(tree);
		case MiniParser.CALL:
			return call(tree);
		case MiniParser.ID:
		case MiniParser.FIELD_ACCESS:
		case MiniParser.METHOD_CALL:
			Object value = target(tree);
			// A name that resolves only to a type or a package prefix has no value.
			if (value instanceof Named) {
				throw new Undecidable();
			}
			return value;
		default:
			// Literal tokens; a token of any other type yields null and so is undecidable.
			return known(literal(type, tree.getText()));
		}
	}

	private static Object known(Object value) {
		if (value == null) {
			throw new Undecidable();
		}
		return value;
	}

	/**
	 * Children are evaluated left to right, and a decisive one (false for AND, true for OR)
	 * returns at once even if the other is undecidable. With u unknown, u && false is false, but u
	 * && true is undecidable.
	 */
	private Boolean logical(boolean and, Tree tree) throws Exception {
		boolean undecided = false;
		for (int i = 0; i < 2; i++) {
			try {
				if ((Boolean) evaluate(tree.getChild(i)) != and) {
					return !and;
				}
			} catch (Undecidable e) {
				undecided = true;
			}
		}
		if (undecided) {
			throw new Undecidable();
		}
		return and;
	}

	private Boolean forall(Tree tree) throws Exception {
		Class type;
		try {
			// The children are the type name, the variable, the guard and the body.
			type = ClassUtils.getClass(tree.getChild(0).getText());
		} catch (ClassNotFoundException e) {
			throw new Undecidable();
		}
		String id = tree.getChild(1).getText();
		List<Object> values = new ArrayList<>();
		// Only primitives are sampled: boolean takes both values, the others take the 201 integers
		// from -100 to 100 converted to the type, so a char sample of -100 wraps to 65436.
		if (type == boolean.class) {
			Collections.addAll(values, true, false);
		} else if (type.isPrimitive()) {
			for (int i = -100; i <= 100; i++) {
				values.add(convert(i, type));
			}
		} else {
			throw new Undecidable();
		}
		boolean undecided = false;
		// The outer bindings are put back in finally, even on an early return or exception, so the
		// quantifier variable neither leaks nor overrides an outer binding of the same name.
		Map<String, Object> saved = new HashMap<>(bindings);
		try {
			for (Object value : values) {
				bindings.put(id, value);
				try {
					// A sample is a counterexample when the guard holds and the body does not;
					// undecidable samples make the result undecidable only if no counterexample is
					// found.
					if ((Boolean) evaluate(tree.getChild(2)) && !(Boolean) evaluate(tree.getChild(3))) {
						return false;
					}
				} catch (Undecidable e) {
					undecided = true;
				}
			}
		} finally {
			bindings = saved;
		}
		if (undecided) {
			throw new Undecidable();
		}
		return true;
	}

	/**
	 * Evaluates a name, a field access or a method call, which may stand for
	 * a type or a package prefix.
	 */
	private Object target(Tree tree) throws Exception {
		if (tree.getType() == MiniParser.ID) {
			return name(tree.getText());
		} else if (tree.getType() != MiniParser.FIELD_ACCESS && tree.getType() != MiniParser.METHOD_CALL) {
			return evaluate(tree);
		}
		// The left side is resolved first, so a chain such as java.util.Collections.emptyList()
		// walks package prefixes until a class loads.
		Object target = target(tree.getChild(0));
		String id = tree.getChild(1).getText();
		Named named = target instanceof Named ? (Named) target : null;
		if (tree.getType() == MiniParser.METHOD_CALL) {
			if (named != null && named.type == null) {
				throw new Undecidable();
			}
			// On a Named type the method is called as static with a null receiver; on a value it
			// is looked up in the value's runtime class.
			Class type = named == null ? target.getClass() : named.type;
			return invoke(type, named == null ? target : null, id, arguments(tree.getChild(2)));
		} else if (named != null && named.type == null) {
			String name = named.name + "." + id;
			// For example, java then util gives java.util, which fails to load and stays a prefix.
			return new Named(name, load(name));
		} else if (named != null) {
			// A static field read; a missing field is undecidable.
			return ((Field) known(ReflexiveSupportServices.getField(named.type, id).orElse(null))).get(null);
		} else if (target.getClass().isArray() && id.equals("length")) {
			return Array.getLength(target);
		}
		// A null target throws at getClass, which fails the condition; a missing field is
		// undecidable.
		return ((Field) known(ReflexiveSupportServices.getField(target.getClass(), id).orElse(null))).get(target);
	}

	private Object name(String id) throws Exception {
		// Lookup order: bindings, declared names, fields of the instance, static imports, then
		// classes.
		if (bindings.containsKey(id)) {
			return bindings.get(id);
		} else if (declared.contains(id)) {
			throw new Undecidable();
		}
		Field field = (Field) ReflexiveSupportServices.getField(instance == null ? null : instance.getClass(), id)
				.orElse(null);
		if (field != null) {
			return field.get(instance);
		}
		for (Class owner : staticOwners(id)) {
			field = (Field) ReflexiveSupportServices.getField(owner, id).orElse(null);
			if (field != null) {
				return field.get(null);
			}
		}
		// Class candidates, in order: single imports naming id, wildcard imports, java.lang, the
		// instance's package, and id as written; the first that loads wins.
		List<String> candidates = new ArrayList<>();
		for (String i : imports) {
			if (i.equals(id) || i.endsWith("." + id)) {
				candidates.add(i);
			} else if (i.endsWith(".*")) {
				candidates.add(i.substring(0, i.length() - 1) + id);
			}
		}
		candidates.add("java.lang." + id);
		if (instance != null && !ClassUtils.getPackageName(instance.getClass()).isEmpty()) {
			candidates.add(ClassUtils.getPackageName(instance.getClass()) + "." + id);
		}
		candidates.add(id);
		for (String candidate : candidates) {
			Class type = load(candidate);
			if (type != null) {
				return new Named(candidate, type);
			}
		}
		// Nothing loaded, so id is kept as a possible package prefix such as java.
		return new Named(id, null);
	}

	private Object call(Tree tree) throws Exception {
		String id = tree.getChild(0).getText();
		List arguments = arguments(tree.getChild(1));
		// An unqualified call goes to a matching method of the instance first, then to statically
		// imported owners in import order.
		if (instance != null && method(instance.getClass(), id, arguments) != null) {
			return invoke(instance.getClass(), instance, id, arguments);
		}
		for (Class owner : staticOwners(id)) {
			if (method(owner, id, arguments) != null) {
				return invoke(owner, null, id, arguments);
			}
		}
		throw new Undecidable();
	}

	private List arguments(Tree args) throws Exception {
		List arguments = new ArrayList();
		for (int i = 0; i < args.getChildCount(); i++) {
			arguments.add(evaluate(args.getChild(i)));
		}
		return arguments;
	}

	private Object invoke(Class type, Object target, String id, List arguments) throws Exception {
		return ((Method) known(method(type, id, arguments))).invoke(target, arguments.toArray());
	}

	/** The most specific method that takes the arguments, as Java chooses. */
	private static Method method(Class type, String id, List arguments) {
		Method best = null;
		// A method qualifies when its name and arity match and its parameters accept the
		// arguments' runtime classes, with widening and boxing. It replaces best only when it is
		// more specific. For an Integer argument, f(int) beats f(long) in either order, since int
		// assigns to long but not the reverse. A null argument's class is null, which Commons Lang
		// accepts for any non-primitive parameter.
		for (Method method : (Collection<Method>) ReflexiveSupportServices.getMethods(type)) {
			if (method.getName().equals(id) && method.getParameterCount() == arguments.size()
					&& applicable(((List<?>) arguments).stream().map(a -> a == null ? null : a.getClass()).toArray(Class[]::new),
							method.getParameterTypes())
					&& (best == null || applicable(method.getParameterTypes(), best.getParameterTypes()))) {
				best = method;
			}
		}
		return best;
	}

	private static boolean applicable(Class[] from, Class[] to) {
		for (int i = 0; i < from.length; i++) {
			if (!GenerationSupport.isAssignmentPossible(from[i], to[i])) {
				return false;
			}
		}
		return true;
	}

	/** The classes whose static member of that name is imported. */
	private List<Class> staticOwners(String member) {
		List<Class> owners = new ArrayList<>();
		for (String s : staticImports) {
			String last = s.substring(s.lastIndexOf('.') + 1);
			// For example, java.lang.Math.max and java.lang.Math.* both make Math an owner of max;
			// owners that fail to load are skipped.
			Class owner = last.equals(member) || last.equals("*") ? load(s.substring(0, s.lastIndexOf('.'))) : null;
			if (owner != null) {
				owners.add(owner);
			}
		}
		return owners;
	}

	private static Class load(String name) {
		try {
			// Loads without initializing, so no static initializer runs during a lookup; a missing
			// or broken class gives null.
			return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static boolean isNumeric(Object value) {
		return value instanceof Number || value instanceof Character;
	}

	/** The type of binary numeric promotion. */
	private static Class promoted(Object a, Object b) {
		if (!isNumeric(a) || !isNumeric(b)) {
			// Throws a ClassCastException rather than Undecidable, so a non-numeric operand fails
			// the condition.
			throw new ClassCastException("not numbers: " + a + ", " + b);
		} else if (a instanceof Double || b instanceof Double) {
			return double.class;
		} else if (a instanceof Float || b instanceof Float) {
			return float.class;
		}
		// Byte, Short, Integer and Character promote to int, as in Java.
		return a instanceof Long || b instanceof Long ? long.class : int.class;
	}

	private static Object arithmetic(int op, Object a, Object b) {
		if (op == MiniParser.PLUS && (a instanceof String || b instanceof String)) {
			// Concatenation when either side is a String; a null side prints as null.
			return String.valueOf(a) + b;
		}
		Class type = promoted(a, b);
		// Float is computed in double and narrowed back, so the result is a Float.
		if (type == double.class || type == float.class) {
			double x = (Double) convert(a, double.class);
			double y = (Double) convert(b, double.class);
			return convert(op == MiniParser.PLUS ? x + y : op == MiniParser.MINUS ? x - y
					: op == MiniParser.STAR ? x * y : op == MiniParser.SLASH ? x / y : x % y, type);
		}
		long x = (Long) convert(a, long.class);
		long y = (Long) convert(b, long.class);
		// Integral results are computed in long and then narrowed: Integer.MAX_VALUE + 1 gives
		// -2147483648, as in Java; a zero divisor throws.
		return convert(op == MiniParser.PLUS ? x + y : op == MiniParser.MINUS ? x - y
				: op == MiniParser.STAR ? x * y : op == MiniParser.SLASH ? x / y : x % y, type);
	}

	/** A comparison (EQ, LT, LE, GT, GE) of two numbers. */
	private static boolean relation(int op, Object a, Object b) {
		Class type = promoted(a, b);
		int c;
		if (type == double.class || type == float.class) {
			double x = (Double) convert(a, double.class);
			double y = (Double) convert(b, double.class);
			// Any comparison with NaN is false, equality included, so NE on NaN is true, as in
			// Java.
			if (Double.isNaN(x) || Double.isNaN(y)) {
				return false;
			}
			c = x < y ? -1 : x > y ? 1 : 0;
		} else {
			c = Long.compare((Long) convert(a, long.class), (Long) convert(b, long.class));
		}
		// Any other operator is taken as equality.
		return op == MiniParser.LT ? c < 0 : op == MiniParser.LE ? c <= 0 : op == MiniParser.GT ? c > 0
				: op == MiniParser.GE ? c >= 0 : c == 0;
	}

	private static boolean equal(Object a, Object b) {
		if (isNumeric(a) && isNumeric(b)) {
			return relation(MiniParser.EQ, a, b);
		}
		// Booleans compare by value; other non-numbers, strings included, compare by reference.
		return a instanceof Boolean ? a.equals(b) : a == b;
	}
}
