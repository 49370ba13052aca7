/*
 * Decides whether a header's critical parameter names are all understood: a null set passes, and
 * each name must be "b64" or appear in supportedCritical.
 */
package com.solretix.crypto;

import java.util.Collections;
import java.util.Set;

public final class CriticalHeaderFilter {

    public Set supportedCritical = Collections.emptySet();

    public final boolean isSupported(JoseHeader joseHeader) {
        Set<String> set = joseHeader.critical;
        if (set == null) {
            return true;
        }
        for (String name : set) {
            if (!Collections.singleton("b64").contains(name) && !Collections.unmodifiableSet(supportedCritical).contains(name) ) {
                return false;
            }
        }
        return true;
    }

}
