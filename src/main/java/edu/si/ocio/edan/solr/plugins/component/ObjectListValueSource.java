/*
 * Supplies per-document integer values for the list() function. A document's value is the position
 * of its stored url in the supplied map, or maxsort when the url is absent. Sorting ascending
 * therefore puts listed documents in list order and all others after them. Values are read from
 * stored fields through a top-level wrapper over the whole index.
 */
package edu.si.ocio.edan.solr.plugins.component;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.docvalues.IntDocValues;
import org.apache.solr.index.SlowCompositeReaderWrapper;

public class ObjectListValueSource extends ValueSource {
	  protected final String field;
	  protected final Map<String,Integer> sortedMap;
	  /**
	   * Value for every document not in the list; positions from the parser start at 0, so any
	   * listed document sorts first.
	   */
	  protected final Integer maxsort = 5001; 
	

	public ObjectListValueSource(String field, Map<String,Integer> sortedMap) {
	    this.field = field;
	    this.sortedMap = sortedMap;
	  }


	  @Override
	  public String description() {
	    return "list(" + field + ')';
	  }

	  @Override
	  public FunctionValues getValues(Map context, LeafReaderContext readerContext) throws IOException {
	  	// docBase is the segment's first top-level doc number; for example, docBase 100 and
	  	// segment doc 3 give top-level doc 103.
	  	int off = readerContext.docBase;
	    IndexReader topReader = ReaderUtil.getTopLevelContext(readerContext).reader();
        final LeafReader r = SlowCompositeReaderWrapper.wrap(topReader);
	    return new IntDocValues(this) {

	      protected String toTerm(String readableValue) {
	        return readableValue;
	      }

	      @Override
	      public int intVal(int doc) {
	      try{
	                         // doc is segment-relative; add docBase for the top-level reader
		    	  	Document d = r.document(doc + off);
		    	    // The stored url field is read whatever the field name is; field only appears
		    	    // in description and equality.
		    	    String val= d.getField("url").stringValue();
		    	    if (sortedMap.containsKey(val)){ return sortedMap.get(val);}
		    	    		
		    	}
		    	catch(IOException i){i.printStackTrace();}
	        return maxsort;
	      }
	    };
	  }

	  @Override
	  public boolean equals(Object o) {
	    // Equality depends on field and the map contents; hashCode only on field.
	    if (o == null || o.getClass() != ObjectListValueSource.class) {
	      return false;
	    }
	    ObjectListValueSource other = (ObjectListValueSource)o;
	    return this.field.equals(other.field) && this.sortedMap.equals(other.sortedMap);
	  }

	  private static final int hcode = ObjectListValueSource.class.hashCode();
	  @Override
	  public int hashCode() {
	    // Equal instances share the same field, so a hash built from field alone stays consistent
	    // with equals.
	    return hcode + field.hashCode();
	  }
}
