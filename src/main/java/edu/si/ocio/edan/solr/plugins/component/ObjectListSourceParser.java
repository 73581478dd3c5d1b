/*
 * Parses a list(field) function whose value is a document's position in a curated list. The
 * listUrl parameter names a document whose content JSON holds an items array. Each item string is
 * mapped to its zero-based index, so items [a, b] gives a→0 and b→1. The map is cached per
 * listUrl, so later requests skip the search.
 */
package edu.si.ocio.edan.solr.plugins.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.solr.search.FunctionQParser;
import org.apache.solr.search.SolrCache;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.search.SyntaxError;
import org.apache.solr.search.ValueSourceParser;

public class ObjectListSourceParser extends ValueSourceParser {

  @Override
    public ValueSource parse(FunctionQParser fqp) throws SyntaxError {
  	try{
	  	String field = fqp.parseId();
	  	String url = fqp.getParam("listUrl");
	  	//use a cache
	  	Map<String,Integer> sortMap = new HashMap<String,Integer>();
		SolrIndexSearcher s = fqp.getReq().getSearcher();
		// A cache named "listsortcache", keyed by listUrl, must be configured. Any exception,
		// including a missing cache, makes this parser throw a SyntaxError.
		SolrCache cache = s.getCache("listsortcache");
		// On a miss, the map is built from the first document whose url term equals listUrl. If no
		// such document exists, an empty map is cached.
		if (cache.get(url)==null){
			Query query = new TermQuery(new Term("url",url));
			//find the list Url
			TopDocs td = s.search(query,1);
			for (ScoreDoc d : td.scoreDocs) {
				 Document doc = s.doc(d.doc);
				 String content = doc.get("content");
				 JsonArray array = new JsonParser().parse(content).getAsJsonObject().get("items").getAsJsonArray();
				 for (int i = 0; i < array.size(); i++) {
					// A repeated item keeps its last index.
					sortMap.put(array.get(i).getAsString(), i);
				 }
			}
			//cache the sort map
			cache.put(url,sortMap);
	  	}else{
	  		// The cached map is copied into a fresh map before being handed to the value source.
	  		sortMap.putAll((Map<String, Integer>) cache.get(url));
	  	}
	    	return new ObjectListValueSource(field,sortMap);
	}
	catch(Exception e){
  	  	  throw new SyntaxError("list(): " + e, e);
  		}
    }


  
}
