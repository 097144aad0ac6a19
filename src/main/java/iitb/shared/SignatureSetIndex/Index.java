package iitb.shared.SignatureSetIndex;

import java.util.Vector;

/**
 * An inverted index from signatures to the ids of the sets that hold them.
 */
public interface Index<E> {
    /** The indexed sets by doc id: the id given to put is the set's position here. */
    public static class InsertedDocs<E> extends Vector<SignatureSet<E>> {
    }

    Result findTopKMatch(SignatureSet<E> sign, int k, InsertedDocs<E> docs);
    Result findTopKMatch(SignatureSet<E> sign, int k, InsertedDocs<E> docs, float thresholdFrac);
    /** Number of postings, the summed size of all indexed sets. */
    float totalCount();
    /** Id of a signature, or -1 when it is not indexed. */
    int indexOf(E sign);
    /** The signature with id i. */
    E get(int i);
    /** Number of distinct signatures indexed. */
    int size();
}
