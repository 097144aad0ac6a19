/*
 * Stores matches as parallel doc-id and score lists inherited from TIntFloatArrayList, and
 * compares, hashes and prints them through a map from doc id to score.
 */
package iitb.shared.SignatureSetIndex;

import iitb.wwt.operations.attrvals.facets.TIntFloatArrayList;

import java.util.HashMap;

/**
 * Matches in the order added. Two results are equal when they hold the same (doc, score) pairs.
 */
public class ResultImpl extends TIntFloatArrayList implements Result {
    public int docId(int i) {
        return getKey(i);
    }
    public float score(int i) {
        return getValue(i);
    }
    /**
     * A doc id added twice keeps only its last score and the order is dropped, so equality ignores
     * both order and repeats.
     */
    HashMap<Integer, Float> asMap() {
        HashMap<Integer, Float> map = new HashMap<Integer, Float>();
        for(int i = 0; i < size(); i++)
            map.put(docId(i), score(i));
        return map;
    }
    @Override public boolean equals(Object o) {
        return o instanceof ResultImpl && asMap().equals(((ResultImpl) o).asMap());
    }
    @Override public int hashCode() {
        return asMap().hashCode();
    }
    @Override public String toString() {
        return asMap().toString();
    }
}
