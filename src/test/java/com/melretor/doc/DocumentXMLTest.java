/*
 * Round-trips a stored Product and its Notes collection through SaveToXML and LoadFromXML, in XML
 * and in JSON. Each load goes into a fresh document from CreateDocument, and assertCopy holds the
 * checks all tests share.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.example.MyWebEntryPoint;
import com.melretor.example.Product;
import com.melretor.example.ProductNote;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A Product with its Notes collection through XML and JSON and back.
 */
class DocumentXMLTest
{
  MyWebEntryPoint w;

  @BeforeEach
  void open() throws Exception
  {
    w = Deployed.local(Files.createTempDirectory("doc12"));
  }

  /**
   * format is handed to LoadFromXML unchanged: 0 for XML, XMLDoc.FT_JSON for JSON.
   */
  void assertCopy(String text, int format)
  {
    Product q = (Product)w.CreateDocument("Product");
    assertTrue(q.LoadFromXML(text, false, format), text);
    assertEquals("Hammer", q.Name().stringValue());
    assertEquals(12.5, q.GetPropByIndex(Product.PRICE).dblValue());
    assertEquals(1, q.Notes.Count());
    q.Notes.MoveFirst();
    assertEquals("Steel head", q.Notes.GetAt().GetPropByIndex(ProductNote.TEXT).stringValue());
    // A copy read from text must count as loaded and still unmodified.
    assertTrue(q.Loaded() && !q.IsModified());
  }

  @Test
  void xmlRoundTrip() throws Exception
  {
    String xml = Deployed.product(w, 1).SaveToXML(false);
    assertTrue(xml.contains("<Product ID=\"1\" Name=\"Hammer\"") && xml.contains("<ProductNote ID=\"1\" ProductID=\"1\" Text=\"Steel head\""), xml);
    assertCopy(xml, 0);
  }

  @Test
  void jsonRoundTrip() throws Exception
  {
    String json = Deployed.product(w, 1).SaveToXML(false, "", 9999, XMLDoc.FT_JSON);
    assertTrue(json.startsWith("{\"ID\": 1, \"Name\": \"Hammer\""), json);
    assertCopy(json, XMLDoc.FT_JSON);
  }

  @Test
  void crossLanguageNullRoundTrip() throws Exception
  {
    Product p = Deployed.product(w, 1);
    // Name is set to an empty IDVariant; the last assertion expects it back with Type 0 once the
    // extra flags are given to both SaveToXML and LoadFromXML.
    p.set_Name(new IDVariant());
    String xml = p.SaveToXML(false, "", 9999, 0, true, true);
    Product q = (Product)w.CreateDocument("Product");
    assertTrue(q.LoadFromXML(xml, false, 0, true), xml);
    assertEquals(0, q.Name().Type, xml);
  }
}
