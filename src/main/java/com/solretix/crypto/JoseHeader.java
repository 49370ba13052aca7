/*
 * Holds the shared JOSE header parameters, checks and copies them on construction, and writes them
 * back out as a JSON object. A static parse decides the algorithm type from header JSON.
 * Subclasses supply the constructor arguments, and toString goes through toJsonObject, so both
 * produce the same keys.
 */
package com.solretix.crypto;

import java.io.Serializable;
import java.text.ParseException;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class JoseHeader implements Serializable {
    private final Algorithm algorithm;
    private final ObjectType type;
    private final String contentType;
    public final Set critical;
    public final Map customParams;
    public final Encoding.Base64Value thumbprint;
    private static final Map EMPTY_PARAMS = Collections.unmodifiableMap(new HashMap());

    protected JoseHeader(Algorithm algorithm, ObjectType type, final String contentType, Set critical, Map customParams, Encoding.Base64Value thumbprint) {
        if (algorithm == null) {
            throw new IllegalArgumentException("The algorithm \"alg\" header parameter must not be null");
        }
        this.algorithm = algorithm;
        this.type = type;
        this.contentType = contentType;
        // Copying into a new set before wrapping it keeps later changes to the caller's set out of
        // this header; null stays null, which isSupported treats as having no critical names.
        if (critical != null) {
            this.critical = Collections.unmodifiableSet((Set<?>) new HashSet(critical));
        } else {
            this.critical = null;
        }
        if (customParams != null) {
            this.customParams = Collections.unmodifiableMap((Map<?, ?>) new HashMap(customParams));
        } else {
            // A null map becomes the shared empty unmodifiable map, so customParams is never null
            // when toJsonObject seeds its output from it.
            this.customParams = EMPTY_PARAMS;
        }
        this.thumbprint = thumbprint;
    }

    public static Algorithm parse(JsonFormatter headerJson) throws ParseException {
        String algName = (String) JsonUtils.getTyped(headerJson, "alg", String.class);
        if (algName == null) {
            throw new ParseException("Missing \"alg\" in header JSON object", 0);
        }
        Algorithm none = Algorithm.NONE;
        // "none" is checked first; otherwise the presence of an "enc" key alone decides the
        // parser, so {"alg":"RSA-OAEP","enc":"A128GCM"} goes to the encryption parser and
        // {"alg":"HS256"} to the signature parser.
        if (algName.equals(none.algorithmName)) {
            return none;
        }
        if (headerJson.containsKey("enc")) {
            return JoseTypes.EncryptionAlgorithm.parse(algName);
        }
        return JoseTypes.SignatureAlgorithm.parse(algName);
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public JsonFormatter toJsonObject() {
        JsonFormatter json = new JsonFormatter(this.customParams);
        json.put("alg", algorithm.toString());
        if (type != null) {
            json.put("typ", type.toString());
        }
        if (contentType != null) {
            json.put("cty", contentType);
        }
        Set set = this.critical;
        // An empty critical set is left out, so it serializes the same as a null one.
        if (!(set == null || set.isEmpty())) {
            AbstractCollection critArray = new JsonArray();
            for (String obj : (Set<String>) this.critical) {
                critArray.add(obj);
            }
            json.put("crit", critArray);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
