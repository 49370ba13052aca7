/*
 * Keeps the table of ObjectWriters that turn Java values into JSON text. convertersByClass maps
 * exact classes, such as String, the boxed numbers, Date and the primitive arrays, to writers.
 * convertersInOrder holds broader types as (type, writer) pairs, from JsonWriter down to Number.
 * The map, iterable and entry writers hand each nested value back to JsonValueWriter.writeValue,
 * so nested values are written recursively. The anonymous writers have no fields, so one instance
 * of each is shared by all serializers.
 */
package com.solretix.crypto;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JsonSerializer {

    public static final class ConverterPair {
        public Class type;
        public ObjectWriter converter;

        public ConverterPair(Class cls, ObjectWriter objectWriter) {
            this.type = cls;
            this.converter = objectWriter;
        }
    }

    /**
     * Lets the value write itself through writeTo, which takes no serialize options.
     */
    private static ObjectWriter writableConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            ((JsonWriter) obj).writeTo(appendable);
        }
    };
    /**
     * Lets a JsonWriter write itself, passing along the current options.
     */
    private static ObjectWriter objectConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            ((JsonWriter) obj).writeJson(appendable, serializeOptions);
        }
    };
    /**
     * Appends the text that the fragment renders for these options, without further escaping.
     */
    private static ObjectWriter stringifyingConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            appendable.append(((JsonFragment) obj).toJson(serializeOptions));
        }
    };
    /**
     * Appends toJsonString unchanged, so the value must return complete JSON; Algorithm, for
     * example, returns its quoted name.
     */
    private static ObjectWriter jsonStringConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            appendable.append(((JsonSerializable) obj).toJsonString());
        }
    };
    public static final ObjectWriter iterableConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            Iterable iterable = (Iterable) obj;
            SerializeOptions.beginArray(appendable);
            boolean first = true;
            for (Object next : iterable) {
                if (first) {
                    first = false;
                } else {
                    SerializeOptions.writeItemSeparator(appendable);
                }
                // Null items become the null literal; other items go back through writeValue, so
                // nested lists and maps are written recursively.
                if (next == null) {
                    appendable.append("null");
                } else {
                    JsonValueWriter.writeValue(next, appendable, serializeOptions);
                }
            }
            SerializeOptions.endArray(appendable);
        }
    };
    private static ObjectWriter enumConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            // Uses name() rather than toString(), so an enum that overrides toString still writes
            // its declared constant name.
            serializeOptions.writeString(appendable, ((Enum) obj).name());
        }
    };
    public static final ObjectWriter mapConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            Map<Object, Object> map = (Map) obj;
            SerializeOptions.beginObject(appendable);
            boolean first = true;
            for (Map.Entry entry : map.entrySet()) {
                Object value = entry.getValue();
                // Entries with null values are dropped when skipNulls is set. first changes only
                // after an entry is written, so a skipped leading entry leaves no stray comma.
                if (value == null && serializeOptions.skipNulls()) {
                    continue;
                } else {
                    if (first) {
                        first = false;
                    } else {
                        SerializeOptions.writeComma(appendable);
                    }
                    // Keys are written from their toString text, so an Integer key 1 reaches
                    // writeEntry as "1" before quoting is decided.
                    JsonSerializer.writeEntry(entry.getKey().toString(), value, appendable, serializeOptions);
                }
            }
            SerializeOptions.endObject(appendable);
        }
    };
    public static final ObjectWriter beanConverter = new BeanJsonWriter();
    public static final ObjectWriter fallbackConverter = new FallbackWriter();
    private static ObjectWriter toStringConverter = new ObjectWriter() {
        public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
            appendable.append(obj.toString());
        }
    };
    /**
     * Exact-class table filled by registerConverter; a later registration for the same class
     * replaces the earlier writer.
     */
    public ConcurrentHashMap convertersByClass = new ConcurrentHashMap();
    /**
     * Pairs are kept in the order the constructor appends them; registerConverter never changes
     * this list.
     */
    public LinkedList convertersInOrder = new LinkedList();

    public JsonSerializer() {
        registerConverter(new StringConverter(), String.class);
        // Double and Float get their own writers so that infinite values become null, while the
        // integer types, BigInteger and BigDecimal share the plain toString writer.
        registerConverter(new DoubleConverter(), Double.class);
        registerConverter(new DateConverter(), Date.class);
        registerConverter(new FloatConverter(), Float.class);
        registerConverter(toStringConverter, Integer.class, Long.class, Byte.class, Short.class, BigInteger.class, BigDecimal.class);
        registerConverter(toStringConverter, Boolean.class);
        registerConverter(new IntArrayConverter(), int[].class);
        registerConverter(new ShortArrayConverter(), short[].class);
        registerConverter(new LongArrayConverter(), long[].class);
        registerConverter(new FloatArrayConverter(), float[].class);
        registerConverter(new DoubleArrayConverter(), double[].class);
        registerConverter(new BooleanArrayConverter(), boolean[].class);
        ObjectWriter objectWriter = objectConverter;
        // The broader types are appended after the exact classes, JsonWriter first and Number
        // last, with Number paired with the same toString writer used for the boxed integer types.
        this.convertersInOrder.addLast(new ConverterPair(JsonWriter.class, objectWriter));
        ObjectWriter objectWriter2 = writableConverter;
        this.convertersInOrder.addLast(new ConverterPair(JsonNode.class, objectWriter2));
        ObjectWriter objectWriter3 = stringifyingConverter;
        this.convertersInOrder.addLast(new ConverterPair(JsonFragment.class, objectWriter3));
        ObjectWriter objectWriter4 = jsonStringConverter;
        this.convertersInOrder.addLast(new ConverterPair(JsonSerializable.class, objectWriter4));
        ObjectWriter objectWriter5 = mapConverter;
        this.convertersInOrder.addLast(new ConverterPair(Map.class, objectWriter5));
        ObjectWriter objectWriter6 = iterableConverter;
        this.convertersInOrder.addLast(new ConverterPair(Iterable.class, objectWriter6));
        ObjectWriter objectWriter7 = enumConverter;
        this.convertersInOrder.addLast(new ConverterPair(Enum.class, objectWriter7));
        ObjectWriter objectWriter8 = toStringConverter;
        this.convertersInOrder.addLast(new ConverterPair(Number.class, objectWriter8));
        return;
    }

    public static void writeEntry(String str, Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        // A null key becomes the bare null literal, a key that needs no escaping under these
        // options is written as is without quotes, and any other key is quoted and escaped.
        if (str == null) {
            appendable.append("null");
        } else if (!serializeOptions.needsEscaping(str)) {
            appendable.append(str);
        } else {
            appendable.append('\"');
            JsonValueWriter.writeEscaped(str, appendable, serializeOptions);
            appendable.append('\"');
        }
        SerializeOptions.writeKeyValueSeparator(appendable);
        // String values go straight to writeString; every other value, null included, goes to
        // writeValue.
        if (obj instanceof String) {
            serializeOptions.writeString(appendable, (String) obj);
        } else {
            JsonValueWriter.writeValue(obj, appendable, serializeOptions);
        }
    }

    public final void registerConverter(ObjectWriter objectWriter, Class... clsArr) {
        // Registers the same writer under each listed class; with no classes given, nothing
        // changes.
        for (Class type : clsArr) {
            this.convertersByClass.put(type, objectWriter);
        }
    }
}
