package iitb.shared.SignatureSetIndex;

import gnu.trove.TIntArrayList;

/**
 * Holder of the subsequence match result.
 */
public class DocIndexImpl {
    public static class DocResultImpl extends ResultImpl implements DocResult {
        TIntArrayList starts = new TIntArrayList(), ends = new TIntArrayList();

        /** Records that doc docId matches the query's positions start..end with that score. */
        public void addPureDocIds(int docId, float score, int start, int end) {
            add(docId, score);
            starts.add(start);
            ends.add(end);
        }
        public int start(int i) {
            return starts.get(i);
        }
        public int end(int i) {
            return ends.get(i);
        }
    }
}
