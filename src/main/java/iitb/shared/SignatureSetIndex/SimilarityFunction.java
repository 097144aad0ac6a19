package iitb.shared.SignatureSetIndex;

/**
 * A similarity between two signature sets.
 */
public interface SimilarityFunction<E> {
    float similarity(SignatureSet<E> s1, SignatureSet<E> s2);
}
