/*
 * Pairs a name with either a variant value or a cached row set, depending on which constructor is
 * used, plus an optional context string.
 */
package com.melretor;

import java.io.Serializable;

final class FMParam implements Serializable
{
    String Nome;
    IDVariant Valore;
    String Contesto;
    IDCachedRowSet RS;
    boolean wasRS;

    public FMParam(String newNome, IDVariant newValore)
    {
        Nome = newNome;
        Valore = newValore;
    }
    public FMParam(String newNome, IDCachedRowSet newValore)
    {
        Nome = newNome;
        RS = newValore;
    }
    public String getNome() {
        return Nome;
    }
    /**
     * Returns only the variant, so it is null for a parameter built from a row set.
     */
    public Object getValore() {
        return Valore;
    }
    public String getContesto() {
        return Contesto;
    }
    public void setNome(String newNome) {
        Nome = newNome;
    }
    public void setValore(IDVariant newValore) {
        Valore = newValore;
    }
    public void setContesto(String newContesto) {
        Contesto = newContesto;
    }
}
