/*
 * Produces sample values of a parameter's type and keeps those that JavaPrimitiveGenerator.meets
 * accepts under the guards. Strings, primitives, wrappers and enums come from candidate lists
 * tried in order. Other types are built at random by make, which recurses through arrays, lists,
 * sets, maps and the fields of an instantiable subclass, with deeper levels limited by MAX_DEPTH.
 * One seeded Random is shared by every call, so results repeat only when calls happen in the same
 * order.
 */
package testing.generation.object;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import manager.DataManagerFactory;

import org.apache.commons.lang3.ClassUtils;

import testing.generation.Environment;
import testing.generation.Parameter;
import testing.generation.primitive.JavaPrimitiveGenerator;

import type.parse.data.SpecNumber;
import type.parse.data.SpecObject;

/**
 * Makes objects of a parameter's type that meet its guards.
 */
public class JavaObjectGenerator {
	private static final Random RANDOM = new Random(2468);
	private static final List<String> STRINGS = Arrays.asList("", " ", "a", "abc", "Hello World");
	/**
	 * For built types up to count times this many candidates are tried, so count 5 allows 50.
	 */
	private static final int ATTEMPTS = 10;
	/**
	 * Containers and objects are built at depths 0 to 2; deeper, only strings, primitives and
	 * enums are made and other types give null.
	 */
	private static final int MAX_DEPTH = 2;
	/**
	 * Arrays, collections and maps get between 0 and 4 elements.
	 */
	private static final int MAX_SIZE = 4;

	/**
	 * @param environment
	 *            Evaluates the guards (source text), null for none
	 * @return At most count objects of the parameter's type that meet the
	 *         guards, where the parameter's id names the object
	 * @throws ObjectGenerationException
	 *             when no object of the type can be made
	 */
	public static <T> List<T> getSampleObjects(Environment environment, Parameter<T> parameter,
			Collection<String> guards, int count) throws ObjectGenerationException {
		Class type = parameter.getObjectClass();
		// Generic components are known only for a SpecObject; otherwise the list is empty and
		// containers are filled as if their components were Object.
		List<SpecObject> generics = parameter.getType() instanceof SpecObject
				? ((SpecObject) parameter.getType()).getGenericParameters() : Collections.emptyList();
		List fixed = null;
		if (type == String.class) {
			fixed = getStrings(guards);
		} else if (ClassUtils.isPrimitiveOrWrapper(type)) {
			fixed = getPrimitives(ClassUtils.isPrimitiveWrapper(type) ? ClassUtils.wrapperToPrimitive(type) : type,
					guards);
		} else if (type.isEnum()) {
			fixed = Arrays.asList(type.getEnumConstants());
		}
		List<T> kept = new ArrayList<>();
		boolean made = false;
		// A candidate list is tried once in order, while built types get up to count * ATTEMPTS
		// tries; either way the loop stops once count values are kept.
		for (int i = 0; i < (fixed == null ? count * ATTEMPTS : fixed.size()) && kept.size() < count; i++) {
			Object candidate = fixed == null ? make(type, generics, guards, 0) : fixed.get(i);
			// This records whether any candidate was made, whatever the guards said. An empty
			// result therefore means the guards rejected everything, and the exception means
			// nothing could be made, as with an empty candidate list.
			made |= candidate != null;
			if (candidate != null && JavaPrimitiveGenerator.meets(environment, parameter.getId(), candidate, guards)) {
				kept.add((T) candidate);
			}
		}
		if (!made) {
			throw new ObjectGenerationException("Unable to make an object of " + type);
		}
		return kept;
	}

	/**
	 * The list holds the fixed strings, any string literals in the guards, and three random
	 * lowercase strings of length 1 to 8, which consume RANDOM.
	 */
	private static List getStrings(Collection<String> guards) {
		List strings = new ArrayList(STRINGS);
		for (Object literal : Environment.getLiterals(guards)) {
			if (literal instanceof String) {
				strings.add(literal);
			}
		}
		for (int i = 0; i < 3; i++) {
			StringBuilder builder = new StringBuilder();
			for (int length = 1 + RANDOM.nextInt(8); length > 0; length--) {
				builder.append((char) ('a' + RANDOM.nextInt(26)));
			}
			strings.add(builder.toString());
		}
		return strings;
	}

