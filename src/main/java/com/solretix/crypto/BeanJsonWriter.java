/*
 * Serializes any bean as a JSON object. BeansAccess with FIELD_FILTER lists its accessors, and
 * each value is written as a named member by JsonFormatter.writeMember, skipping null values when
 * ignoreNull() is set. Any throwable, a checked IOException from the Appendable included, leaves
 * through sneakyThrow unchanged.
 */
package com.solretix.crypto;

import com.solretix.dependencies.internal.minidev.asm.Accessor;
import com.solretix.dependencies.internal.minidev.asm.BeansAccess;

public final class BeanJsonWriter implements ObjectWriter {

    @Override
    public final void write(Object o, Appendable appendable, SerializeOptions serializeOptions) {
        try {
            BeansAccess beansAccess = BeansAccess.get(o.getClass(), AccessorFlags.FIELD_FILTER);
            appendable.append('{');
            // Only a member that is actually written clears this flag, so a skipped null never
            // leaves a leading or doubled comma.
            boolean isInitial = true;
            for (Accessor accessor : beansAccess.getAccessors()) {
                Object obj = beansAccess.get(o, accessor.getIndex());
                if (obj != null || !serializeOptions.ignoreNull()) {
                    if (!isInitial) {
                        appendable.append(',');
                    } else {
                        isInitial = false;
                    }
                    JsonFormatter.writeMember(accessor.getName(), obj, appendable, serializeOptions);
                }
            }
            appendable.append('}');
        } catch (Throwable thrown) {
            // sneakyThrow always throws; the throw keyword here only satisfies the compiler's
            // return check.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
