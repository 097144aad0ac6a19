/*
 * Describes one column of a fixed-length record: its type code, whether it is a true label,
 * predicted label or predicted score, the dictionary of nominal values, and for numeric columns
 * the mean, spread and bounds used to rescale values. toString and the single-string constructor
 * share a space-separated format: name, type, three flag bytes, value count, then either a comma
 * list of nominal values or average, standard deviation, max and min. setBounds feeds the running
 * statistics that toString writes for numeric columns, and the string constructor reads them back
 * as mean, variance and transformed bounds.
 */
package iitb.shared.repository.fixedLengthRecords;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import iitb.shared.SummaryStatistics;

import java.util.ArrayList;

public class Feature {
  private String name;
  byte type;  
  byte isTrueLabel;
  byte isPredLabel;
  byte isPredScore;
  /**
   * A count of -1 marks a column with no fixed number of values, which is what every numeric type
   * other than BOOLEAN gets.
   */
  int numValues = -1;
  double mean = 0, variance = 1;
  /**
   * Nominal ids are dense, from 0 upward in insertion order, and idToString holds the same strings
   * at the same positions.
   */
  TObjectIntHashMap<String> stringToId = null;
  private ArrayList<String> idToString;  
  private float ubValue = Float.MAX_VALUE, lbValue = -Float.MAX_VALUE;
  
  public static final byte STRING = 5;
  public static final byte CHAR = 4;
  public static final byte BYTE = 3;
  public static final byte BOOLEAN = 2;
  public static final byte NUMBER = 1;
  public static final byte NOMINAL = 6;
  private static final int LIMIT = 500;
  
  /**
   * Indexed by type code: 1 NUMBER, 2 BOOLEAN, 3 BYTE, 4 CHAR, 5 STRING, 6 NOMINAL.
   */
  public static String sqltypes[] = new String[]{"","real","bit", "bytea", "character(1)", "character varying", "character varying"}; 
  SummaryStatistics stats;
  
  public Feature(int id, String name, byte type, byte isTrueLabel, byte isPredLabel, byte isPredScore) {
  	this(id, name, type, isTrueLabel, isPredLabel, isPredScore, -1);
  }
  
  public Feature(int id, String name, byte type, byte isTrueLabel, byte isPredLabel, byte isPredScore, int numVals) {
      setName(name);
      this.type = type;
      this.isTrueLabel = isTrueLabel;
      this.isPredLabel = isPredLabel;
      this.isPredScore = isPredScore;
      // BOOLEAN is tested first because isNumeric is also true for BOOLEAN, which would otherwise
      // give it -1.
      numValues = (type == BOOLEAN ? 2 : (isNumeric() ? -1: numVals));
  }

  public Feature(int id, String name, byte type, byte isTrueLabel, byte isPredLabel) {
  	this(id, name, type, isTrueLabel, isPredLabel, (byte)0);
  }
  
  public Feature(int id, String name, byte type) {
  	this(id, name, type, (byte)0, (byte)0);
  }

  public Feature(int id, String fromString) {
  	String flds[] = fromString.split(" ");
    name = flds[0];
    type = byteAt(flds, 1);
    isTrueLabel = byteAt(flds, 2);
    isPredLabel = byteAt(flds, 3);
    isPredScore = byteAt(flds, 4);
    numValues = flds.length > 5 ? Integer.parseInt(flds[5]) : -1;    
    // Field 6 holds the comma-separated value list for nominal columns but the average for numeric
    // ones, so the type decides how it is parsed.
    if (flds.length > 6 && ! isNumeric()) {
    	String attrVals[] = flds[6].split(",");
    	stringToId = new TObjectIntHashMap<String>();
    	idToString = new ArrayList<String>(attrVals.length);
    	for (int i = 0; i < attrVals.length; i++) {
    		stringToId.put(attrVals[i], i);
    		idToString.add(attrVals[i]);
    	}
    }
    if (flds.length > 6 && isNumeric()) {
    	mean = Double.parseDouble(flds[6]);
    	// toString writes the square root of the statistics variance in this slot, so a round trip
    	// stores the standard deviation here.
    	variance = Double.parseDouble(flds[7]);
    	// Bounds are transformed only after mean and variance are set; with mean 2, variance 4 and
    	// a max of 10 the stored upper bound is 2.
    	ubValue = transform((float) Double.parseDouble(flds[8]));
    	lbValue = transform((float) Double.parseDouble(flds[9]));
    }
  }

