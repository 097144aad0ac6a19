package iitb.shared.SignatureSetIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Docs d0 = a a a b, d1 = a a c, d2 = b c d, d3 = d. Lists: a [0 0 0 1 1], b [0 2], c [1 2],
 * d [2 3]; 11 postings, so a weighs ln(13/6) and b, c, d ln(13/3). z and y are not indexed.
 */
public class IndexImplTest {
    IndexImpl<String> index = new IndexImpl<String>();
    Index.InsertedDocs<String> docs = new Index.InsertedDocs<String>();

    @Before public void build() {
        for(String d: new String[] {"a a a b", "a a c", "b c d", "d"}) {
            docs.add(set(d));
            index.put(docs.lastElement(), docs.size()-1);
        }
    }

    static SignatureSet<String> set(String signs) {
        return new SignatureSet<String>(Arrays.asList(signs.split(" ")));
    }
    static ResultImpl result(float... docScorePairs) {
        ResultImpl res = new ResultImpl();
        for(int i = 0; i < docScorePairs.length; i += 2)
            res.add((int) docScorePairs[i], docScorePairs[i+1]);
        return res;
    }
    /** findMatches with the full merge, checked equal to the pruned one. */
    Result matches(String query, float threshold) {
        Result full = index.findMatches(set(query), threshold, null, false);
        assertEquals(full, index.findMatches(set(query), threshold));
        return full;
    }
    /** expected: "doc@start-end", cosine, ... */
    static void assertSubsequences(DocResult res, Object... expected) {
        TreeMap<String, Float> got = new TreeMap<String, Float>(), want = new TreeMap<String, Float>();
        for(int i = 0; i < res.size(); i++)
            got.put(res.docId(i)+"@"+res.start(i)+"-"+res.end(i), res.score(i));
        for(int i = 0; i < expected.length; i += 2)
            want.put((String) expected[i], (Float) expected[i+1]);
        assertEquals(want.keySet(), got.keySet());
        for(String k: want.keySet())
            assertEquals(k, want.get(k), got.get(k), 1e-4f);
    }

    @Test public void putAndFindMatches() {
        // Overlaps with a a b z: d0 2+1 = 3, d1 2, d2 1. The pruned merge sets list a aside:
        // d1 reaches 2 through it alone, and d0 gets its second a from it.
        assertEquals(result(0, 3, 1, 2), matches("a a b z", 2));
        assertEquals(result(0, 3), matches("a a b z", 3));
        assertEquals(result(0, 3, 1, 2, 2, 1), index.findMatches(set("a a b z"), 1f, 1)); // 1 x smallest set (1)
        assertEquals(result(0, 3), index.findMatches(set("a a b z"), 0.75f, 3)); // 0.75 x query size (4)
    }

    @Test public void jaccard() {
        // a c: d0 1/(4+2-1) = 0.2, d1 2/(3+2-2) = 0.67, d2 1/(3+2-1) = 0.25 exactly.
        assertEquals(result(1, 2, 2, 1), index.findMatchesJaccard(set("a c"), 0.25f, docs));
    }

    @Test public void topK() {
        // a a c as counts (a 2, c 1): cosine d1 1, d0 6/sqrt(10*5), d2 1/sqrt(5*3).
        ResultImpl top2 = result(1, 1, 0, (float) (6/Math.sqrt(50)));
        assertEquals(top2, index.findTopKMatchOld(set("a a c"), 2, docs));
        assertEquals(top2, index.findTopKMatch(set("a a c"), 2, docs));
        assertEquals(top2, index.findTopKMatch(set("a a c"), 2, docs, 0.5f));
    }

    @Test public void subsequenceCosine() {
        // Stretches of c d z (z weighs as the longest list, a) with tf-idf cosine over 0.75, e.g.
        // c d with d2: 2B/(sqrt(2B) sqrt(3B)) = sqrt(2/3).
        assertSubsequences(index.findSubsequenceMatchesCosine(set("c d z"), 0.75f),
                "1@0-0", 0.80165f, "2@0-1", 0.81650f, "2@0-2", 0.76505f, "3@1-1", 1f, "3@1-2", 0.88456f);
        // maximal leaves out the stretches that end at z
        assertSubsequences(index.findSubsequenceMatchesCosine(set("c d z"), 0.75f, true),
                "1@0-0", 0.80165f, "2@0-1", 0.81650f, "3@1-1", 1f);
    }

    @Test public void weightsAndCounts() {
        assertEquals(Math.log(13/6.0), index.getWeight("a"), 1e-6); // (2+11)/(5+1)
        assertEquals(Math.log(13/3.0), index.getWeight("b"), 1e-6);
        assertEquals(index.getWeight("a"), index.getWeight("z"), 0); // as if in the longest list
        assertEquals(Math.log(13/12.0), index.getMinWeight(), 1e-6);
        assertEquals(5, index.getCount("a"), 0);
        assertEquals(0, index.getCount("z"), 0);
        assertTrue(index.contains("d"));
        assertFalse(index.contains("z"));
        assertEquals(2, index.indexOf("c"));
        assertEquals("c", index.get(2));
        assertEquals(-1, index.indexOf("z"));
        assertEquals(4, index.size());
        assertEquals(11, index.totalCount(), 0);
        SignatureSet<String> weighted = new SignatureSet<String>(Arrays.asList("a", "e"), new float[] {1, 2});
        assertThrows(NotImplementedException.class, () -> index.put(weighted, 4));
    }

    @Test public void repeatedSignatureCountsAsOftenAsBothQueryAndDocHoldIt() {
        assertEquals(result(0, 3, 1, 2), matches("a a a a", 1));
        // d0 (a a a b) in b b a a: b counts once, a at most twice. b a: 0.8348, b a a: 0.9211,
        // the whole only (B+2A)/(sqrt(2B+2A) sqrt(B+3A)) = 0.7187.
        assertSubsequences(index.findSubsequenceMatchesCosine(set("b b a a"), 0.8f),
                "0@1-2", 0.83475f, "0@1-3", 0.92109f);
    }

    @Test public void longQueryWithListsOfEqualPriority() {
        // s0..s32 with s_i in docs 10..10+i%3: lists of one to three docs, so priorities tie
        IndexImpl<String> big = new IndexImpl<String>();
        StringBuilder query = new StringBuilder("s0");
        for(int i = 1; i < 33; i++) query.append(" s" + i);
        for(int d = 0; d < 3; d++) {
            StringBuilder doc = new StringBuilder("x");
            for(int i = 0; i < 33; i++) if(i % 3 >= d) doc.append(" s" + i);
            big.put(set(doc.toString()), 10+d);
        }
        assertEquals(result(10, 33, 11, 22, 12, 11), big.findMatches(set(query.toString()), 1));
    }

    @Test public void signatureAbsentFromIndex() {
        assertEquals(result(), matches("y z", 0));
        assertEquals(result(), index.findTopKMatch(set("y z"), 2, docs));
        assertEquals(0, index.findSubsequenceMatchesCosine(set("y z"), 0f).size());
    }
}
