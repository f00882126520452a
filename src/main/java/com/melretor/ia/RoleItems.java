package com.melretor.ia;

/**
 * Object whose properties a role changes.
 */
final class RoleItems { // Lista degli oggetti soggetti a cambiamento
  int iForm;       // Indice del form
  String PObj;     // Path 1 oggetto
  int RObj;        // Rowid 1 oggeto
  int Type;        // Gruppo,campo, table
  int Flags;
}
