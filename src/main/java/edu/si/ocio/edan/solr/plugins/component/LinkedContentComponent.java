/*
 * When linkedContent=true, attaches to each result document a JSON array of up to five documents
 * from the same core that reference it. A document whose id is uid is referenced by any document
 * whose field r.<prefix> equals uid, where prefix is the id text before the first hyphen. The
 * optional linkedContentType parameter narrows hits to one type. Each hit is rendered as {id,
 * type, content}, with content parsed as a JSON object, and the array is stored in an unstored
 * linkedContent field.
 */
package edu.si.ocio.edan.solr.plugins.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SolrIndexSearcher;

public class LinkedContentComponent extends SearchComponent {

    @Override
    public void prepare(ResponseBuilder rb) throws IOException {

    }

	@Override
    public void process(ResponseBuilder rb) throws IOException {

	
        // Get query parameters
        SolrParams params = rb.req.getParams();
	if (!params.getBool("linkedContent",false )) return;

	// getSearcher takes a reference that the finally block releases.
	org.apache.solr.util.RefCounted<org.apache.solr.search.SolrIndexSearcher> contentSearcher = rb.req.getCore().getSearcher();
	try {
		
		SolrIndexSearcher s = contentSearcher.get();
		DocSet docs = rb.getResults().docList;
		DocIterator doci = docs.iterator();

		String filterLC = params.get("linkedContentType","all");

		while (doci.hasNext()) {
			int id = doci.nextDoc();
			Document doc = rb.req.getSearcher().doc(id);
			// Drops a linkedContent field already on the document before a new one is added.
			doc.removeField("linkedContent");
			String uid = doc.getField("id").stringValue();
			//add query
			String fld = StringUtils.substringBefore(uid,"-");
		    TermQuery termquery = new TermQuery(new Term("r." + fld, uid));
		    TopDocs topDocs;
		    if (filterLC.equals("all")){	    
		    	 topDocs = s.search(termquery,5);
		    }else{
		    	 BooleanQuery.Builder builder = new BooleanQuery.Builder();
		   	 	builder.add(termquery, BooleanClause.Occur.MUST);
		   	 	builder.add(new TermQuery( new Term("type", filterLC)), BooleanClause.Occur.MUST);
		   	 	topDocs = s.search(builder.build(), 5);
		    }
			// totalHits can exceed five, but only the top five scoreDocs are rendered.
			if (topDocs.totalHits > 0 ){
					JsonArray linkedConArray = new JsonArray();
				    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
			     		Document subdoc = s.doc(scoreDoc.doc);
			     		JsonObject subDocJson = new JsonObject();
			     		 // A hit whose content is not a JSON object, or that lacks one of the
			     		 // fields, is printed and skipped, so the array can hold fewer entries or
			     		 // none.
			     		 try {
			     			 	JsonObject subContent = new JsonParser().parse(subdoc.getField("content").stringValue()).getAsJsonObject();
									String type = subdoc.getField("type").stringValue();
									String sid = subdoc.getField("id").stringValue();
									subDocJson.addProperty("id",sid);
									subDocJson.addProperty("type",type);
									subDocJson.add("content",subContent );
									linkedConArray.add(subDocJson);	
		     					}	
								catch (Exception e) {e.printStackTrace();}	
								  		
			     }
				 doc.add( new StringField("linkedContent", linkedConArray.toString(), Field.Store.NO));
			}
			else{doc.add( new StringField("linkedContent", "[]", Field.Store.NO));}
		}
	}
	catch (IOException e) {e.printStackTrace();}
	finally{
		contentSearcher.decref();
	}
	

    }

    @Override
    public String getDescription() {
        return "linked content connector";
    }

    @Override
    public String getSource() {
        return "version 1.0";
    }
}
