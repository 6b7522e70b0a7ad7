/*
 * Creates objects for the cloning library by first trying a zero-argument constructor and falling
 * back to Objenesis, which builds the object without running any constructor. Two helpers create
 * single- or multi-dimensional arrays by reflection.
 */
package testing.generation.object;

import com.rits.cloning.IInstantiationStrategy;
import com.rits.cloning.ObjenesisInstantiationStrategy;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import testing.generation.reflection.ReflexiveSupportServices;

public class InstantiationStrategy implements IInstantiationStrategy {

    Logger logger = LoggerFactory.getLogger(InstantiationStrategy.class);

    @Override
    public <T> T newInstance(Class<T> clazz) {
        List<Constructor> constructors = ReflexiveSupportServices.getConstructors(clazz);

        for (Constructor constructor : constructors) {
            // Only zero-argument constructors are tried. If one throws a caught exception, the
            // failure is logged and the loop moves on to the next.
            if (constructor.getParameterTypes().length == 0) {
                try {
                    return (T) constructor.newInstance();
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    logger.warn("Failed to construct through the constructor: " + e.getMessage());
                }
            }
        }

        // Reached when no zero-argument constructor exists or every attempt failed.
        return ObjenesisInstantiationStrategy.getInstance().newInstance(clazz);
    }

    public <T> T newArrayInstance(Class<T> clazz, int size) {
        return (T) Array.newInstance(clazz, size);
    }

    /**
     * For example, dimensions 2, 3 yields a 2-by-3 array with elements of clazz.
     */
    public <T> T newArrayInstance(Class<T> clazz, int... dimensions) {
        return (T) Array.newInstance(clazz, dimensions);
    }
}
