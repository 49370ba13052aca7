/*
 * Extends JoseHeader with seven optional parameters: jku, jwk, x5u, x5t, x5t#S256, x5c and kid.
 * Each is set once in the constructor and never changed. toJsonObject adds each parameter to the
 * base header's JSON only when it is set, so an absent parameter leaves no key at all.
 */
package com.solretix.crypto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractJwkWithCertificates extends JoseHeader {
    private final URI jku;
    private final keys.JsonWebKey jwk;
    private final URI x5u;
    private final encoding.Base64Url x5t;
    private final encoding.Base64Url x5tS256;
    private final List x5c;
    private final String kid;

    public AbstractJwkWithCertificates(Algorithm algorithm, HeaderType headerType, String str, Set set, URI jku, keys.JsonWebKey jwk, URI x5u, encoding.Base64Url x5t, encoding.Base64Url x5tS256, List x5c, String kid, Map map, encoding.Base64Url encoded) {
        super(algorithm, headerType, str, set, map, encoded);
        this.jku = jku;
        this.jwk = jwk;
        this.x5u = x5u;
        this.x5t = x5t;
        this.x5tS256 = x5tS256;
        // The chain is copied into a new ArrayList wrapped as unmodifiable, so later changes to
        // the caller's list do not show here and the stored list cannot be changed; null stays
        // null.
        if (x5c != null) {
            this.x5c = Collections.unmodifiableList(new ArrayList(x5c));
        } else {
            this.x5c = null;
        }
        this.kid = kid;
    }

    @Override
    public JsonFormatter toJsonObject() {
        // Starting from the base header's object means the result holds the inherited header
        // fields plus the ones added below.
        JsonFormatter jsonObject = super.toJsonObject();
        URI uri = this.jku;
        if (uri != null) {
            jsonObject.put("jku", uri.toString());
        }
        keys.JsonWebKey key = this.jwk;
        if (key != null) {
            jsonObject.put("jwk", key.toJsonObject());
        }
        URI uri2 = this.x5u;
        if (uri2 != null) {
            jsonObject.put("x5u", uri2.toString());
        }
        encoding.Base64Url thumbprint = this.x5t;
        if (thumbprint != null) {
            jsonObject.put("x5t", thumbprint.toString());
        }
        encoding.Base64Url sha256Thumbprint = this.x5tS256;
        if (sha256Thumbprint != null) {
            jsonObject.put("x5t#S256", sha256Thumbprint.toString());
        }
        List list = this.x5c;
        // An empty chain is treated like a missing one, so no empty x5c array is ever written.
        if (list != null && !list.isEmpty()) {
            jsonObject.put("x5c", this.x5c);
        }
        String str = this.kid;
        if (str != null) {
            jsonObject.put("kid", str);
        }
        return jsonObject;
    }
}
