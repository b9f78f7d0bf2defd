/*
 * Converts between objects and JSON text by reflection. toJSON passes a value to toJSONValue,
 * which turns arrays and collections into JSON arrays and any other object into a JSON object
 * built from getFields. parseObject works the other way: toBean creates the bean through its
 * no-argument constructor and fills each mapped field through convert. convert recurses through
 * toArray, toList and toBean for nested values. Both directions use getFields, so keys and fields
 * always match, and no state is kept between calls.
 */
package com.telnonor.client.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 对象与JSON的转换
 * 按声明的字段(含父类字段，不含Object)映射，JSON的key即字段名；跳过static、transient和编译器生成的字段。
 * 输出的key按字段名排序，同一个对象总是得到同样的字符串；值为null的字段不输出。
 */
public class JSONHelper {

	/** 对象转JSON字符串，null得到"null" */
	public static String toJSON(Object obj) {
		if (obj == null) {
			return "null";
		}
		try {
			return String.valueOf(toJSONValue(obj));
		} catch (JSONException e) {
			// Rethrows as an unchecked exception, so callers of toJSON need no try block; this
			// happens, for example, when a field cannot be read.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * JSON字符串转对象；clazz是数组类型时解析JSON数组
	 * 
	 * @throws JSONException JSON格式错误或无法创建对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		if (clazz.isArray()) {
			return (T) toArray(new JSONArray(json), clazz.getComponentType());
		}
		return toBean(new JSONObject(json), clazz);
	}

	private static Object toJSONValue(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		// These types go into the JSON unchanged; every other type falls through to the array,
		// collection or field mapping below.
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			// Array.getLength and Array.get also work on primitive arrays and box each element, so
			// an int[] {1, 2} becomes [1,2].
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				// A null element becomes JSONObject.NULL, so each value keeps its position in the
				// array.
				array.put(toJSONValue(Array.get(value, i)));
			}
			return array;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		}
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Field> entry : getFields(value.getClass()).entrySet()) {
			Object fieldValue;
			try {
				fieldValue = entry.getValue().get(value);
			} catch (IllegalAccessException e) {
				throw new JSONException(e.toString());
			}
			// Null fields are left out, so parsing the output leaves those fields at the value the
			// constructor gave them.
			if (fieldValue != null) {
				object.put(entry.getKey(), toJSONValue(fieldValue));
			}
		}
		return object;
	}

	/** 可映射的字段，按字段名排序；子类与父类同名时取子类的字段 */
	private static TreeMap<String, Field> getFields(Class<?> clazz) {
		TreeMap<String, Field> fields = new TreeMap<String, Field>();
		// Walks from the class up to, but not including, Object; the subclass is visited first,
		// which is why the containsKey check below keeps the subclass field over a same-named
		// parent field.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Synthetic fields are made by the compiler, such as an inner class's reference to
				// its outer instance, and never match a JSON key.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
					continue;
				}
				if (!fields.containsKey(field.getName())) {
					// Makes private fields readable and writable for both toJSONValue and toBean.
					field.setAccessible(true);
					fields.put(field.getName(), field);
				}
			}
		}
		return fields;
	}

	private static <T> T toBean(JSONObject json, Class<T> clazz) throws JSONException {
		T bean;
		try {
			// Any visibility is accepted because of setAccessible. A class without a no-argument
			// constructor, such as a non-static inner class, ends in the JSONException below.
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			bean = constructor.newInstance();
		} catch (Exception e) {
			throw new JSONException("无法创建" + clazz.getName() + ": " + e);
		}
		for (Map.Entry<String, Field> entry : getFields(clazz).entrySet()) {
			// A key missing from the JSON leaves the field as constructed; a key present with null
			// sets an object field to null.
			if (!json.has(entry.getKey())) {
				continue;
			}
			Field field = entry.getValue();
			// Passes the generic type so that a List<Foo> field knows to build Foo elements.
			Object value = convert(json.get(entry.getKey()), field.getType(), field.getGenericType());
			// 基本类型遇到null或无法转换的值时保持默认值
			if (value == null && field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.set(bean, value);
			} catch (IllegalAccessException e) {
				throw new JSONException(e.toString());
			}
		}
		return bean;
	}

	private static Object toArray(JSONArray json, Class<?> componentType) throws JSONException {
		// Elements that convert to null are skipped, which leaves the array default (0, false or
		// null); setting null into a primitive array would throw.
		Object array = Array.newInstance(componentType, json.length());
		for (int i = 0; i < json.length(); i++) {
			Object value = convert(json.get(i), componentType, componentType);
			if (value != null) {
				Array.set(array, i, value);
			}
		}
		return array;
	}

	private static ArrayList<Object> toList(JSONArray json, Type elementType) throws JSONException {
		// The raw class chooses the conversion, while the full type keeps nested arguments, for
		// example the inner List<String> of a List<List<String>>.
		Class<?> elementClass = rawClass(elementType);
		ArrayList<Object> list = new ArrayList<Object>(json.length());
		for (int i = 0; i < json.length(); i++) {
			list.add(convert(json.get(i), elementClass, elementType));
		}
		return list;
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		// Type variables and wildcards have no class to map to, so they fall back to Object.
		return Object.class;
	}

	/** 把JSON值转换为type类型，无法转换时返回null */
	private static Object convert(Object value, Class<?> type, Type genericType) throws JSONException {
		// Both a missing value and JSON null give null.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (type == String.class) {
			String text = value.toString();
			// Numbers and booleans become their text, so 12 becomes "12"; the text "null" also
			// counts as absent.
			return "null".equals(text) ? null : text;
		}
		if (type == int.class || type == Integer.class) {
			Number number = toNumber(value);
			// intValue truncates, so 3.9 becomes 3 and the string "3.5" also becomes 3.
			return number == null ? null : Integer.valueOf(number.intValue());
		}
		if (type == long.class || type == Long.class) {
			Number number = toNumber(value);
			return number == null ? null : Long.valueOf(number.longValue());
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				// Any number whose int part is non-zero is true: 2 gives true and 0.5 gives false.
				return ((Number) value).intValue() != 0;
			}
			String text = value.toString().trim();
			// Only "true" in any case, or "1", is true; "yes" is false.
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		}
		if (type.isArray()) {
			if (!(value instanceof JSONArray)) {
				return null;
			}
			return toArray((JSONArray) value, type.getComponentType());
		}
		if (Collection.class.isAssignableFrom(type)) {
			if (!(value instanceof JSONArray)) {
				return null;
			}
			Type elementType = Object.class;
			if (genericType instanceof ParameterizedType) {
				// The first type argument is the element type; a raw collection uses Object. The
				// result is always an ArrayList.
				elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			}
			return toList((JSONArray) value, elementType);
		}
		// A JSON object fills any other target type as a bean, recursively.
		if (value instanceof JSONObject) {
			return toBean((JSONObject) value, type);
		}
		// Values that match no case above have no conversion and give null.
		return null;
	}

	/** 数字或数字字符串转为Number，无法转换时返回null */
	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		String text = value.toString().trim();
		// Blank text gives null rather than a NumberFormatException.
		if (text.length() == 0) {
			return null;
		}
		try {
			// Long is tried first so that integer text keeps full precision; "3.5" falls through
			// to Double and "abc" gives null.
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}
}
