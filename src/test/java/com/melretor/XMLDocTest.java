/*
 * Checks XMLDoc against real files in a JUnit temporary directory. XML is loaded, queried with
 * XPath through XMLNode, changed, saved and loaded again, and JSON goes through the same DOM using
 * FT_JSON. The other tests check that LoadFromString returns false for input with a document type
 * declaration, and that a document holding an accented letter validates against a schema file
 * without throwing.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XMLDoc loads, queries with XPath and saves XML and JSON. */
class XMLDocTest {

	@Test
	void xmlAndJson(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("shop.xml");
		Files.write(in, "<shop><item id=\"1\"><name>Apple</name></item><item id=\"2\"><name>Pear</name></item></shop>".getBytes(StandardCharsets.UTF_8));
		XMLDoc doc = new XMLDoc();
		doc.Load(in.toString());
		XMLNode root = doc.GetRootNode();
		assertEquals("shop", root.Name());
		// Absolute paths work from the root node, and SelectSingleNode returns null when nothing
		// matches.
		assertEquals(2, root.SelectNodes("/shop/item").Count());
		XMLNode pear = root.SelectSingleNode("//item[@id='2']/name");
		assertEquals("Pear", pear.Value());
		assertNull(root.SelectSingleNode("//item[@id='3']"));

		pear.set_Value("Plum");
		root.SelectSingleNode("//item[@id='1']").SetAttribute("qty", "3");
		Path out = dir.resolve("out.xml");
		doc.Save(out.toString());
		XMLDoc back = new XMLDoc();
		back.Load(out.toString());
		// XPath positions are 1-based, so item[2] is the second item, the one whose name was
		// changed to Plum.
		assertEquals("Plum", back.GetRootNode().SelectSingleNode("/shop/item[2]/name").Value());
		assertEquals("3", back.GetRootNode().SelectSingleNode("/shop/item[1]").GetAttribute("qty"));

		// JSON: loaded into the DOM, queried, saved and loaded again
		XMLDoc json = new XMLDoc();
		assertTrue(json.LoadFromString("{\"shop\":{\"name\":\"Fruit\",\"items\":[{\"id\":1,\"n\":\"Apple\"},{\"id\":2,\"n\":\"Pear\"}]}}"));
		XMLNode shop = json.GetRootNode();
		assertEquals("shop", shop.Name());
		// In the JSON load each element of the items array becomes its own 'items' child, and its
		// scalar fields become attributes, read with @id and GetAttribute.
		assertEquals(2, shop.SelectNodes("items").Count());
		assertEquals("Pear", shop.SelectSingleNode("items[@id='2']").GetAttribute("n"));
		Path jf = dir.resolve("shop.json");
		json.Save(jf.toString(), XMLDoc.FT_JSON);
		String text = new String(Files.readAllBytes(jf), StandardCharsets.UTF_8);
		assertTrue(text.contains("\"name\": \"Fruit\""), text);
		XMLDoc again = new XMLDoc();
		again.Load(jf.toString(), XMLDoc.FT_JSON);
		assertEquals("Apple", again.GetRootNode().SelectSingleNode("items[1]").GetAttribute("n"));
		// Saving both documents as JSON gives equal text, so loading and saving agree.
		assertEquals(json.SaveToString(XMLDoc.FT_JSON), again.SaveToString(XMLDoc.FT_JSON));
	}

	// a document type declaration is refused by default, so no entity of it is read
	@Test
	void refusesDocumentTypeDeclaration() {
		XMLDoc doc = new XMLDoc();
		assertFalse(doc.LoadFromString("<!DOCTYPE note [<!ENTITY who \"Ann\">]><note>&who;</note>"));
	}

	@Test
	void validatesDocumentWithAccentedLetter(@TempDir Path dir) throws Exception {
		Path xsd = dir.resolve("note.xsd");
		Files.writeString(xsd, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\" type=\"xs:string\"/></xs:schema>");
		XMLDoc doc = new XMLDoc();
		// The document holds a non-ASCII letter, which must load and then pass schema validation.
		assertTrue(doc.LoadFromString("<note>caff\u00e8</note>"));
		assertDoesNotThrow(() -> doc.Validate(xsd.toString()));
	}
}
