package iitb.shared.SignatureSetIndex;

/**
 * Subsequence matches: match i says doc docId(i) matches the query's positions start(i)..end(i)
 * with cosine score(i).
 */
public interface DocResult extends Result {
    int start(int i);
    int end(int i);
}