	private static List getPrimitives(Class primitive, Collection<String> guards) {
		// Booleans have only two candidates; other primitives get guard-based candidates from
		// JavaPrimitiveGenerator.
		return primitive == boolean.class ? Arrays.asList(true, false)
				: JavaPrimitiveGenerator.getCandidates(new SpecNumber(primitive), guards);
	}

	/**
	 * An empty list gives null, which make passes on as "cannot make".
	 */
	private static Object pick(List values) {
		return values.isEmpty() ? null : values.get(RANDOM.nextInt(values.size()));
	}

	private static List<SpecObject> getGenerics(Field field) {
		List generics = DataManagerFactory.getServiceManager().getReflexiveSupportService().getGenericComponents(field);
		return generics == null ? Collections.emptyList() : generics;
	}

	/** Makes an object of the i-th generic component (Object when not given). */
	private static Object make(List<SpecObject> generics, int i, Collection<String> guards, int depth)
			throws ObjectGenerationException {
		// A missing component falls back to Object, so a raw Map gets keys and values built as
		// Object.
		SpecObject component = generics.size() > i ? generics.get(i) : new SpecObject(Object.class);
		return make(component.getRepresentedClass(), component.getGenericParameters(), guards, depth);
	}

	/**
	 * @return A random object of the type, null if none can be made
	 */
	private static Object make(Class type, List<SpecObject> generics, Collection<String> guards, int depth)
			throws ObjectGenerationException {
		// Leaf types are handled before the depth check, so they are made at any depth.
		if (type == String.class) {
			return pick(getStrings(guards));
		} else if (ClassUtils.isPrimitiveOrWrapper(type)) {
			return pick(getPrimitives(type.isPrimitive() ? type : ClassUtils.wrapperToPrimitive(type), guards));
		} else if (type.isEnum()) {
			return pick(Arrays.asList(type.getEnumConstants()));
		} else if (depth > MAX_DEPTH) {
			return null;
		}
		// The size is drawn before the kind of type is known, so it advances RANDOM for plain
		// objects too.
		int size = RANDOM.nextInt(MAX_SIZE + 1);
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), size);
			for (int i = 0; i < size; i++) {
				Array.set(array, i, make(type.getComponentType(), Collections.emptyList(), guards, depth + 1));
			}
			return array;
		} else if (Collection.class.isAssignableFrom(type)
				&& (type.isAssignableFrom(ArrayList.class) || type.isAssignableFrom(HashSet.class))) {
			Collection collection = type.isAssignableFrom(ArrayList.class) ? new ArrayList() : new HashSet();
			for (int i = 0; i < size; i++) {
				collection.add(make(generics, 0, guards, depth + 1));
			}
			return collection;
		} else if (Map.class.isAssignableFrom(type) && type.isAssignableFrom(HashMap.class)) {
			Map map = new HashMap();
			for (int i = 0; i < size; i++) {
				// Keys come from component 0 and values from component 1; a repeated key
				// overwrites its entry, so a map can end up smaller than size.
				map.put(make(generics, 0, guards, depth + 1), make(generics, 1, guards, depth + 1));
			}
			return map;
		}
		// A random instantiable subclass is chosen; when there is none, null is returned.
		Class chosen = (Class) pick(DataManagerFactory.getServiceManager().getReflexiveSupportService()
				.getInstantiableSubClasses(type));
		if (chosen == null) {
			return null;
		}
		Object object = new InstantiationStrategy().newInstance(chosen);
		// Fields are set on the chosen class and its superclasses, stopping at the first class
		// whose name starts with "java".
		for (Class owner = chosen; owner != null && !owner.getName().startsWith("java"); owner = owner.getSuperclass()) {
			for (Field field : owner.getDeclaredFields()) {
				// Static and synthetic fields are skipped, and a field whose value cannot be made
				// keeps what the new instance had.
				Object value = Modifier.isStatic(field.getModifiers()) || field.isSynthetic() ? null
						: make(field.getType(), getGenerics(field), guards, depth + 1);
				if (value != null) {
					field.setAccessible(true);
					try {
						field.set(object, value);
					} catch (IllegalAccessException e) {
						// Reflection failures are rethrown as the checked exception of this
						// generator.
						throw new ObjectGenerationException("Unable to set " + field + ": " + e.getMessage());
					}
				}
			}
		}
		return object;
	}
}
