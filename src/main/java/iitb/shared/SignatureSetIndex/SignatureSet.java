package iitb.shared.SignatureSetIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of signatures, repeats allowed, each with an optional float weight (1 when unweighted).
 */
public class SignatureSet<E> {
    List<E> signs;
    float[] weights;

    public SignatureSet(List<E> signs) {
        this(signs, null);
    }
    public SignatureSet(List<E> signs, float[] weights) {
        this.signs = new ArrayList<E>(signs);
        this.weights = weights;
    }
    public int size() {
        return signs.size();
    }
    public E get(int i) {
        return signs.get(i);
    }
    public float weight(int i) {
        return weights == null ? 1 : weights[i];
    }
    public boolean hasWeights() {
        return weights != null;
    }
}
