/*
 * Runs the example's Product document and its collections against a fresh example database in each
 * test. open makes a temporary directory and has Deployed.local set up a MyWebEntryPoint there.
 * The tests read stored names back from example.db through Deployed.name, so each check sees what
 * a save actually wrote. The lock test replaces the entry point's DocHelper with an in-memory lock
 * table keyed by note ID, so that grants and refusals can be observed.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.example.MyWebEntryPoint;
import com.melretor.example.Product;
import com.melretor.example.ProductNote;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The example's Product document against a new example database: load by key, change, validate,
 * save, delete; a filtered and sorted collection; locks on its ProductNote children.
 */
class DocumentDBTest
{
  /**
   * This entry point creates the documents and is rebuilt before each test.
   */
  MyWebEntryPoint w;
  /**
   * The example database file, queried directly to check saves.
   */
  Path db;

  @BeforeEach
  void open() throws Exception
  {
    // A new directory per test keeps the saves and deletes of one test out of the next.
    Path dir = Files.createTempDirectory("doc12");
    db = dir.resolve("example.db");
    w = Deployed.local(dir);
  }

  @Test
  void loadChangeValidateSaveDelete() throws Exception
  {
    Product p = Deployed.product(w, 2);
    assertEquals("Screwdriver", p.Name().stringValue());
    p.set_Name(new IDVariant());
    // Clearing the name makes validation fail: SaveToDB returns false, the error is kept on the
    // NAME property, and the stored row keeps its old name.
    assertFalse(p.SaveToDB());
    assertEquals("E' necessario inserire un valore", p.GetPropError(Product.NAME));
    assertEquals("Screwdriver", Deployed.name(db, 2));
    p.set_Name(new IDVariant("Flat screwdriver"));
    assertTrue(p.SaveToDB());
    assertEquals("Flat screwdriver", Deployed.name(db, 2));
    // Saving a document marked as deleted removes its row, so the lookup returns null.
    p.set_Deleted(true);
    assertTrue(p.SaveToDB());
    assertEquals(null, Deployed.name(db, 2));
  }

  @Test
  void failedSaveEndsItsTransaction() throws Exception
  {
    // an update without the original key throws
    Product p = Deployed.product(w, 2);
    p.set_Name(new IDVariant("Flat screwdriver"));
    p.SetPropOrigValue(Product.ID, new IDVariant());
    assertThrows(Exception.class, () -> p.SaveToDB());
    // the next save has its own transaction and commits it
    Product q = Deployed.product(w, 3);
    q.set_Name(new IDVariant("Pipe wrench"));
    assertTrue(q.SaveToDB());
    assertEquals("Pipe wrench", Deployed.name(db, 3));
  }

  @Test
  void collectionLoadsWithFilterSortsAndSaves() throws Exception
  {
    Product q = (Product)w.CreateDocument("Product");
    // A criterion such as '>5' in a property of an empty document becomes a filter for
    // LoadCollectionBE, which here keeps two products.
    q.SetPropByIndex(Product.PRICE, new IDVariant(">5"));
    IDCollection c = new IDCollection();
    // The collection sorts on price using the negated index, and the expected order puts Hammer
    // first, then Wrench.
    c.SortBy(-Product.PRICE);
    q.LoadCollectionBE(c, true);
    assertEquals(2, c.Count());
    c.MoveFirst();
    assertEquals("Hammer", c.GetAt().GetPropByIndex(Product.NAME).stringValue());
    c.MoveNext();
    Product wrench = (Product)c.GetAt();
    assertEquals("Wrench", wrench.Name().stringValue());
    wrench.set_Name(new IDVariant("Pipe wrench"));
    // Saving the collection also saves the changed document it holds.
    assertTrue(c.SaveToDB());
    assertEquals("Pipe wrench", Deployed.name(db, 3));
  }

  @Test
  void smartLookupWithoutFixedPropertiesFindsTheProduct() throws Exception
  {
    Product q = (Product)w.CreateDocument("Product");
    q.set_Name(new IDVariant("Wrench"));
    IDCachedRowSet rs = new IDCachedRowSet();
    // GetLKE fills rs with the rows that match the document's current values; 0 is the expected
    // return, and only Wrench matches the name.
    assertEquals(0, q.GetLKE(rs, new IDVariant(), null, null));
    assertEquals(1, rs.RecordCount());
  }

  @Test
  void purgingDeletedDocumentsCountsOnlyTheVisibleOnes() throws Exception
  {
    IDCollection c = new IDCollection();
    for (int id = 1; id <= 3; id++)
      c.Add(Deployed.product(w, id));
    // With hidden documents not shown, the first product is hidden and the last one deleted.
    // PurgeDeleted then drops the deleted one, and Count counts only the visible one of the two
    // left.
    c.set_ShowHidden(false);
    c.MoveFirst();
    c.GetAt().set_Hidden(true);
    c.MoveLast();
    c.GetAt().set_Deleted(true);
    c.PurgeDeleted();
    assertEquals(1, c.Count());
  }

  /**
   * Returns the first note of a product's Notes; each call on a freshly loaded product gives a
   * separate document for the same note.
   */
  static IDDocument note(Product p)
  {
    p.Notes.MoveFirst();
    return p.Notes.GetAt();
  }

  @Test
  void lockIsGrantedByTheApplicationAndReleased() throws Exception
  {
    // the example's helper: a note of a loaded product, shown by a panel (its events on), takes
    // the lock and its change is saved
    Product p = Deployed.product(w, 1);
    // UIBound marks the notes as shown by a panel, which the comment above ties to the note taking
    // the lock when it changes.
    p.Notes.set_UIBound(true);
    note(p).SetPropByIndex(ProductNote.TEXT, new IDVariant("Forged head"));
    assertTrue(p.SaveToDB());
    assertEquals("Forged head", note(Deployed.product(w, 1)).GetPropByIndex(ProductNote.TEXT).stringValue());
    // the application's lock table: one holder per note
    Set<String> held = new HashSet<>();
    w.DocHelper = new IDDocHelper() {
      public void GetLock(IDDocument d, IDVariant UserInfo, IDVariant LockInfo, IDVariant Result)
      {
        // Set.add returns false for an ID already held, so a second document of the same note is
        // refused by setting Result to FALSE; leaving Result alone grants the lock.
        if (!held.add(d.GetPropByIndex(ProductNote.ID).stringValue()))
          Result.set(IDVariant.FALSE);
      }
      public void ReleaseLock(IDDocument d) { held.remove(d.GetPropByIndex(ProductNote.ID).stringValue()); }
    };
    // These two documents of the same note compete for one entry in held. mine gets it and other
    // is refused; after mine releases, its second release returns false and other can then lock.
    IDDocument mine = note(Deployed.product(w, 1));
    IDDocument other = note(Deployed.product(w, 1));
    assertTrue(mine.GetLock());
    assertTrue(mine.Locked());
    assertFalse(other.GetLock());
    assertFalse(other.Locked());
    assertTrue(mine.ReleaseLock());
    assertFalse(mine.ReleaseLock());
    assertTrue(other.GetLock());
  }
}
