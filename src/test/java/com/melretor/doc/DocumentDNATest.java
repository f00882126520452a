/*
 * Checks that a document's DNA, the class name in quotes followed by its key, rebuilds the loaded
 * document through GetFromDNA. It also checks that a DNA naming an unknown class gives null and
 * leaves the error text on the entry point.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melretor.IDVariant;
import com.melretor.is.WebEntryPoint;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * GetDNA and GetFromDNA on the example's Product, deployed under WEB-INF/classes.
 */
class DocumentDNATest
{
  @Test
  void dnaRebuildsTheDocument() throws Exception
  {
    WebEntryPoint w = Deployed.app(Files.createTempDirectory("dna"));
    IDDocument p = w.CreateDocument("Product");
    // Property index 1 holds the key, the only value besides the class name that the DNA below
    // carries.
    p.SetPropByIndex(1, new IDVariant(1));
    IDVariant dna = p.GetDNA();
    assertEquals("\"Product\",1", dna.stringValue());
    IDDocument q = IDDocument.GetFromDNA(dna, false, 1, w, w.IMDB);
    assertEquals("Hammer", q.GetPropByIndex(2).stringValue());
    assertEquals(1, q.GetCollByIndex(1).Count());
    assertNull(IDDocument.GetFromDNA(new IDVariant("Invoice,1"), false, 1, w, w.IMDB));
    assertEquals("Can't find class Invoice", w.ErrObj.ErrorDescription);
  }
}
