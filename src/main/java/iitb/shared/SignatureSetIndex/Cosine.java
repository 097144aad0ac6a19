package iitb.shared.SignatureSetIndex;

import java.util.HashMap;
import java.util.Map;

/**
 * Cosine of two sets as count vectors: a signature's entry is the summed weight of its copies
 * (its count when the set has no weights). 0 when either set is empty.
 */
public class Cosine<E> implements SimilarityFunction<E> {
    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2) {
        HashMap<E, Float> v1 = vector(s1), v2 = vector(s2);
        double dot = 0, n1 = 0, n2 = 0;
        for(Map.Entry<E, Float> e: v1.entrySet()) {
            n1 += e.getValue()*e.getValue();
            Float w2 = v2.get(e.getKey());
            if(w2 != null) dot += e.getValue()*w2;
        }
        for(float w: v2.values())
            n2 += w*w;
        return n1 == 0 || n2 == 0 ? 0 : (float) (dot/Math.sqrt(n1*n2));
    }
    HashMap<E, Float> vector(SignatureSet<E> s) {
        HashMap<E, Float> v = new HashMap<E, Float>();
        for(int i = 0; i < s.size(); i++) {
            Float w = v.get(s.get(i));
            v.put(s.get(i), (w == null ? 0 : w) + s.weight(i));
        }
        return v;
    }
}
