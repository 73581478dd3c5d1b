package edu.si.ocio.edan.solr.plugins.component;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;

/**
 * Starts Solr on the solr/ home with the plug-ins on the class path; -Dport sets the port.
 */
public class StartSolr {

	public static void main(String[] args) throws Exception {
		JettySolrRunner solr = new JettySolrRunner("solr", "/solr", Integer.getInteger("port", 8983));
		solr.start();
		System.out.println("http://localhost:" + solr.getLocalPort() + "/solr");
		Thread.currentThread().join();
	}
}
