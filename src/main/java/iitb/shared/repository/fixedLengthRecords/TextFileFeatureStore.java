/*
 * Reads and writes feature records kept as text, one record per line, with space-separated values
 * and optionally an id in the first column. The data may be split over several files read one
 * after another, and an optional predicted-labels file is read line by line in step with them.
 * Settings come from an XML element through readParams. The reading constructor loads the schema
 * and, when an index directory is configured, loads or builds per-line byte offsets.
 * FixedIdsIterator uses those offsets to seek straight to chosen lines, while FileIterator and
 * FixedIdsIteratorSeq scan sequentially. The List constructor opens the first data file for
 * writing instead.
 */
package iitb.shared.repository.fixedLengthRecords;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import iitb.shared.ArrayUtils;
import iitb.shared.RandomPermutation;
import iitb.shared.Timing;
import iitb.shared.Utils;
import iitb.shared.XMLConfigs;

import it.unimi.dsi.fastutil.io.BinIO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class TextFileFeatureStore implements UnifiedFeatureStore {
	protected PrintStream out;
	protected FeatureList fnames;
	protected Element params;
	String[] fileNames; // can be more than one, read one after the other
	String schemaFile;
	String predictedLabelsFile; // labels are read from a separate file, line by line alongside the data
	/**
	 * iterates (sequentially) through records on the disk  
	 *
	 */

	public class FileIterator implements IteratorWithCount {
		BufferedReader cin;
		BufferedReader labelsIn;
		String line = null;
		String lineLabels = null;
		int numSent = 0;
		int atFileNum = 0;
		FeatureValuesImpl fvals;
		// the index lists below are filled only if makeIndex is true
		long currentFilePos = 0; // byte position in the current file for reading the off sets
		int currentLabelFilePos = 0;
		boolean makeIndex = false;
		private TLongArrayList linePositionInFile;
		private TIntArrayList labelLinePositionInFile;
		
		public FileIterator(boolean makeIndex) throws IOException {
			this.makeIndex = makeIndex;
			cin = new BufferedReader(new FileReader(fileNames[0]));
			if (predictedLabelsFile != null && predictedLabelsFile.length() > 0)
				labelsIn = new BufferedReader(new FileReader(predictedLabelsFile));
			fvals = new FeatureValuesImpl(fnames);
			if (makeIndex) {
				linePositionInFile = new TLongArrayList();
				if (labelsIn != null)
					labelLinePositionInFile = new TIntArrayList();
			}
			readLine();
		}
		public FileIterator() throws IOException {this(false);}
		public boolean hasNext() {
			if (line == null) return false;
			if (maxTuplesToRead <= 0 || numSent < maxTuplesToRead) return true;
			return false;
		}
		public FeatureValues next() {
			// numSent is never reset between files, so numLinesPerFile[atFileNum] becomes a
			// running total, e.g. files of 3 and 2 lines give {3, 5}; skipTo relies on this.
			++numSent;
			if (makeIndex) {
				// Records the start offset of the line about to be handed out, before readLine
				// moves currentFilePos past it.
				linePositionInFile.add(currentFilePos);
				assert(linePositionInFile.size() == numSent);
				if (labelsIn != null) {
					labelLinePositionInFile.add(currentLabelFilePos);
				}
				numLinesPerFile[atFileNum] = numSent;
			}
			try {
				if (!makeIndex)
					makeInstance(line, lineLabels, numSent - 1, fvals);
				line = readLine();
				if (maxTuplesToRead > 0 && numSent >= maxTuplesToRead) close(); // stops before the end of file
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Lets size() grow to the count actually read when num-instances was not configured.
			fileSize = Math.max(numSent, fileSize);
			return fvals;
		}
		
		/**
		 * The size of the previous line is added before reading, so currentFilePos always holds
		 * the start offset of the line just read. The labels file is a single file, so its offset
		 * never resets.
		 */
		protected String readLine() throws IOException {
			if (line != null)
				currentFilePos += getSize(line);
			line = cin.readLine();
			if (labelsIn != null) {
				if (lineLabels != null)
					currentLabelFilePos += getSize(lineLabels); // no need to count last one
				lineLabels = labelsIn.readLine();
			}
			// Skips empty trailing files too: the loop keeps opening the next file until a line is
			// found or the list ends.
			while (line == null && atFileNum < fileNames.length - 1) {
				cin.close();
				cin = new BufferedReader(new FileReader(fileNames[++atFileNum]));
				line = cin.readLine();
				currentFilePos = 0;
			}
			if (line == null) {
				close();
			}
			return line;
		}
		
		/**
		 * get length of the line in bytes, counting one byte for the end of line
		 * @param text
		 */
		private long getSize(String text) {
			int len = text.getBytes().length + 1; // \n character
			assert(len == text.length() + 1);
			return len;
		}
		public void remove() {throw new NotImplementedException();}
		public int size() {return fileSize;}
		protected void close() throws IOException {
			if (cin != null) 
				cin.close();
			cin = null;
			if (labelsIn != null)
				labelsIn.close();
			labelsIn = null;
		}
		/**
		 * Index of the record most recently returned by next, -1 before the first call.
		 */
		public int currentPosition() {
			return numSent - 1;
		}
	}
	/**
	 * iterates through the records at the given line ids, seeking with the line index
	 *
	 */
	public class FixedIdsIterator implements IteratorWithCount {
		private static final int MaxLineLength = 5000;
		InputStream cinIS;
		InputStream labelsInIS;
		int linesToRead[];// int line id to read
		int sortOrder[] = null;
		int currentLine = -1;
		boolean useSeqScan = false;
		int timerId;
		String line = null;
		String lineLabels = null;
		int numSent = 0;
		int atFileNum = 0;
		FeatureValuesImpl fvals;
		public FixedIdsIterator(int[] linesToRead) throws IOException {
			cinIS = newFile(fileNames[0]);
			if (predictedLabelsFile != null && predictedLabelsFile.length() > 0) {
				labelsInIS = newFile(predictedLabelsFile);
			}
			fvals = new FeatureValuesImpl(fnames);
			this.linesToRead = linesToRead;
			if (!ArrayUtils.isSorted(linesToRead)) {
				sortOrder = new int[linesToRead.length];
				ArrayUtils.sortPermute(this.linesToRead, sortOrder, false);
			}
			if (linePositionInFileArr == null || numLinesPerFile == null)
				throw new NotImplementedException();
			timerId = Timing.newTimer("IO time"); Timing.stop(timerId);
		}
		private InputStream newFile(String fname) throws FileNotFoundException {
			return new BufferedInputStream(new FileInputStream(fname));
		}
		public boolean hasNext() {
			if (numSent < linesToRead.length)
				return true;
			return false;
		}
		public FeatureValues next() {
			try {
				Timing.start(timerId);
				int lineNumber = sortOrder == null ? linesToRead[numSent] : linesToRead[sortOrder[numSent]];
				skipTo(lineNumber);
				makeInstance(line, lineLabels, lineNumber, fvals);
				++numSent;
				if (numSent == linesToRead.length) {
					close();
				}
				Timing.stop(timerId); 
			} catch (IOException e) {
				e.printStackTrace();
			}

			return fvals;
		}
		protected void close() throws IOException {
			if (cinIS != null) 
				cinIS.close();
			cinIS = null;
			if (labelsInIS != null) 
				labelsInIS.close();
			labelsInIS = null;
		}
		/**
		 * A repeated line number returns early and reuses the line already read.
		 */
		private void skipTo(int lineNum) throws IOException {
			if (currentLine == lineNum) {
				return;
			}
			// Offset just past the last line read, which is where the stream now stands.
			long currentPos = linePositionInFileArr[currentLine + 1];
			while (atFileNum < fileNames.length - 1 && lineNum >= numLinesPerFile[atFileNum]) {
				cinIS.close();
				cinIS = newFile(fileNames[atFileNum + 1]);
				currentPos = 0; //byte
				atFileNum++;
			}
			int maxLines = linePositionInFileArr.length;
			{ // seek to the beginning of the line
				long skipPos = linePositionInFileArr[lineNum] - currentPos;
				assert (skipPos >= 0);
				skip(cinIS, skipPos, linePositionInFileArr[lineNum]);
				// The byte length is the gap to the next offset, newline included. At the last
				// line of a file, the next offset restarts at 0 and the gap is negative (0 in a file
				// of one line), so the rest of the file is read instead.
				line = readLineFromByteStream(cinIS, (int) (lineNum < maxLines-1 ? linePositionInFileArr[lineNum+1] - linePositionInFileArr[lineNum] : -1)
						                   , linePositionInFileArr[lineNum]);
			}
			if (labelsInIS != null) {
				// Label offsets come from one file, so they never restart and the gap from
				// currentLine + 1 is the skip.
				int labelSkipPos = labelLinePositionInFileArr[lineNum] - labelLinePositionInFileArr[currentLine+1];
				skip(labelsInIS, labelSkipPos, labelLinePositionInFileArr[lineNum]);
				lineLabels = readLineFromByteStream(labelsInIS, 
						lineNum < maxLines -1 ? labelLinePositionInFileArr[lineNum+1] - labelLinePositionInFileArr[lineNum] : -1
						, labelLinePositionInFileArr[lineNum]);
			}
			currentLine = lineNum;
		}
		/**
		 * InputStream.skip may skip fewer bytes than asked, so it is called again until n bytes
		 * are passed.
		 */
		private long skip(InputStream in, long n, long pos) throws IOException {
			long skipped = 0;
			while (skipped < n)
				skipped += in.skip(n-skipped);
			assert(skipped == n);
			return skipped;
		}
		/**
		 * read the line as bytes, converts it to String and returns
		 * @param cin
		 * @param length number of bytes to read, 0 or negative to read all available bytes
		 * @throws IOException 
		 */
		private String readLineFromByteStream(InputStream cin, int length, long expPos) throws IOException {
			// The bytes are decoded with the platform default charset, and a short read returns
			// null rather than a partial line.
			if (length <= 0)
				length = cin.available();// read everything;
			byte[] bytes = new byte[length];
			int numRead = cin.read(bytes);
			if (numRead < length) return null;
			String text = new String(bytes);
			if (text.charAt(text.length()-1) == '\n')
				text = text.substring(0, text.length()-1);
			return text;
		}
		public void remove() {throw new NotImplementedException();}
		public int size() {return linesToRead.length;}
		public int currentPosition() {
			// Reports the position in the caller's original array, not the line number.
			return sortOrder == null ? numSent -1 : sortOrder[numSent - 1];
		}
	}

	/**
	 * Runs the indexed and the sequential iterator over the same ids in lockstep and asserts they
	 * return equal records. The FileIterator state opened by super() is not used by these
	 * overrides.
	 */
	public class FixedIdsIteratorDbg extends FileIterator implements IteratorWithCount  {
		FixedIdsIteratorSeq iterSeq; FixedIdsIterator iterIndexed;
		public FixedIdsIteratorDbg(int[] linesToRead) throws IOException {
			super();
			iterSeq = new FixedIdsIteratorSeq(linesToRead);
			iterSeq.useSeqScan = true;
			iterIndexed = new FixedIdsIterator(linesToRead);
		}
	    public boolean hasNext() {return iterIndexed.hasNext();}
	    public FeatureValues next() {
	    	FeatureValues instInd = iterIndexed.next();
	    	Instance seqInst = iterSeq.next();
	    	assert(InstanceMethods.equals(instInd, seqInst));
	    	return instInd;
	    }
	    public int currentPosition() {
	    	return iterIndexed.currentPosition();
	    }
	}

	public class FixedIdsIteratorSeq extends FileIterator implements IteratorWithCount {
		int linesToRead[];// int line id to read
		int sortOrder[] = null;
		int currentLine = 0;
		boolean useSeqScan = false;
		int timerId;
		
		public FixedIdsIteratorSeq(int[] linesToRead) throws IOException {
			super();
			this.linesToRead = linesToRead;
			if (!ArrayUtils.isSorted(linesToRead)) {
				sortOrder = new int[linesToRead.length];
				ArrayUtils.sortPermute(this.linesToRead, sortOrder, false);
			}
		}

		public boolean hasNext() {
			if (numSent < linesToRead.length)
				return true;
			return false;
		}
		public FeatureValues next() {
			try {
				int lineNumber = sortOrder == null ? linesToRead[numSent] : linesToRead[sortOrder[numSent]];
				skipTo(lineNumber);
				makeInstance(line, lineLabels, lineNumber, fvals);
				++numSent;
				if (numSent == linesToRead.length) {
					close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return fvals;
		}
		private void skipTo(int lineNum) throws IOException {
			while(currentLine < lineNum) {
				line = readLine();
				currentLine++;
			}
		}
		public void remove() {throw new NotImplementedException();}
		public int size() {return linesToRead.length;}
		public int currentPosition() {
			return sortOrder == null ? numSent -1 : sortOrder[numSent - 1];
		}
	}

	
	/**
	 * Zero or negative means no limit, as tested in FileIterator.hasNext.
	 */
	int maxTuplesToRead = -1;
	int fileSize = 0;
	/**
	 * Cached on the first labeledData call, so later calls return the same sample whatever Random
	 * they pass.
	 */
	int[] idsForTraining;
	boolean firstColumnIsId = true;
	/**
	 * Cumulative line count at the end of each data file, one entry per file.
	 */
	int numLinesPerFile[];
	/**
	 * Start byte of each line, indexed by global line number but measured from the start of that
	 * line's own file.
	 */
	long linePositionInFileArr[];
	int labelLinePositionInFileArr[];	
	private String rootDir = "";
	
	/**
	 * Fields must be separated by exactly one space, since consecutive spaces yield empty tokens.
	 * For "r7 0.5 1", "r7" becomes the id and values are read from index 1. linePred and
	 * lineNumber are not used here.
	 */
	protected void makeInstance(String lineFs, String linePred, int lineNumber, FeatureValuesImpl fvals) {
		String [] flds = lineFs.split(" ");
		if (firstColumnIsId) fvals.setId(flds[0]);
		fvals.readFromStringArray(flds, firstColumnIsId ? 1 : 0);
	}
	private void readParams(Element params) {
		this.params = params;
		rootDir = params.getAttribute("rootDir");
		// Each comma-separated entry is trimmed, prefixed with sharedPath, then with rootDir
		// unless absolute. With rootDir "d/" and path "a.txt, b.txt" this gives d/a.txt and
		// d/b.txt.
		fileNames = params.getAttribute("path").split(",");
		String rootDirDF = params.getAttribute("sharedPath");
		for (int i = 0; i < fileNames.length; i++)
			fileNames[i] = fileName(rootDirDF + fileNames[i].trim());
		schemaFile = params.getAttribute("featureList");
		if (schemaFile.length() > 0)
			schemaFile = fileName(schemaFile);
		firstColumnIsId = XMLConfigs.getElementAttributeBoolean(params, "firstColumnIsId", firstColumnIsId);
		maxTuplesToRead = XMLConfigs.getElementAttributeInt(params, "max-tuples"); //-1 means unlimited
		// DOM getAttribute yields an empty string for an absent attribute, which is why the code
		// tests length rather than null.
		predictedLabelsFile = params.getAttribute("predicted-labels-file");
		if (predictedLabelsFile.length() > 0)
			predictedLabelsFile = fileName(predictedLabelsFile);
		fileSize = XMLConfigs.getElementAttributeInt(params, "num-instances");
		if (maxTuplesToRead > 0) fileSize = Math.min(fileSize, maxTuplesToRead);
	}

	public TextFileFeatureStore(Element params) throws Exception {
		this(params, (Random) null);
	}
	public TextFileFeatureStore(Element params, Random rand) throws Exception {
        readParams(params);
		fnames = new FeatureList();
		// read schema file
		if (schemaFile != null && schemaFile.length() > 0) {
			BufferedReader fin = new BufferedReader(new FileReader(schemaFile));
			String line;
			while ( (line = fin.readLine()) != null) { // a line is one feature description
				// Blank lines and lines starting with # are skipped; every other line becomes one
				// feature whose index is its position among kept lines.
				if (line.length() == 0 || line.startsWith("#")) continue;
				System.out.println(line);
				fnames.add(new Feature(fnames.size(), line));
			}
			fin.close();
		}
		if (params.hasAttribute("class-weights")) {
			fnames.setClassWeights(params.getAttribute("class-weights"));
		}
		if (params.hasAttribute("index")) {
			File indexDir = new File(fileName(params.getAttribute("index")));
			boolean indexExists = false;
			if (indexDir.isDirectory()) {
				File[] files = indexDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					// Index files are matched by name suffix, so prefixed names in the directory
					// are also picked up.
					if (files[i].getName().endsWith("numberLinesPerFile")) {
						numLinesPerFile = BinIO.loadInts(files[i]);
						if (numLinesPerFile.length != fileNames.length)
							throw new Exception("Inconsistent line index " + numLinesPerFile.length + " != " + fileNames.length);
					}
					if (files[i].getName().endsWith("linePositionInFile")) {
						linePositionInFileArr = BinIO.loadLongs(files[i]);
					}
					if (files[i].getName().endsWith("labelLinePositionInFile")) {
						labelLinePositionInFileArr = BinIO.loadInts(files[i]);
					}
				}
				// The stored index counts only when every array needed is present; the label
				// offsets are needed only when a labels file is configured.
				if (numLinesPerFile != null && linePositionInFileArr != null
						&& (predictedLabelsFile.length() == 0 || labelLinePositionInFileArr != null))
					indexExists = true;
			}
			if (!indexExists) {
				// The scan stops at max-tuples, so a newly built index covers at most that many
				// lines.
				FileIterator iter = new FileIterator(true);
				// the iterator records the line number 
				numLinesPerFile = new int[fileNames.length];
				while (iter.hasNext())
					iter.next();
				linePositionInFileArr = iter.linePositionInFile.toNativeArray();
				if (iter.labelLinePositionInFile != null)
					labelLinePositionInFileArr = iter.labelLinePositionInFile.toNativeArray();
				// store the index for future use
				if (!indexDir.exists()) indexDir.mkdir();
				BinIO.storeInts(numLinesPerFile, new File(indexDir, "numberLinesPerFile"));
				BinIO.storeLongs(linePositionInFileArr, new File(indexDir, "linePositionInFile"));
				if (labelLinePositionInFileArr != null)
					BinIO.storeInts(labelLinePositionInFileArr, new File(indexDir, "labelLinePositionInFile"));
			}
			// The index length overrides num-instances as the store size.
			fileSize = linePositionInFileArr.length;
			if (labelLinePositionInFileArr != null && labelLinePositionInFileArr.length != fileSize)
				throw new Exception("Inconsistent line index labels and data files disagree in length");
			if (maxTuplesToRead > 0) fileSize = Math.min(fileSize, maxTuplesToRead);
		}
	}

	/**
	 * Paths starting with / are kept as given; any other path is prefixed with rootDir, which may
	 * be empty.
	 */
	private String fileName(String fname) {
		if (fname.startsWith("/")) return fname;
		return rootDir + fname;
	}
	public TextFileFeatureStore(Element params, List<Feature> fnames) throws IOException {
        readParams(params);
		this.fnames = new FeatureList(fnames);
        // Truncates the first data file unless the append attribute is "true".
        out = new PrintStream(new FileOutputStream(fileNames[0], params.hasAttribute("append") && Boolean.parseBoolean(params.getAttribute("append"))));
		printFeatureTypes();
	}
	protected void printFeatureTypes() throws IOException {
		if (this.schemaFile == null || schemaFile.length() == 0) return;
		PrintStream pout = new PrintStream(new FileOutputStream(this.schemaFile));
		for (Feature feature : fnames) {
            pout.println(feature);
        }
		pout.close();
	}
	/**
	 * Writes one line of names and one of types, each value preceded by a space.
	 */
	protected void printHeader() {
		// print column names
		for (int i = 0; i < fnames.size(); i++) {
			out.print(" " + fnames.get(i).getName());
		}
		out.println();
        // print column types
		for (int i = 0; i < fnames.size(); i++) {
			out.print(" " + fnames.get(i).getType());
		}
		out.println();
	}
    @Override
    public void addFeatures(String id, FeatureValues fvals) {
        // Writes the id then one value per feature, each preceded by a space, the layout
        // makeInstance parses when firstColumnIsId holds.
        out.print(id);
        for (int i = 0; i < fnames.size(); i++) {
            out.print(" "); fvals.print(i, out);
        }
        out.println();
    }
    @Override
    public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
    	throw new NotImplementedException();
    }
    @Override
    public IteratorWithCount getMatchingInstances(String query) throws Exception {
    	// Only a null query is supported, and it returns every instance.
    	if (query != null) throw new NotImplementedException();
    	return allInstances();
    }
    @Override
    public FeatureInfo getFeatureList() {
        return fnames;
    }

    @Override
    public void close() throws IOException {
    	// Rewrites the schema file so features added after construction are saved too.
    	printFeatureTypes();
        if (out != null) out.close();
    }
	@Override
	public IteratorWithCount allInstances() throws Exception {
		return new FileIterator();
	}
	@Override
	public Instance instanceAt(int pos) {
		throw new NotImplementedException();
	}
	@Override
	public int size() {
		return fileSize;
	}
	@Override
	public void addFeatures(String id, int partsKey, FeatureValues fvals) {
		// Folds the part key into the id, e.g. id "doc" and part 3 give "doc_3".
		addFeatures(id+"_"+ partsKey, fvals);
	}
	@Override
	public IteratorWithCount labeledData(Random rand) throws Exception {
		if (idsForTraining == null) {
			int numForTraining = XMLConfigs.getElementAttributeInt(params, "train-size");
			// Samples only when train-size is set and smaller than the store size, or when the
			// size is unknown and select-from-train is set; otherwise all instances are returned
			// and nothing is cached.
			if (params.hasAttribute("train-size") && (numForTraining < fileSize || (fileSize <= 0 && params.hasAttribute("select-from-train")))) {
				int selectFrom = XMLConfigs.getElementAttributeInt(params, "select-from-train");// if zero, set to MaxInt
				if (selectFrom == 0) 
					selectFrom = Integer.MAX_VALUE;
				// With fileSize 1000, train-size 100 and select-from-train 0, selectFrom becomes
				// Integer.MAX_VALUE and then 1000 before the draw.
				if (fileSize > 0)
					selectFrom = Math.min(fileSize, selectFrom);
				idsForTraining = RandomPermutation.selectKRandom(rand, selectFrom, numForTraining).toNativeArray();
			} else
				return allInstances();
		}
		return instancesAt(idsForTraining);
	}
	@Override
	public IteratorWithCount instancesAt(int[] linesToRead) throws Exception {
		// Without a byte index, falls back to scanning the files line by line.
		if (linePositionInFileArr == null)
			return new FixedIdsIteratorSeq(linesToRead);
		return new FixedIdsIterator(linesToRead);
	}
	
	/**
	 * Loads the XML config named by the first argument, builds the store from it, reads every
	 * record once, then prints the feature list.
	 */
	public static void main(String args[]) throws Exception {
		if (args.length == 0) args = new String[] {"/home/user/workspace/dataset/war/ydataset.xml"};
		Element params = XMLConfigs.load(new FileReader(args[0]));
		TextFileFeatureStore allData = (TextFileFeatureStore) Utils.makeClass(params, "FeatureStore");
		Iterator<Instance> iter = allData.allInstances();
		while (iter.hasNext())
			iter.next();
		for (Feature feature : allData.fnames) {
            System.out.println(feature);
        }
	}

}
