/*
 * Part of the stand-in for Firebase Realtime Database: turns the app's values into tree nodes
 * and back, the way the real database maps them. Maps, Strings, Booleans and numbers are stored
 * as they are (whole numbers as Long, others as Double); a model object is stored as a map of its
 * properties, which are its public getters (getX, isX) and public fields, less those marked
 * @Exclude. Reading back fills a new model object through its public setters and public fields,
 * converting numbers to the field's type (a stored Long into an int field, and so on).
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    static final String SERVER_VALUE_KEY = ".sv";
    static final String SERVER_TIMESTAMP = "timestamp";

    private ValueMapper() {
    }

    // ---- writing ----

    /** The tree node for value, or null when it stores nothing. */
    static Object toTree(Object value) {
        return toTree(value, System.currentTimeMillis());
    }

    private static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return toTreeNumber((Number) value);
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && SERVER_TIMESTAMP.equals(map.get(SERVER_VALUE_KEY))) {
                return now;
            }
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                checkKey(key, key);
                Object child = toTree(entry.getValue(), now);
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : Collections.unmodifiableMap(node);
        }
        Class<?> type = value.getClass();
        if (type.isArray() || value instanceof Collection || value instanceof Character
                || type.isEnum()) {
            throw new DatabaseException("Serializing " + type.getName()
                    + " is not supported by this stand-in");
        }
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<String, Property> entry : properties(type).entrySet()) {
            Property property = entry.getValue();
            if (property.excluded || (property.getter == null && property.field == null)) {
                continue;
            }
            Object child = toTree(property.get(value), now);
            if (child != null) {
                node.put(entry.getKey(), child);
            }
        }
        return node.isEmpty() ? null : Collections.unmodifiableMap(node);
    }

    private static Object toTreeNumber(Number number) {
        if (number instanceof Integer || number instanceof Long) {
            return number.longValue();
        }
        double d = number.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new DatabaseException("Invalid number: " + number);
        }
        // Whole numbers are kept as Long, as the server gives them back.
        if (d == Math.rint(d) && Math.abs(d) <= (1L << 53)) {
            return (long) d;
        }
        return d;
    }

    /** A key may not be empty or contain '.', '#', '$', '[', ']' or '/'. */
    static void checkKey(String key, String where) {
        boolean valid = !key.isEmpty();
        for (int i = 0; valid && i < key.length(); i++) {
            char ch = key.charAt(i);
            valid = ".#$[]/".indexOf(ch) < 0 && ch >= 0x20 && ch != 0x7f;
        }
        if (!valid) {
            throw new DatabaseException("Invalid Firebase Database path or key: " + where
                    + ". Keys must be non-empty and must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    // ---- reading ----

    static Object toPlain(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
                copy.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return copy;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            if (Map.class.isAssignableFrom(raw)) {
                return toMap(node, raw, parameterized.getActualTypeArguments()[1]);
            }
            return convert(node, raw);
        }
        if (type instanceof WildcardType) {
            return convert(node, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return toPlain(node);
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return toPlain(node);
        }
        if (c == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw cannotConvert(node, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw cannotConvert(node, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            return toNumber(node, c);
        }
        if (Map.class.isAssignableFrom(c)) {
            return toMap(node, c, Object.class);
        }
        if (c.isArray() || Collection.class.isAssignableFrom(c) || c.isInterface() || c.isEnum()) {
            throw new DatabaseException("Deserializing to " + c.getName()
                    + " is not supported by this stand-in");
        }
        return toBean(node, c);
    }

    private static Object toNumber(Object node, Class<?> c) {
        if (!(node instanceof Number)) {
            throw cannotConvert(node, c);
        }
        Number n = (Number) node;
        if (c == Integer.class || c == int.class) {
            checkRange(n, Integer.MIN_VALUE, Integer.MAX_VALUE, c);
            return n.intValue();
        }
        if (c == Long.class || c == long.class) {
            checkRange(n, Long.MIN_VALUE, Long.MAX_VALUE, c);
            return n.longValue();
        }
        if (c == Double.class || c == double.class) {
            return n.doubleValue();
        }
        if (c == Number.class) {
            return n;
        }
        throw cannotConvert(node, c);
    }

    private static void checkRange(Number n, long min, long max, Class<?> c) {
        boolean inRange = n instanceof Long
                ? n.longValue() >= min && n.longValue() <= max
                : n.doubleValue() >= min && n.doubleValue() <= max;
        if (!inRange) {
            throw new DatabaseException("Numeric value out of range of " + c.getSimpleName() + ": " + n);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object toMap(Object node, Class<?> mapClass, Type valueType) {
        if (!(node instanceof Map)) {
            throw cannotConvert(node, mapClass);
        }
        if (!mapClass.isAssignableFrom(HashMap.class)) {
            throw new DatabaseException("Deserializing to " + mapClass.getName()
                    + " is not supported by this stand-in");
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            map.put(entry.getKey(), convert(entry.getValue(), valueType));
        }
        return map;
    }

    private static Object toBean(Object node, Class<?> c) {
        if (!(node instanceof Map)) {
            throw cannotConvert(node, c);
        }
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName()
                    + " does not define a no-argument constructor", e);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Could not create " + c.getName(), e);
        }
        Map<String, Property> properties = properties(c);
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            Property property = properties.get(entry.getKey());
            if (property != null && !property.excluded) {
                property.set(bean, entry.getValue());
            }
        }
        return bean;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type "
                + node.getClass().getName() + " to " + c.getName());
    }

    // ---- model class properties ----

    private static final class Property {
        Method getter;
        Method setter;
        Field field;
        boolean excluded;

        Object get(Object bean) {
            try {
                return getter != null ? getter.invoke(bean) : field.get(bean);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not read a property of " + bean.getClass().getName(), e);
            } catch (InvocationTargetException e) {
                throw new DatabaseException("A getter of " + bean.getClass().getName() + " threw",
                        e.getCause());
            }
        }

        void set(Object bean, Object node) {
            try {
                if (setter != null) {
                    setter.invoke(bean, convert(node, setter.getGenericParameterTypes()[0]));
                } else if (field != null && !Modifier.isFinal(field.getModifiers())) {
                    field.set(bean, convert(node, field.getGenericType()));
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not set a property of " + bean.getClass().getName(), e);
            } catch (InvocationTargetException e) {
                throw new DatabaseException("A setter of " + bean.getClass().getName() + " threw",
                        e.getCause());
            }
        }
    }

    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new HashMap<>();

    private static synchronized Map<String, Property> properties(Class<?> c) {
        Map<String, Property> properties = PROPERTIES.get(c);
        if (properties != null) {
            return properties;
        }
        properties = new TreeMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = m.getName();
            int parameters = m.getParameterTypes().length;
            Class<?> returns = m.getReturnType();
            if (parameters == 0 && returns != void.class && name.startsWith("get") && name.length() > 3) {
                property(properties, name.substring(3), m.isAnnotationPresent(Exclude.class)).getter = m;
            } else if (parameters == 0 && (returns == boolean.class || returns == Boolean.class)
                    && name.startsWith("is") && name.length() > 2) {
                property(properties, name.substring(2), m.isAnnotationPresent(Exclude.class)).getter = m;
            } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                property(properties, name.substring(3), m.isAnnotationPresent(Exclude.class)).setter = m;
            }
        }
        for (Field f : c.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Property property = properties.get(f.getName());
            if (property == null) {
                property = new Property();
                properties.put(f.getName(), property);
            }
            property.field = f;
            property.excluded |= f.isAnnotationPresent(Exclude.class);
        }
        PROPERTIES.put(c, properties);
        return properties;
    }

    /** The property for an accessor's name without get/set/is: "Bar_hex" is "bar_hex", "URL" is "url". */
    private static Property property(Map<String, Property> properties, String accessorName, boolean excluded) {
        int upper = 0;
        while (upper < accessorName.length() && Character.isUpperCase(accessorName.charAt(upper))) {
            upper++;
        }
        String name = accessorName.substring(0, upper).toLowerCase(Locale.ROOT) + accessorName.substring(upper);
        Property property = properties.get(name);
        if (property == null) {
            property = new Property();
            properties.put(name, property);
        }
        property.excluded |= excluded;
        return property;
    }
}
