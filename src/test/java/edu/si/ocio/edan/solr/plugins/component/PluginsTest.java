/*
 * Builds an embedded Solr from a copy of the solr/ home and indexes a small set of object, content
 * and list documents once for the whole class. Each test then sends query parameters (content,
 * linkedContent, a mapped fq, listUrl) that exercise the configured plug-ins, and checks the
 * fields and ordering that come back. The server is a static shared by every test: start opens and
 * fills it, and stop closes it. Tests only read the index after its single commit, so their order
 * doesn't matter.
 */
package edu.si.ocio.edan.solr.plugins.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each plug-in in a Solr on a copy of the shipped solr/ home.
 */
public class PluginsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static EmbeddedSolrServer solr;

	@BeforeClass
	public static void start() throws Exception {
		Path from = Paths.get("solr"), home = tmp.getRoot().toPath().resolve("solr");
		// Files.walk lists a directory before its contents, so each directory is copied (created
		// empty) before files go into it. The first entry is solr itself: it relativizes to an
		// empty path, so the home directory is created first.
		try (Stream<Path> files = Files.walk(from)) {
			// Leaving out search/data makes the core start with an empty index. Path.startsWith
			// compares whole name elements. The list is collected before any copying begins.
			for (Path f : files.filter(f -> !f.startsWith(from.resolve("search/data"))).collect(Collectors.toList())) {
				Files.copy(f, home.resolve(from.relativize(f).toString()));
			}
		}
		solr = new EmbeddedSolrServer(home, "search");
		// Each nmah item value drives a different lookup case: a plain URL, no match, an
		// unparsable value, an id query, an id pattern and a prefixed URL.
		add("id", "nmah-1", "url", "nmah_1", "item", "c1");
		add("id", "nmah-2", "url", "nmah_2", "item", "nomatch");
		add("id", "nmah-3", "url", "nmah_3", "item", "bad(");
		add("id", "nmah-4", "url", "nmah_4", "item", "id:cnt-2");
		add("id", "nmah-5", "url", "nmah_5", "item", "cnt4-0000000000001-0000000000002-3");
		add("id", "nmah-6", "url", "nmah_6", "item", "edanmdm:c6");
		add("id", "cnt-1", "url", "c1", "type", "page", "content", "{\"title\":\"Hat\"}", "r.nmah", "nmah-1");
		add("id", "cnt-2", "url", "c2", "type", "note", "content", "not json", "r.nmah", "nmah-1");
		add("id", "cnt-3", "url", "c3", "type", "note", "content", "{\"text\":\"Worn\"}", "r.nmah", "nmah-1");
		add("id", "cnt4-0000000000001-0000000000002-3", "url", "c4", "type", "page", "content", "{}");
		add("id", "cnt-6", "url", "edanmdm:c6", "type", "page", "content", "{}");
		add("id", "list-1", "url", "list_1", "content", "{\"items\":[\"nmah_2\",\"nmah_1\"]}");
		add("id", "list-2", "url", "list_2", "content", "{\"items\":[\"nmah_1\",\"nmah_2\"]}");
		// This one commit makes all the documents visible to every test.
		solr.commit();
	}

	@AfterClass
	public static void stop() throws Exception {
		solr.close();
	}

	private static void add(String... fields) throws Exception {
		SolrInputDocument doc = new SolrInputDocument();
		// Fields come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) doc.addField(fields[i], fields[i + 1]);
		solr.add(doc);
	}

	private static SolrDocumentList select(String... params) throws Exception {
		ModifiableSolrParams p = new ModifiableSolrParams();
		// add appends values, so a repeated name such as fq becomes multi-valued.
		for (int i = 0; i < params.length; i += 2) p.add(params[i], params[i + 1]);
		return solr.query(p).getResults();
	}

	private static List<Object> values(SolrDocumentList docs, String field) {
		List<Object> values = new ArrayList<Object>();
		// A missing field adds null, which keeps the list aligned with docs.
		for (SolrDocument doc : docs) values.add(doc.getFieldValue(field));
		return values;
	}

	@Test
	public void contentIsLookedUpByUrlIdPatternOrIdQuery() throws Exception {
		// Sorting by id puts nmah-1 to nmah-6 at indexes 0 to 5, one per item case.
		SolrDocumentList docs = select("q", "id:nmah-*", "sort", "id asc", "content", "true");
		assertEquals("{\"title\":\"Hat\"}", docs.get(0).get("content"));
		assertEquals("page", docs.get(0).get("contentType"));
		assertEquals("cnt-1", docs.get(0).get("contentId"));
		assertEquals("c1", docs.get(0).get("contentUrl"));
		assertNull(docs.get(1).get("content"));
		assertEquals("{}", docs.get(2).get("content"));
		assertEquals("cnt-2", docs.get(3).get("contentId"));
		assertEquals("c4", docs.get(4).get("contentUrl"));
		assertEquals("cnt-6", docs.get(5).get("contentId"));
	}

	@Test
	public void linkedContentListsJsonDocumentsOfTheGivenType() throws Exception {
		// nmah-2 has no documents pointing to it through r.nmah, so it expects an empty array.
		// cnt-2, whose content is not JSON, is absent from nmah-1's list.
		SolrDocumentList docs = select("q", "id:(nmah-1 nmah-2)", "sort", "id asc", "linkedContent", "true");
		assertEquals("[{\"id\":\"cnt-1\",\"type\":\"page\",\"content\":{\"title\":\"Hat\"}},"
				+ "{\"id\":\"cnt-3\",\"type\":\"note\",\"content\":{\"text\":\"Worn\"}}]", docs.get(0).get("linkedContent"));
		assertEquals("[]", docs.get(1).get("linkedContent"));
		docs = select("q", "id:nmah-1", "linkedContent", "true", "linkedContentType", "note");
		assertEquals("[{\"id\":\"cnt-3\",\"type\":\"note\",\"content\":{\"text\":\"Worn\"}}]", docs.get(0).get("linkedContent"));
	}

	@Test
	public void mappedFqIsReplacedAndOthersPass() throws Exception {
		assertEquals(Arrays.asList("cnt-3"), values(select("q", "*:*", "fq", "notes", "fq", "url:c3"), "id"));
	}

	@Test
	public void listSortsByPositionInTheListAndNeedsListUrl() throws Exception {
		// list_1 holds nmah_2 and then nmah_1, giving that order. nmah-3 is not in the list and
		// sorts last.
		SolrDocumentList docs = select("q", "id:(nmah-1 nmah-2 nmah-3)", "sort", "list(url) asc", "listUrl", "list_1");
		assertEquals(Arrays.asList("nmah-2", "nmah-1", "nmah-3"), values(docs, "id"));
		assertThrows(Exception.class, () -> select("q", "*:*", "sort", "list(url) asc"));
	}

	@Test
	public void cachedListFilterIsNotReusedForAnotherList() throws Exception {
		// The range l=0 u=0 keeps position 0, the first item: nmah_2 in list_1 but nmah_1 in
		// list_2. The identical fq string therefore must not return a cached result for the other
		// list.
		String fq = "{!frange l=0 u=0}list(url)";
		assertEquals(Arrays.asList("nmah-2"), values(select("q", "*:*", "fq", fq, "listUrl", "list_1"), "id"));
		assertEquals(Arrays.asList("nmah-1"), values(select("q", "*:*", "fq", fq, "listUrl", "list_2"), "id"));
	}
}
