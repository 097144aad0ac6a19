/*
 * Builds small stores in a temporary folder and checks TextFileFeatureStore against them. setUp
 * writes a four-column schema, eight records r0..r7 spread over three files, and one predicted
 * label per record. Each test then configures a store through an XML FeatureStore element whose
 * attributes name these files. The tests cover full and capped reads, a line index that is saved
 * and loaded again, reads at given positions, labeled sampling, writing, cached records, schema
 * lines, main and refused inputs.
 */
package iitb.shared.repository.fixedLengthRecords;

import static org.junit.Assert.*;

import iitb.shared.XMLConfigs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class TextFileFeatureStoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Three data files, with a space after one comma; the full read expects all three, in this
	 * order.
	 */
	static final String FILES = "featureList=\"schema\" path=\"a.txt, b.txt,c.txt\" ";
	/**
	 * Adds a line index kept in the directory idx and a file of predicted labels.
	 */
	static final String INDEXED = FILES + "index=\"idx\" predicted-labels-file=\"pred.txt\" ";

	/** Record k: id, color, size, predicted label, true label. */
	static String line(int k) {
		// For example, line(3) is "r3 blue 3 no no" and line(4) is "r4 red 4 yes yes": the true
		// label is yes for even k.
		return "r" + k + " " + (k % 2 == 0 ? "red" : "blue") + " " + k + " " + (k % 3 == 0 ? "no" : "yes") + " " + (k % 2 == 0 ? "yes" : "no");
	}
	static String lines(int from, int to) {
		String s = "";
		for (int k = from; k < to; k++) s += line(k) + "\n";
		return s;
	}
	void write(String name, String text) throws IOException {
		Files.writeString(new File(tmp.getRoot(), name).toPath(), text);
	}
	@Before
	public void setUp() throws IOException {
		// main prints only the four column lines, so the comment line and the blank line are
		// skipped when the schema is read.
		write("schema", "# columns\n\ncolor 6 0 0 0 -1\nsize 1\npred 6 0 1\nlabel 6 1\n");
		// eight records in three files, the middle one a single line
		write("a.txt", lines(0, 3));
		write("b.txt", lines(3, 4));
		write("c.txt", lines(4, 8));
		write("pred.txt", "yes\nno\nyes\nno\nmaybe\nyes\nno\nyes\n");
	}
	Element config(String attrs) throws Exception {
		// rootDir ends with a slash, and the file names in the other attributes are given relative
		// to it.
		return XMLConfigs.load(new StringReader("<FeatureStore rootDir=\"" + tmp.getRoot() + "/\" " + attrs + "/>"));
	}
	TextFileFeatureStore store(String attrs) throws Exception {
		return new TextFileFeatureStore(config(attrs));
	}
	/** The record as a data line. */
	static String text(Instance in) {
		String s = in.getId();
		// The loop stops at the first missing column, so a record with fewer fields prints only
		// those it has; the schema has four columns.
		for (int i = 0; i < 4 && !in.isMissing(i); i++) s += " " + in.toString(i);
		return s;
	}
	/** "slot:line" for each record read. */
	static List<String> read(IteratorWithCount it) {
		List<String> got = new ArrayList<String>();
		while (it.hasNext()) {
			String t = text(it.next());
			// currentPosition is read after next, so it is the slot of the record just returned.
			got.add(it.currentPosition() + ":" + t);
		}
		return got;
	}
	static List<String> expected(int[] ids) {
		List<String> exp = new ArrayList<String>();
		// Slot i must hold record ids[i], so an id that is requested twice appears twice.
		for (int i = 0; i < ids.length; i++) exp.add(i + ":" + line(ids[i]));
		return exp;
	}
	static List<String> sorted(List<String> l) {
		String[] a = l.toArray(new String[0]);
		Arrays.sort(a);
		// Sorting on the "slot:" prefix makes the check ignore the order in which records arrive;
		// every slot here is a single digit, so string order is numeric order.
		return Arrays.asList(a);
	}

	@Test
	public void readsEveryRecordOfEveryFileUpToMaxTuples() throws Exception {
		TextFileFeatureStore s = store(FILES);
		IteratorWithCount it = s.allInstances();
		for (int k = 0; k < 8; k++) {
			Instance in = it.next();
			assertEquals(line(k), text(in));
			// Column 1 is size, which holds k.
			assertEquals(k, in.floatValue(1), 0);
			// Label values are numbered in the order they are first seen: yes from r0 is 0 and no
			// from r1 is 1, so even records are class 0.
			assertEquals(k % 2, in.trueClass());
		}
		assertFalse(it.hasNext());
		assertEquals(8, s.size());

		// max-tuples caps the store at three records even though num-instances asks for ten.
		s = store(FILES + "max-tuples=\"3\" num-instances=\"10\"");
		assertEquals(3, s.size());
		assertEquals(3, read(s.allInstances()).size());

		write("noid.txt", "blue 4 yes\n");
		// With firstColumnIsId false, the first field is the color, the record has no id, and its
		// three fields leave the fourth column, label, missing.
		Instance in = store("featureList=\"schema\" path=\"noid.txt\" firstColumnIsId=\"false\"").allInstances().next();
		assertNull(in.getId());
		assertEquals("blue", in.toString(0));
		assertTrue(in.isMissing(3));
	}

	@Test
	public void lineIndexIsBuiltThenLoadedAndSeeksAcrossFiles() throws Exception {
		// The first store builds the index files; their times are then set to 1000, so that
		// writing them again would change the time.
		store(INDEXED);
		String[] parts = {"numberLinesPerFile", "linePositionInFile", "labelLinePositionInFile"};
		for (String f : parts)
			assertTrue(f, new File(tmp.getRoot(), "idx/" + f).setLastModified(1000));
		TextFileFeatureStore s = store(INDEXED);
		for (String f : parts) // loaded, not written again
			assertEquals(f, 1000, new File(tmp.getRoot(), "idx/" + f).lastModified());
		assertEquals(8, s.size());
		// The ids are out of order and one is repeated, and they span all three files, including
		// the one-line b.txt (id 3).
		int[] ids = {7, 0, 3, 3, 5, 2, 4};
		IteratorWithCount it = s.instancesAt(ids);
		assertTrue(it instanceof TextFileFeatureStore.FixedIdsIterator);
		assertEquals(ids.length, it.size());
		assertEquals(expected(ids), sorted(read(it)));
	}

	@Test
	public void seqReadAndDbgReadAgreeWithIndexedRead() throws Exception {
		int[] ids = {6, 1, 3, 1, 7, 2};
		IteratorWithCount seq = store(FILES).instancesAt(ids);
		// Without an index, instancesAt scans the files in sequence.
		assertTrue(seq instanceof TextFileFeatureStore.FixedIdsIteratorSeq);
		List<String> got = read(seq);
		assertEquals(expected(ids), sorted(got));
		TextFileFeatureStore indexed = store(INDEXED);
		// The indexed read must return the same slots and lines in the same order as the
		// sequential read.
		assertEquals(got, read(indexed.instancesAt(ids)));
		// asserts (-ea) that its seeking and scanning reads are equal
		assertEquals(got, read(indexed.new FixedIdsIteratorDbg(ids)));
	}

	@Test
	public void labeledDataSamplesTrainSizeRecordsOnce() throws Exception {
		// The sample must hold train-size records, all distinct and each below select-from-train.
		TextFileFeatureStore s = store(FILES + "num-instances=\"8\" train-size=\"3\" select-from-train=\"5\"");
		List<String> first = read(s.labeledData(new Random(1)));
		assertEquals(3, first.size());
		HashSet<Integer> ids = new HashSet<Integer>();
		for (String r : first) // "slot:rK ..."
			ids.add(Integer.parseInt(r.split(" ")[0].split(":r")[1]));
		assertEquals(3, ids.size());
		for (int id : ids)
			assertTrue(ids.toString(), id < 5);
		// A later call with another seed must return the same records in the same slots.
		assertEquals(first, read(s.labeledData(new Random(2))));
		// Without train-size, labeledData returns all eight records.
		assertEquals(8, read(store(FILES).labeledData(new Random(1))).size());
	}

	@Test
	public void writtenRecordsAndSchemaReadBack() throws Exception {
		FeatureList cols = new FeatureList(Arrays.asList(new Feature(0, "color", Feature.NOMINAL),
				new Feature(1, "size", Feature.NUMBER), new Feature(2, "label", Feature.NOMINAL, (byte) 1, (byte) 0)));
		String cfg = "featureList=\"out.schema\" path=\"out.txt\"";
		TextFileFeatureStore w = new TextFileFeatureStore(config(cfg), cols);
		FeatureValuesImpl fv = new FeatureValuesImpl(cols);
		fv.readFromStringArray("red 2.5 yes".split(" "), 0);
		w.addFeatures("a", fv);
		fv.readFromStringArray("blue 4 no".split(" "), 0);
		// The partsKey overload joins the key to the id with an underscore: b with 7 reads back as
		// b_7.
		w.addFeatures("b", 7, fv);
		w.close();
		// Closing also writes the schema, where color now lists the value names in the order first
		// seen.
		assertTrue(Files.readString(new File(tmp.getRoot(), "out.schema").toPath()).startsWith("color 6 0 0 0 2 red,blue,\n"));
		IteratorWithCount it = new TextFileFeatureStore(config(cfg)).allInstances();
		assertEquals("a red 2.5 yes", text(it.next()));
		assertEquals("b_7 blue 4 no", text(it.next()));
		assertFalse(it.hasNext());

		// Without featureList only the data file is written; fv still holds the second line it
		// read, so c gets "blue 4 no".
		w = new TextFileFeatureStore(config("path=\"plain.txt\""), cols);
		w.addFeatures("c", fv);
		w.close();
		assertEquals("c blue 4 no\n", Files.readString(new File(tmp.getRoot(), "plain.txt").toPath()));
	}

	@Test
	public void cachedInstanceKeepsNonEmptyColumnsAndLabels() throws Exception {
		Iterator<Instance> it = store(FILES + "class-weights=\"yes 2 no 3\"").allInstances();
		it.next(); it.next();
		// In r2 (red 2 yes yes), red has id 0 and counts as empty.
		Instance r2 = it.next(); // red (id 0, empty), 2, yes, true label yes
		CachedInstance c = new CachedInstance(r2, 0.5);
		CachedInstance copy = new CachedInstance();
		copy.copy(c);
		for (CachedInstance ci : new CachedInstance[] {c, copy}) {
			// The label column lies outside the three feature columns, so only size (2) and pred
			// (yes, id 1, since no was seen first in r0) count as non-empty.
			assertEquals(2, ci.numNonEmpty());
			assertEquals(1, ci.nonEmptyIndexAt(0));
			assertEquals(2, ci.nonEmptyIndexAt(1));
			for (int i = 0; i < 3; i++)
				assertEquals(r2.floatValue(i), ci.floatValue(i), 0);
			// Class 0 because yes was the first true label seen; accuracy is 1 because r2's
			// predicted and true labels are both yes.
			assertEquals(0, ci.trueClass());
			assertEquals(4, ci.instanceWeight(), 0);
			assertEquals(1, ci.accuracy(), 0);
		}
	}

	@Test
	public void schemaLinesRoundTripAndLabelColumns() {
		Feature color = new Feature(0, "color 6 0 0 0 -1");
		color.addAttributeValue("red");
		color.addAttributeValue("blue");
		Feature back = new Feature(0, color.toString());
		// The written line adds the value count 2 and the names in the order they were added, so
		// blue maps to 1.
		assertEquals("color 6 0 0 0 2 red,blue,", back.toString());
		assertEquals(1, back.mapValue("blue"));
		assertEquals("character varying", back.getTypeSql());
		Feature size = new Feature(1, "size 1");
		size.setBounds(1);
		size.setBounds(3);
		Feature sizeBack = new Feature(1, size.toString());
		// Bounds 1 and 3 give mean 2 and variance ((1-2)^2+(3-2)^2)/2 = 1; the bounds 1 and -1
		// match (3-2)/1 and (1-2)/1.
		assertEquals(2, sizeBack.getMean(), 1e-9);
		assertEquals(1, sizeBack.getVariance(), 1e-9);
		assertEquals(1, sizeBack.getUBFloatValue(), 1e-6);
		assertEquals(-1, sizeBack.getLBFloatValue(), 1e-6);

		FeatureList list = new FeatureList(Arrays.asList(back, sizeBack, new Feature(2, "pred 6 0 1"),
				new Feature(3, "score 1 0 0 1"), new Feature(4, "label 6 1 0 0 3")));
		// Column roles come from the schema lines themselves: pred, score and label become the
		// predicted label, the predicted score and the true label.
		assertArrayEquals(new int[] {2, 3, 4}, new int[] {list.predictLabelIndex(), list.predictScoreIndex(), list.trueLabelIndex()});
		assertEquals(4, list.numFeatures());
		assertEquals(3, list.numClasses());
	}

	@Test
	public void mainPrintsSchemaAndGatheredFeatures() throws Exception {
		// main is given a config file whose FeatureStore element names the class to build.
		write("store.xml", "<config><FeatureStore class=\"" + TextFileFeatureStore.class.getName()
				+ "\" rootDir=\"" + tmp.getRoot() + "/\" featureList=\"schema\" path=\"a.txt,b.txt\"/></config>");
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TextFileFeatureStore.main(new String[] {new File(tmp.getRoot(), "store.xml").getPath()});
		} finally {
			System.setOut(stdout);
		}
		// main prints the schema as read, then again after the four records of a.txt and b.txt:
		// sizes 0..3 give mean 1.5, spread sqrt(1.25), maximum 3 and minimum 0, and the nominal
		// columns gain their values in the order first seen.
		assertEquals(Arrays.asList("color 6 0 0 0 -1", "size 1", "pred 6 0 1", "label 6 1",
				"color 6 0 0 0 2 red,blue,", "size 1 0 0 0 -1 1.5 " + Math.sqrt(1.25) + " 3.0 0.0",
				"pred 6 0 1 0 2 no,yes,", "label 6 1 0 0 2 yes,no,"), Arrays.asList(buf.toString().split("\n")));
	}

	@Test(expected = NotImplementedException.class)
	public void nominalColumnWithoutValuesHasNoCount() {
		// numValues throws for a nominal column that has seen no values.
		new FeatureList(Arrays.asList(new Feature(0, "c", Feature.NOMINAL))).numValues(0);
	}

	@Test
	public void refusesIndexOfOtherFilesAndQueries() throws Exception {
		TextFileFeatureStore s = store(INDEXED);
		try {
			// An index built for three files must be refused by a config that names two; the
			// message starts with "Inconsistent line index".
			store("featureList=\"schema\" path=\"a.txt,b.txt\" index=\"idx\"");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Inconsistent line index"));
		}
		try {
			// Query lookups are not supported and throw NotImplementedException.
			s.getMatchingInstances("color=red");
			fail();
		} catch (NotImplementedException e) {
		}
	}
}