  /**
   * A numeric column whose variance is not above Double.MIN_VALUE is treated as constant and maps
   * every value to 0; non-numeric values pass through unchanged.
   */
  public float transform(float val) {
  	if (isNumeric() && variance > Double.MIN_VALUE)
  		return (float) ((val - mean)/variance);
  	else if (isNumeric())
  		return 0;
  	else
  		return val;
  }
  
  private byte byteAt(String[] flds, int i) {
  	if (flds.length > i)
  		return Byte.parseByte(flds[i]);
  	else
  		return 0;
  }

  public String toString() {
  	String str = name + " " + type + " " + isTrueLabel + " "
  			 + isPredLabel + " " + isPredScore + " " + numValues();
  	// The value list is written only for 1 to 499 entries; beyond that the count is still written
  	// but a reader gets no value names.
  	if (stringToId != null && stringToId.size() > 0 && stringToId.size() < LIMIT) {  		
  		String values[] = new String[stringToId.size()];
  		for (TObjectIntIterator<String> iter = stringToId.iterator(); iter.hasNext();) {
  			iter.advance();
  			// Because ids are dense, each slot of values is filled exactly at its id.
  			values[iter.value()] = iter.key();  			
  		}  		
  		str += " ";
  		for (int i = 0; i < values.length; i++)
  			str += values[i] + ",";
  	}
  	if (isNumeric() && stats != null)
  		str += " " + stats.getAvg() + " " + Math.sqrt(stats.getVariance())
		+ " " + stats.getMax() + " " + stats.getMin();
  	return str;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
    
  public String getType() {
    return type+"";
  } 

  public byte getTypeId() {
    return type;  
  } 
  
  public String getTypeSql() {
  	return sqltypes[type];
  }

  public boolean isNumeric() {
  	return (type == NUMBER || type == BOOLEAN || type == BYTE);
  }

  public boolean isTrueLabel() {
  	return isTrueLabel > 0;
  }
  
  public boolean isPredLabel() {
  	return isPredLabel > 0;
  }
  
  public boolean isPredScore() {
  	return isPredScore > 0;
  }
  
  public int numValues() {
  	// For non-numeric columns the dictionary size takes precedence over the stored count.
  	return stringToId != null && !isNumeric() ? stringToId.size(): numValues;
  }
  
	public int mapValue(String str) {
		if (stringToId != null && stringToId.containsKey(str))
			return stringToId.get(str);
		else
			return -1;
	}

	public int addAttributeValue(String str) {
		if (isNumeric())
			return -1;
		if (stringToId == null) {
			stringToId = new TObjectIntHashMap<String>();
			idToString = new ArrayList<String>();
		}
		if (!stringToId.containsKey(str)) {
			// A new string gets the current dictionary size as its id, so adding a then b gives 0
			// and 1, and adding a again returns 0.
			stringToId.put(str, stringToId.size());
			idToString.add(str);
			return stringToId.size()-1;
		} else
			return stringToId.get(str);
	}
	  
	public String getStringValue(int i) {
		// Without a dictionary the id itself is returned as text.
		return  idToString != null ? idToString.get(i) : "" + i;
  }
	
	public void addNominalAttributeValue(int i) {
		// The count grows to cover id i, so a count of -1 and id 3 give 4.
		numValues = Math.max(numValues, i+1);
	}
	
  public double getMean() {
		return mean;
	}
	
	public double getVariance() {
		return variance;
	}
	
	/**
	 * A parsed bound is already in transformed units; without one it stays at plus or minus
	 * Float.MAX_VALUE.
	 */
	public float getUBFloatValue() {
		if (type == Feature.BOOLEAN)
			  return 1;
		return (isNumeric() ? ubValue : -1);  	
	}
	
	public float getLBFloatValue() {
		if (type == Feature.BOOLEAN)
			  return 0;
		return (isNumeric() ? lbValue : -1);  	
	}
	
	/**
	 * Each value goes into the statistics that toString later writes as average, standard
	 * deviation, max and min.
	 */
	public void setBounds(float val) {
		if (stats == null)
			stats = new SummaryStatistics(null);
		stats.add(val);
	}
	
  }
