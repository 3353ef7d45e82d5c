package snap.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Copies beans: deep copies through serialization, and field by field into an existing object.
 */
public class ObjectMapper {

    /**
     * Gives a deep copy made by serializing the object and reading it back; null gives null.
     *
     * @throws IOException when the object (or something it holds) can't be serialized or read back
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T serializeClone(T object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sets every instance field of to, inherited ones included, to the value from holds, leaving a
     * field whose value already equals from's as it is (so a list or bean held elsewhere stays the
     * same object). The values are shared, not copied; to must be of from's class or a subclass.
     */
    public static void copyFields(Object from, Object to) {
        for (Class<?> type = from.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        if (!Objects.equals(field.get(from), field.get(to))) {
                            field.set(to, field.get(from));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

}
