/*
 * Replaces filter queries that exactly match a configured key with a configured value before the
 * query runs. init reads a tab-separated file, named by the localParams setting, into a map.
 * prepare then rewrites each fq entry found in that map and keeps the rest unchanged, in their
 * original order. process does nothing.
 */
package edu.si.ocio.edan.solr.plugins.component;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class for converting known text string into local params or use only for fq. 
 **/

public class LocalParamsConverter extends SearchComponent {

	/**
	 * Maps a key to its replacement fq. The map is empty when no file is configured or loaded, in
	 * which case prepare leaves every fq as it is.
	 */
	private HashMap<String,String> localParams;

	protected NamedList initParams;
	private static final Logger LOG = LoggerFactory.getLogger(LocalParamsConverter.class);

	public LocalParamsConverter(){
		this.localParams = new HashMap<String,String>();
	}


	@Override
	public void prepare(ResponseBuilder rb) throws IOException {

	      // A modifiable copy is used because the request's params cannot be changed in place. The
	      // copy replaces them only when at least one fq is present.
	      ModifiableSolrParams solrParams = new ModifiableSolrParams(rb.req.getParams());
	      try{
		  if (solrParams.getParams("fq")!=null){
			String[] fqs = solrParams.getParams("fq");
			List<String> newvals = new ArrayList<String>();
			for (String fq:fqs){
				if (localParams.containsKey(fq)){
			     		 newvals.add(localParams.get(fq));
				}else{
					newvals.add(fq);
				}
			}
		  	 // With fq=foo and a file line foo<TAB>bar, the request ends up with fq=bar.
		  	 solrParams.set("fq",newvals.toArray(new String[0]));
		  	 rb.req.setParams(solrParams);
		  	return;
		  }
 			
	      }
	      catch(Exception e){
		LOG.error("Exception for locaParmsConverter:" + e.toString());
	      }
      
	}

	/**
	 * Void method. Not applicable to this component.
	 */
	@Override
	public void process(ResponseBuilder rb) throws IOException {
		
	}

	@Override
	public void init(NamedList args) {
		super.init(args);
		this.initParams = args;
		String localParamsFile = (String) args.get("localParams");
		if (localParamsFile != null)   {
		    loadParams(localParamsFile);
		}else{
		    LOG.error("No local params found");
		}
	}

	private void loadParams(String localParamsFile) {
	       localParams = new HashMap<String, String>();
	        try {
		    File file = new File(localParamsFile);
		    Scanner scanner = new Scanner(file);
		    while (scanner.hasNextLine()) {
		    	// Only lines with exactly two tab-separated parts count. A line like key<TAB>
		    	// splits into one part because split drops trailing empty strings, and a repeated
		    	// key keeps its last value.
		    	String[] line = scanner.nextLine().split("\t");
		    	if (line.length==2){
		    		localParams.put(line[0],line[1]);
		    	}
		    }
		    scanner.close();
		} catch (Exception e) {
		    LOG.error("File not found:" + e.toString());
		}
	}

	@Override
	public String getDescription() {
		return "Used to configure complicated bucket filter queries";
	}

}
