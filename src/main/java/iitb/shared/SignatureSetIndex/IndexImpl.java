/*
 * Keeps an inverted index from each signature element to the sorted list of ids of the sets that
 * hold it, with one entry per occurrence, and answers similarity queries against it. put appends a
 * set's id to the list of each of its elements and updates the counts behind the log-ratio
 * weights. Threshold queries build one MatchEntry per distinct query element and sort them so
 * heavy, short lists come first. They merge the leading lists through a heap of RidEntry cursors
 * ordered by doc id and probe the pruned tail lists by binary search. Top-k queries add up weights
 * list by list, and the subsequence cosine search merges lists marked strong and probes the rest
 * for every span of a long query.
 */
package iitb.shared.SignatureSetIndex;

import iitb.shared.ArrayUtils;
import iitb.shared.BoundedPriorityQueue;
import iitb.shared.IntFloatPair;
import iitb.shared.LazilySortedTIntArrayList;
import iitb.wwt.operations.attrvals.facets.TIntFloatArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class IndexImpl<E> implements Index<E> {
    /**
     * One distinct query element: its posting list, its weight per occurrence and its count in the
     * query.
     */
    public static class MatchEntry implements Comparable<MatchEntry> {

        float priority; // W/docSz 
        float wt;       // weight per occurrence
        /**
         * How many times the element occurs in the query; a doc is credited at most this many
         * copies from this list.
         */
        int cnt;        
        /**
         * Forward-only search start for probing; valid only while the probed doc ids arrive in
         * ascending order.
         */
        int currentPos = 0; // for search
        LazilySortedTIntArrayList docList; 
        /**
         * Set by the subsequence cosine search when this list must be merged rather than probed;
         * once set it stays set for that call.
         */
        boolean strong;
       
        public MatchEntry(float priority, float wt, LazilySortedTIntArrayList docList) {
            super();
            this.priority = priority;
            this.wt = wt;
            this.docList = docList;
            this.cnt  = 1;
        }
        /**
         * Higher priority sorts first. Priority is query weight over list length, so short lists
         * lead and long lists gather at the tail that may be pruned.
         */
        @Override public int compareTo(MatchEntry o) {
            return priority < o.priority ? 1: (priority > o.priority ? -1 : 0);
        }
       
    }
    
    /**
     * Cursor over one posting list for the heap merge, ordered by its current doc id so the heap
     * always yields the smallest pending doc.
     */
    public static class RidEntry implements Comparable<RidEntry> {

        int signId;
        int docId;
        float wt;
        /**
         * Query count of the element; the cursor yields each doc id at most this many times.
         */
        int maxRepeats;
        /**
         * Copies of the current doc id yielded so far, reset to 0 once the cap is hit.
         */
        int numSeen = 0;
        LazilySortedTIntArrayList docList;
        int docIndex;
        IndexImpl index;
       
        public RidEntry(int signId, float weight,
                LazilySortedTIntArrayList list,
                int maxRepeats, IndexImpl index) {
            super();
            this.signId = signId;
            this.wt = weight;
            this.docList = list;
            this.docIndex = -1;
            this.docId = -1;
            this.numSeen = 0;
            this.maxRepeats = maxRepeats;
            this.index = index;
            advance();
        }

        /**
         * Steps to the next entry and counts copies of the same doc id. On reaching maxRepeats it
         * skips the rest of that doc's copies. Example: list [5,5,5,7] with maxRepeats 2 yields 5,
         * 5, then 7.
         */
        private void advance() {
            int prevDocId = this.docId;
            if(++docIndex < docList.size()) {
                docId = docList.get(docIndex);
                if(prevDocId != docId) 
                    numSeen = 0;
                numSeen++;
            }
            if(this.numSeen == maxRepeats) {
                while(docIndex+1 < docList.size() && docList.get(docIndex+1) == docId)
                    docIndex++;
                numSeen = 0;
            }
            assert(this.numSeen < maxRepeats);
        }

        /**
         * True while an entry lies beyond docIndex; reading past the end is never attempted
         * because addIfNext checks this first.
         */
        boolean hasNext() {
            if(docIndex < docList.size()-1 && numSeen < maxRepeats) 
                return true;
            return false;
        }

        @Override public int compareTo(RidEntry o) {
            return docId < o.docId ? -1 : (docId == o.docId ? 0 : 1);
        }

        /**
         * Re-queues the cursor only after advancing it, so a drained cursor simply leaves the
         * heap.
         */
        public void addIfNext(PriorityQueue<RidEntry> ridHeap) {
            if(hasNext()) {
                advance();
                ridHeap.add(this);
            }
        }
    }

    
    /**
     * Element to its posting list; a doc id appears once per occurrence of the element in that
     * doc's set.
     */
    private HashMap<E, LazilySortedTIntArrayList> index = new HashMap<E, LazilySortedTIntArrayList>();
    /**
     * Size of the smallest set put so far, used by threshold type 1; Float.MAX_VALUE while empty.
     */
    float minIndexedSize = Float.MAX_VALUE;
    int maxDocId;
    /**
     * Total occurrences over all put sets, which is also the total length of all posting lists.
     */
    int totalCnt;
    int maxDocListSz;
    /**
     * Cached per-doc vector norms for the cosine search; nulled by put so they are rebuilt.
     */
    float[] docScores = null;
    /**
     * Element by list id; a list's id is its position here since both grow together in put.
     */
    ArrayList<E> idToString = new ArrayList<E>();
    
    /**
     * Type 1 scales the threshold by the smallest indexed set and type 3 by the query size; any
     * other type keeps it as an absolute weight. Example: type 3, threshold 0.5 and 8 query
     * elements give 4.
     */
    public Result findMatches(SignatureSet<E> signSet, float threshold, int thresholdType) {
        if(thresholdType == 1) 
            threshold = minIndexedSize*threshold;
        if(thresholdType == 3) 
            threshold = signSet.size()*threshold;
        
        return findMatches(signSet, threshold);
    }

    /**
     * Final Jaccard test on a doc that already reached the overlap bound, using the doc's set size
     * from docs.
     */
    static class MatchFilter<E> {
        Index.InsertedDocs<E> docs; 
        float thresholdF; int queryWt;
        public MatchFilter(Index.InsertedDocs<E> docs, float thresholdF, int queryWt) {
            super();
            this.docs = docs;
            this.thresholdF = thresholdF;
            this.queryWt = queryWt;
        }
        /**
         * Example: overlap 3, doc size 4 and query size 5 give 3/(4+5-3) = 0.5.
         */
        boolean matches(float matchWt, int docId) {
            int docsz = docs.get(docId).size();
            if(matchWt/(docsz + queryWt - matchWt) >= thresholdF) 
                return true;
            return false;
        }
        /**
         * Same test, but it also prints the figures for each passing doc.
         */
        boolean matchesS(float matchWt, int docId) {
            boolean retval = matches(matchWt, docId);
            if(retval) {
                int docsz = docs.get(docId).size();
                System.out.println("" + matchWt+" "+queryWt+" "+ docs.get(docId).size()+" "+(matchWt/(docsz + queryWt - matchWt)));
                assert(queryWt == docs.get(docId).size());
            }
            return retval;
        }
    }
    
    /**
     * Jaccard t needs overlap of at least t times the query size, since the doc holds at least the
     * overlap, so that overlap serves as the merge threshold before the exact filter.
     */
    public Result findMatchesJaccard(SignatureSet<E> querySet, float threshold, InsertedDocs<E> docs) {
        assert(!querySet.hasWeights());
        return findMatches(querySet, threshold*querySet.size(), new MatchFilter<E>(docs, threshold, querySet.size()), true);
    }
    
    public Result findMatches(SignatureSet<E> signSet, float threshold) {
        return findMatches(signSet, threshold, null, true);
    }

    
    
    /**
     * Returns the pruned result; when pruning is on, it also runs the unpruned search and repeats
     * both runs if the results differ, without using their results.
     */
    public Result findMatchesTest(SignatureSet<E> signSet, float threshold, MatchFilter<E> matchFilter, boolean optMerge) {
        Result res = findMatches(signSet, threshold, matchFilter, optMerge);
        if(optMerge && !findMatches(signSet, threshold, matchFilter, false).equals(res)) {
            findMatches(signSet, threshold, matchFilter, false);
            findMatches(signSet, threshold, matchFilter, true);
        }
        return res;
    }
    /**
     * Sums the query weight each doc shares with the query and keeps docs reaching threshold.
     * Lists are sorted by priority; the leading ones are merged and the trailing pruned ones are
     * only probed.
     */
    public Result findMatches(SignatureSet<E> signSet, float threshold, MatchFilter<E> matchFilter, boolean optMerge) {
        ArrayList<MatchEntry> matchingLists = getMatchLists(signSet);
        int removedList = 0; float remainingWt = 0;
        if(optMerge) {
            // Drops lists from the low-priority end while their total weight stays below the
            // threshold. Those lists are never merged, only probed for docs found in the kept
            // lists. The loop stops at s > 0, so at least one list is always merged.
            for(int s =  matchingLists.size()-1; s > 0; s--) {
                float wt = matchingLists.get(s).wt*matchingLists.get(s).cnt;
                if(remainingWt+wt >= threshold)
                    break;
                else {
                    remainingWt += wt;
                    removedList++;
                }
            }
        }

        // Cursors only for the kept lists; their count is also the index where probing of pruned
        // lists starts.
        RidEntry [] rids = new RidEntry[matchingLists.size()-removedList];
        PriorityQueue<RidEntry> ridHeap = new PriorityQueue<RidEntry>();
        for(int i = 0; i < rids.length; i++) {
            rids[i] = new RidEntry(i, matchingLists.get(i).wt, matchingLists.get(i).docList, matchingLists.get(i).cnt, this);
            ridHeap.add(rids[i]);
        }

        return performMerges(ridHeap, rids, threshold, matchFilter, matchingLists, remainingWt);
    }

    /**
     * Lists sorted by descending priority, so pruning removes the long, light lists.
     */
    private ArrayList<MatchEntry> getMatchLists(SignatureSet<E> signSet) {
        ArrayList<MatchEntry> matchingLists = getMatchLists(signSet, null);
        Collections.sort(matchingLists);
        return matchingLists;
    }
    /**
     * map, when given, receives for each query position the index of its MatchEntry, or -1 for
     * elements with no postings.
     */
    private ArrayList<MatchEntry> getMatchLists(SignatureSet<E> signSet, int[] map) {
        ArrayList<MatchEntry> matchingLists = new ArrayList<MatchEntry>();
        HashMap<E, Integer> seenSigns = new HashMap<E, Integer>();
        for(int i = 0; i < signSet.size(); i++) {
            E sign = signSet.get(i);
            // A repeated element raises its entry's count instead of adding a second list.
            if(seenSigns.containsKey(sign)) {
                matchingLists.get(seenSigns.get(sign)).cnt++;
            } else {
                LazilySortedTIntArrayList docList = index.get(sign);
                // Elements absent from the index are skipped, so the result may be empty.
                if(docList == null || docList.size() < 1) {
                    if(map != null)
                        map[i] = -1;
                    continue;
                }
                
                // Lists must be sorted for the heap merge and binary search.
                docList.ensureSorted();
                // Priority is the weight divided by list length, so rare elements sort first.
                matchingLists.add(new MatchEntry(signSet.weight(i)/docList.size(), 
                                                signSet.weight(i), docList));
                seenSigns.put(sign, matchingLists.size()-1);
            }
            if(map != null)
                map[i] = seenSigns.get(sign);
        }
        return matchingLists;
    }
    
    /**
     * Merge the different lists in index and keep the docs that reach
     * the threshold and pass the match filter, if one is given. */
    protected Result performMerges(PriorityQueue<RidEntry> ridHeap, RidEntry[] rids, float threshold,
                              MatchFilter<E> matchFilter, ArrayList<MatchEntry> matchedDocList, float remainingWt) {
        ResultImpl results = new ResultImpl();
        // One slot is enough here; getTopRid fills a second slot only when one exists.
        float []resultWtRet = new float[1];
        while(ridHeap.size() > 0) {
            int resultDocId = getTopRid(ridHeap, rids.length, threshold,  matchedDocList,  remainingWt, resultWtRet);
            float resultWt = resultWtRet[0];
            if(resultWt >= threshold) { // compute total score
                if(matchFilter == null || matchFilter.matches(resultWt, resultDocId))
                    results.add(resultDocId, resultWt);
            }
        }
        return results;
    }

    /**
     * Pops every cursor at the smallest doc id, adding each one's weight. A cursor re-queued on
     * the same doc is popped again, so a doc with c copies counts min(c, cnt) times. It then adds
     * weight from lists from startIndex on by probing.
     */
    protected int getTopRid(PriorityQueue<RidEntry> ridHeap, int startIndex, float threshold,
                                   ArrayList<MatchEntry> matchedDocList, float remainingWt, 
                                   float[] resultWtRet) {
        RidEntry rid = ridHeap.poll();
        float resultWt = rid.wt;
        int resultDocId = rid.docId;
        rid.addIfNext(ridHeap);
        // Cursors of other lists and repeat copies of one list both sit at the heap top for the
        // same doc.
        while(ridHeap.size() > 0 && docIdsMatch(resultDocId, ridHeap.peek().docId)) {
            rid = ridHeap.poll();
            resultWt += rid.wt;
            rid.addIfNext(ridHeap);
        }
        
        // The optional second slot receives the weight from merged lists alone, before probing.
        if(resultWtRet.length > 1)
            resultWtRet[1] = resultWt;
        resultWt = searchRemainingLists(resultDocId, matchedDocList, startIndex, resultWt, remainingWt, threshold);
        resultWtRet[0] = resultWt;
        return resultDocId;
        
    }

    /**
     * Probes each list from startIndex for the doc, crediting up to cnt copies. remainingWt must
     * hold the total weight of these lists. It is lowered after each one, so the loop stops when
     * even full credit from the rest cannot reach threshold.
     */
    private float searchRemainingLists(int resultDocId, ArrayList<MatchEntry> matchedDocList, int startIndex, float resultWt, float remainingWt, float threshold) {
        for(int r = startIndex; r < matchedDocList.size(); remainingWt-=matchedDocList.get(r).cnt*matchedDocList.get(r).wt, r++) {
            if(resultWt+remainingWt < threshold) break; // short circuit as early as possible.
            MatchEntry entry = matchedDocList.get(r);
            // Searches only from currentPos, which is valid because callers probe docs in
            // ascending order.
            int pos = entry.docList.getList().binarySearch(resultDocId, entry.currentPos, entry.docList.size());
            if(pos >= 0) {
                while(pos > entry.currentPos && entry.docList.get(pos-1) == resultDocId) pos--; // back to the doc's first copy
                int repcnt = 0;
                // Credits copies until the doc changes or the query count is used; currentPos
                // moves past the last credited copy.
                for(; pos < entry.docList.size() && entry.docList.get(pos) == resultDocId && repcnt < entry.cnt; pos++, repcnt++) {
                    resultWt += entry.wt;
                    entry.currentPos = pos+1;
                }
            } else {
                // Not found: the insertion point becomes the new start, since later probes are for
                // larger ids.
                entry.currentPos = -pos-1;
            }
        }
        return resultWt;
    }

    /**
     * Grouping test used when draining the heap; here plain equality.
     */
    protected boolean docIdsMatch(int docId1, int docId2) {
        if(docId1 == docId2) return true;
        return false;
    }
    
    /**
     * Appends id once per occurrence, so repeated elements leave repeated ids, which cnt and
     * maxRepeats later cap. Lists stay unsorted until a query sorts them.
     */
    public void put(SignatureSet<E> signSet, int id) {
        for(int i = 0; i < signSet.size(); i++) {
            E sign = signSet.get(i);
            LazilySortedTIntArrayList docList = index.get(sign);
            if(docList == null)  {
                // New list id equals the current map size, matching its slot in idToString.
                index.put(sign, docList = new LazilySortedTIntArrayList(index.size()));
                idToString.add(sign);
            }
            docList.add(id);
            maxDocListSz = Math.max(maxDocListSz, docList.size());
        }
        // Only unweighted sets are supported; weighted ones throw.
        if(signSet.hasWeights()) {
            throw new NotImplementedException();
        }
        minIndexedSize = Math.min(minIndexedSize, signSet.size());
        maxDocId = Math.max(maxDocId, id);
        totalCnt += signSet.size();
        // Any change to the postings invalidates the cached norms.
        if(docScores != null)
            docScores = null; // clear
    }

    /**
     * Builds each doc's norm as the square root of the sum of squared element weights, once per
     * occurrence. It stores in each list the smallest norm among its docs, which gives the largest
     * possible cosine share of that list.
     */
    private void setTFIDFDocScore() {
        if(docScores != null) return;
        docScores = new float[maxDocId+1];
        for(Map.Entry<E, LazilySortedTIntArrayList> entry: index.entrySet()) {
            float wt = getWeight(entry.getKey());
            float sqWt = wt*wt;
            for(int i = entry.getValue().size()-1; i >= 0; i--)
                docScores[entry.getValue().get(i)] += sqWt;
        }
        for(int i = 0; i < docScores.length; i++) 
            docScores[i] = (float) Math.sqrt(docScores[i]);
        for(Map.Entry<E, LazilySortedTIntArrayList> entry: index.entrySet()) {
            float minScore = Float.POSITIVE_INFINITY;
            for(int i = entry.getValue().size()-1; i >= 0; i--)
                minScore = Math.min(minScore, docScores[entry.getValue().get(i)]);
            entry.getValue().minDocScore = minScore;
        }
    }
    
    /**
     * Similarity used to score the final top-k results.
     */
    SimilarityFunction<E> simFunc = new Cosine<E>();
        
    
    /** Returns the exact top-k matches even if their similarities may be much lower than the best match
     *  Note: this does not make use of a similarity threshold */
    public Result findTopKMatchOld(SignatureSet<E> sign, int k, InsertedDocs<E> docs) {
        BoundedPriorityQueue<IntFloatPair> topK = new BoundedPriorityQueue<IntFloatPair>(k);
        IntFloatPair entry = new IntFloatPair(0, 0);
        for(int i = 0; i < docs.size(); i++) {
            float s = simFunc.similarity(sign, docs.elementAt(i));
            if(s <= 0) continue;
            // A new pair is allocated only when the queue keeps one, so a rejected pair is reused
            // for the next doc.
            boolean added = topK.add(entry.init(i, s));
            if(added) entry = new IntFloatPair(0, 0);
        }
        ResultImpl res = new ResultImpl();
        for(IntFloatPair p: topK)
            res.add(p.i, p.f);

        return res;
    }
    /**
     * Top-k with no minimum score fraction.
     */
    @Override
    public Result findTopKMatch(SignatureSet<E> sign, int k, InsertedDocs<E> docs) {
        return findTopKMatch(sign, k, docs, 0f);
    }
    /**
     * Adds query weights per doc over lists in priority order, keeping the k best totals in sorted
     * arrays. Each kept doc is then scored with the cosine function. k must be at least 1, since
     * slot k-1 is read.
     */
    @Override
    public Result findTopKMatch(SignatureSet<E> sign, int k, InsertedDocs<E> docs, float thresholdFrac) {
        boolean exactTopK = false;

        // Step 1: make sorted list of MatchEntry that contain index for this signature
        ArrayList<MatchEntry> matchingLists = getMatchLists(sign);
        // Running weight per doc id; sized by the largest id put.
        float []scores = new float[maxDocId+1];
        float remainingWt = 0; 
        for(int i = 0; i < matchingLists.size(); i++) {
            remainingWt += matchingLists.get(i).wt*matchingLists.get(i).cnt;
        }

        // The fraction applies to the total query weight of lists found in the index.
        float threshold = thresholdFrac*remainingWt;
        float []topKScores = new float[k];
        int []topKDocIds = new int[k];

        // Scores are stored negated so ascending order puts the best first; +infinity marks an
        // empty slot.
        Arrays.fill(topKDocIds, -1);
        Arrays.fill(topKScores, Float.POSITIVE_INFINITY);
        // Step 2: determine the top K by accumulated list weights
        int i = 0;
        // While the k-th slot is empty the bound is -infinity. After that, lists are read only
        // while their unread weight exceeds both the k-th total and the threshold.
        while(i < matchingLists.size() && remainingWt > Math.max(-topKScores[k-1], threshold)) {
            LazilySortedTIntArrayList docList = matchingLists.get(i).docList;
            int maxRepeat = matchingLists.get(i).cnt;
            int prevId = -1; int numSeen = 0;
            float wt = matchingLists.get(i).wt;
            // iterate from the end of the list
            for(int docId = docList.size()-1; docId >= 0 ; docId--) {
                int id = docList.get(docId);
                if(id != prevId) {
                    numSeen = 0;
                }
                prevId = id;
                // Caps each doc's copies at the query count, since equal ids are adjacent in the
                // sorted list.
                if(++numSeen > maxRepeat) continue;
                scores[id] += wt;
                // A doc already kept moves up past worse slots; others are inserted by binary
                // search.
                int pos = ArrayUtils.find(topKDocIds, id);
                if(pos >= 0) {
                    int posP = pos-1;
                    // Example: negated scores [-5,-3,-2] with the last doc rising to 4: -3 and -2
                    // shift down, giving [-5,-4,-3].
                    while(posP >= 0 && topKScores[posP] > -scores[id]) {
                        topKScores[posP+1] = topKScores[posP];
                        topKDocIds[posP+1] = topKDocIds[posP];
                        posP--; pos--;
                    }
                    topKScores[pos] = -scores[id];
                    topKDocIds[pos] = id;
                } else {
                    // A missing score yields -(insertion point)-1, turned back into the insertion
                    // point.
                    int p = Arrays.binarySearch(topKScores, -scores[id]);
                    if(p < 0) p = -p-1;
                    // Inserting shifts the tail down one slot, dropping the old k-th entry.
                    if(p < k) {
                        for(int j = k-1; j > p; j--) {
                            topKScores[j] = topKScores[j-1];
                            topKDocIds[j] = topKDocIds[j-1];
                        }
                        topKDocIds[p] = id;
                        topKScores[p] = -scores[id];
                    }
                }
            }
            // Leaves the unread weight that the loop bound compares with.
            remainingWt -= matchingLists.get(i).wt*matchingLists.get(i).cnt; i++;
        }
        ResultImpl res = new ResultImpl();
        
        // Step 3: compute the similarity for the top K
        if(topKDocIds[k-1] >= 0 && exactTopK) {
            BoundedPriorityQueue<IntFloatPair> topK = new BoundedPriorityQueue<IntFloatPair>(k);
            IntFloatPair entry = new IntFloatPair(0, 0);
            for(int i1 = 0; i1 < scores.length; i1++) {
                if(scores[i1] >= -topKScores[k-1]) {
                    float s = simFunc.similarity(sign, docs.elementAt(i1));
                    if(s <= 0) continue;
                    boolean added = topK.add(entry.init(i1, s));
                    if(added) entry = new IntFloatPair(0, 0);
                }
            }
            for(IntFloatPair p: topK) {
                res.add(p.i, p.f);
            }
        } else {
            // Adds the kept docs from slot k-1 up to slot 0, skipping empty slots.
            for(i = topKDocIds.length-1; i >= 0; i--)
                if(topKDocIds[i] >= 0) {
                    res.add(topKDocIds[i], simFunc.similarity(sign, docs.elementAt(topKDocIds[i])));
                }
        }
        
        return res;
    }

    public boolean contains(E sign) {
        return index.containsKey(sign);
    }
    
    /**
     * Log-ratio weight from the list length. An unknown or null element counts as the longest
     * list, so it gets the smallest weight of any indexed element. Example: total 98 and count 9
     * give log(100/10), about 2.30.
     */
    public float getWeight(E sign) {
        float cnt = getCount(sign);
        if(cnt == 0) 
            cnt = maxDocListSz;
        return (float)Math.log((2+totalCnt)/(cnt+1));
    }
    /**
     * Weight of an element whose count equals the total, the lowest any count can reach.
     */
    public float getMinWeight() {
        return (float)Math.log((2.0f+totalCnt)/(totalCnt+1.0f));
    }

    public float getCount(E sign) {
        // A null element is treated as absent without a map lookup.
        LazilySortedTIntArrayList docList = sign != null ? index.get(sign) : null;
        int cnt;
        if(docList == null) cnt = 0; 
        else cnt = docList.size();
        return cnt;
    }

    @Override
    public float totalCount() {
        return totalCnt;
    }

    /**
     * Non-maximal form: unindexed query elements still take part in spans.
     */
    public DocResult findSubsequenceMatchesCosine(SignatureSet<E> longStr, float threshold) {
        return findSubsequenceMatchesCosine(longStr, threshold, false);
    }

    /**
     * For each span longStr[s..e], reports docs whose cosine score over that span exceeds
     * threshold. A first pass marks lists that must be merged. A second pass merges those per span
     * and probes the rest.
     */
    public DocResult findSubsequenceMatchesCosine(SignatureSet<E> longStr, float threshold, boolean maximal) {
        
        int[] map = new int[longStr.size()];
        setTFIDFDocScore();
        ArrayList<MatchEntry> matchingLists = getMatchLists(longStr, map);

        int sz = longStr.size();
        // Each list's weight becomes the squared element weight, its term in the dot product.
        for(int e = 0; e < sz; e++) {
            float w = getWeight(longStr.get(e));
            if(map[e] == -1) continue;
            MatchEntry entry = matchingLists.get(map[e]);
            entry.wt = w*w;
        }

        // Marks as strong any list that some span needs merged. Walking from the low-priority end,
        // it sums each list's largest cosine share until the next one would push it past
        // threshold. That list and all before it are marked. The rest never exceed threshold
        // together, so a doc in none of the strong lists cannot pass.
        for(int s = 0; s < sz; s++) {
            if(map[s] == -1) continue;
            ArrayList<MatchEntry> subMatchingLists = new ArrayList<MatchEntry>();
            for(MatchEntry entry: matchingLists)  entry.cnt = 0;
            float subSeqScore = 0;
            for(int e = s; e < sz; e++) {
                float w = getWeight(longStr.get(e));
                subSeqScore += w*w;
                if(map[e] == -1) continue;
                MatchEntry entry = matchingLists.get(map[e]);
                entry.cnt++;
                if(entry.cnt == 1) { // new list entry
                    subMatchingLists.add(entry);
                }

                // Priorities still come from the query weights set by getMatchLists.
                Collections.sort(subMatchingLists);
                float remainingWt = 0;
                float subSeqWt = (float) Math.sqrt(subSeqScore);
                for(int sl =  subMatchingLists.size()-1; sl >= 0; sl--) {
                    MatchEntry ent = subMatchingLists.get(sl);
                    float wt = ent.wt*ent.cnt/ent.docList.minDocScore/subSeqWt; // upper bound on this list's contribution to the score
                    if(remainingWt+wt > threshold) {
                        // set the rest to strong
                        for(int rl = sl; rl >= 0; rl--) 
                            subMatchingLists.get(rl).strong = true;
                        break;
                    } else {
                        remainingWt += wt;
                    }
                }
            }
        }

        // For the strong matching lists, do the merge to get matches with the minimum weight
        // For the remaining lists, search these matches
        // construct a strong matching list for unmatched strings
        MatchEntry newMatchEntry = new MatchEntry(0, getWeight(null), new LazilySortedTIntArrayList(-1));
        
        DocIndexImpl.DocResultImpl combinedResult = new DocIndexImpl.DocResultImpl();
        // Unindexed elements share one entry with an empty, non-strong list. It can raise the
        // probe bound but never a score.
        for(int s = 0; s < sz; s++) {
            // With maximal set, spans never start on an unindexed element.
            if(map[s] == -1 && maximal) continue;
            TIntFloatArrayList mergedList = new TIntFloatArrayList();
            ArrayList<MatchEntry> remainingLists = new ArrayList<MatchEntry>();
            // Counts restart per start position and rise as the span grows.
            for(MatchEntry entry: matchingLists) entry.cnt = 0;
            newMatchEntry.cnt = 0;
                
            float remainingWt = 0;
            float subSeqScore = 0;
            for(int e = s; e < sz; e++) {
                float w = getWeight(longStr.get(e));
                subSeqScore += w*w;
                if(map[e] == -1 && maximal) continue;
                MatchEntry entry = map[e] >= 0 ? matchingLists.get(map[e]): newMatchEntry;
                
                entry.cnt++;
                // Merging with the new count credits each doc's next copy, so the merged weight
                // equals weight times min(copies, count).
                if(entry.strong) {
                    mergedList = mergeSortedLists(mergedList, entry.docList, entry.wt, entry.cnt);
                } else {
                    // A non-strong list is added once; searchRemainingLists credits up to its
                    // count.
                    remainingWt+=entry.wt;
                    if(entry.cnt == 1) remainingLists.add(entry); // once: the search counts up to cnt copies
                }


                float subSeqWt = (float) Math.sqrt(subSeqScore);
                int msz = mergedList.size();
                // Merged doc ids run ascending, so search positions restart for each new span.
                for(MatchEntry ent: remainingLists)
                    ent.currentPos = 0;
                
                for(int m = 0; m < msz; m++) {
                    int docId = mergedList.getKey(m);
                    float docScore = docScores[docId];
                    // Bounds are scaled by both norms so the probe compares raw dot products; the
                    // division below turns the sum back into a cosine.
                    float score = searchRemainingLists(docId,  remainingLists, 0, mergedList.getValue(m), remainingWt*subSeqWt*docScore, threshold*subSeqWt*docScore);
                    score /= subSeqWt*docScore; 
                    if(score > threshold)
                        combinedResult.addPureDocIds(docId, score, s, e);
                }
                
            }
        }
        return combinedResult;
    }
    
    /**
     * Merges a sorted doc-to-weight list with a sorted id list, adding wt for a doc only at its
     * cnt-th copy. Example: [(3,0.5),(8,0.5)] with [3,3,8], wt 0.5 and cnt 2 gives
     * [(3,1.0),(8,0.5)].
     */
    private TIntFloatArrayList mergeSortedLists(TIntFloatArrayList list1,
                                                LazilySortedTIntArrayList list2, 
                                                float wt, int cnt) {
        TIntFloatArrayList mergedList = new TIntFloatArrayList();
        int sz1 = list1.size();
        int sz2 = list2.size();
            
        int ptr1 = 0;
        int ptr2 = 0;
        int occCnt1 = 0; int occCnt2 = 0;
        int prevVal1 = -1; int prevVal2 = -1;
        while(!(ptr1 >= sz1 && ptr2 >= sz2)) {
            // Integer.MAX_VALUE marks an exhausted list, so the other list drains.
            int val1 = ptr1 < sz1 ? list1.getKey(ptr1) : Integer.MAX_VALUE;
            int val2 = ptr2 < sz2 ? list2.get(ptr2): Integer.MAX_VALUE;
                
            if(val1 < val2) {
                mergedList.add(val1, list1.getValue(ptr1));
                ptr1++;
            }
            else  {
                // Counts copies of the current id; earlier copies only advance the pointer.
                if(prevVal2 == val2) {
                    occCnt2++;
                } else {
                    occCnt2 = 1; prevVal2 = val2;
                }
                // Below the cth copy, an equal doc on the left is kept and emitted later
                // unchanged.
                if(occCnt2 == cnt) {
                    if(val2 < val1)
                        mergedList.add(val2, wt);
                    else { // val1 == val2; 
                        mergedList.add(val2, wt+list1.getValue(ptr1));
                        ptr1++;
                    }
                }
                ptr2++;
            }
        }
        return mergedList;
    }
    /**
     * Position of the element's list in idToString, or -1 when absent.
     */
    @Override
    public int indexOf(E sign) {
        return index.containsKey(sign) ? index.get(sign).id : -1;
    }
    /**
     * Element whose list has id i.
     */
    @Override
    public E get(int i) {
        return idToString.get(i);
    }
    /**
     * Number of distinct elements indexed.
     */
    @Override
    public int size() {
        return index.size();
    }


}
