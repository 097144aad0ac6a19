package iitb.shared.SignatureSetIndex;

/**
 * The matches of a query: doc ids with their scores.
 */
public interface Result {
    void add(int docId, float score);
    int size();
    int docId(int i);
    float score(int i);
}
