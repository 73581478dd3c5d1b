/*
 * Fills in content for search results when the request sets content=true. For each returned
 * document without a content field, it turns the document's item value into a query. It runs that
 * query through the default handler of a second core, whose name ScoreJoinQParserPlugin resolves
 * from "search". It then copies the match's content, type, id and url onto the result document as
 * unstored fields. The second core and its searcher are each held by reference for the whole loop
 * and released together in the final block.
 */
package edu.si.ocio.edan.solr.plugins.component;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.BasicResultContext;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocList;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.search.join.ScoreJoinQParserPlugin;

public class ContentComponent extends SearchComponent {

    /**
     * Matches item values such as abc-1234567890123-1234567890123-1: three or four lowercase
     * letters, digits or commas, then two runs of 13 digits and one final digit. Such values are
     * looked up by id instead of url.
     */
    static Pattern idpattern = Pattern.compile("^[a-z,0-9]{3,4}-[0-9]{13}-[0-9]{13}-[0-9]{1}$");
    private static Logger logger = Logger.getLogger(ContentComponent.class);

    @Override
    public void prepare(ResponseBuilder rb) throws IOException {

    }

	@Override
    public void process(ResponseBuilder rb) throws IOException {

	
        // Get query parameters
        SolrParams params = rb.req.getParams();
	// Off by default, so the component does nothing unless the request asks for it.
	if (!params.getBool("content",false )) return;

	CoreContainer cores = rb.req.getSearcher().getCore().getCoreContainer();
        String contentCoreName = ScoreJoinQParserPlugin.getCoreName("search", cores);
	org.apache.solr.core.SolrCore contentCore = cores.getCore(contentCoreName);
	// Both getCore and getSearcher take references, which is why the finally block closes the core
	// and decrefs the searcher whether or not the lookup fails.
	org.apache.solr.util.RefCounted<org.apache.solr.search.SolrIndexSearcher> contentSearcher = contentCore.getSearcher(false, true,null);
	try {
		SolrIndexSearcher s = contentSearcher.get();
		DirectoryReader contentreader = s.getIndexReader();
		
		Map<String, String> args = new HashMap<String, String>();
		DocSet docs = rb.getResults().docList;
		DocIterator doci = docs.iterator();
		while (doci.hasNext()) {
		    
			int id = doci.nextDoc();
			Document doc = rb.req.getSearcher().doc(id);

			String did = doc.getField("item").stringValue();
			// Colons are escaped for the lookup query, all but the one of a leading "id:".
			did = did.replaceAll("(?<!^id):","\\\\:");
			// Documents that already carry a content field are left untouched.
			if (doc.getField("content")==null){
				Matcher m = idpattern.matcher(did);
				// The query is chosen in order: url: by default, id: if the escaped value matches
				// idpattern, and the value itself if it already starts with id:. For example
				// http\://x gives url:http\://x.
				String query = "url:" + did;
				if (m.matches()) query = "id:" + did;	
				if (did.startsWith("id:")){
					query = did;
				}
				// Start 0 and limit 1 mean at most one matching content document is copied. The
				// args map stays empty and is shared by every lookup.
				LocalSolrQueryRequest flreq = new LocalSolrQueryRequest(contentCore, query, "", 0, 1, args);
				try {
						SolrRequestHandler requestHandler = contentCore.getRequestHandler("");
						SolrQueryResponse solrRsp = new SolrQueryResponse();
						contentCore.execute(requestHandler,flreq,solrRsp);
						
						BasicResultContext ctx = ((BasicResultContext) solrRsp.getValues().get("response"));
						if (ctx !=null){
							DocList docsSub = ctx.getDocList();
							DocIterator iter = docsSub.iterator();
							while (iter.hasNext()) {
							    int docid = iter.nextDoc();
							    // The docid comes from the content core's result list, so it is
							    // read through that core's reader, not the result searcher.
							    Document doccon = contentreader.document(docid);
							    doc.add( new StringField("content", doccon.getField("content").stringValue(), Field.Store.NO));
							    doc.add( new StringField("contentType", doccon.getField("type").stringValue(), Field.Store.NO));
							    doc.add( new StringField("contentId", doccon.getField("id").stringValue(), Field.Store.NO));
							    doc.add( new StringField("contentUrl", doccon.getField("url").stringValue(), Field.Store.NO));
							}
							continue;
						}
						else{
							// With no response context, an empty JSON object is stored as the
							// content value.
							doc.add( new StringField("content", "{}", Field.Store.NO));
						}
				   	}
				finally {
					if (flreq != null) flreq.close();
				}

			}	
		    
		}
		
		
	}
	catch (IOException ioe) {logger.error("Content lookup failed", ioe);}
	finally{
		contentCore.close();
		if (contentSearcher!=null) contentSearcher.decref();
	}
	

    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSource() {
        return null;
    }
}
