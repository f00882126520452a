/*
 * Declares what a database owner object must offer: default connection settings, database type, a
 * schema-adjusted flag, last-error details, transaction control, opening and closing the
 * connection, and adjusting the schema from lists of tables, views and indexes.
 */
package com.melretor;

import java.sql.SQLException;
import java.util.LinkedList;

public interface IDBObject
{

    String DefaultUserId();

    String DefaultPassword();

    String DefaultConnStr();

    int DBaseType();

    byte SchemaAlreadyAdjusted();

    void ClearErrors();

    int ErrorNumber();

    String ErrorMessage();

    String OffendingCommand();

    void BeginTrans() throws SQLException;

    void CommitTrans() throws SQLException;

    void RollbackTrans() throws SQLException;

    void set_DefaultUserId(String p);

    void set_DefaultPassword(String p);

    void set_DefaultConnStr(String p);

    void set_DBaseType(int p);

    void set_SchemaAlreadyAdjusted(byte p);

    void set_OffendingCommand(String p);

    void set_ErrorMessage(String p);

    void set_ErrorNumber(int p);

    IDConnection DBO();

    IDConnection GetDB();

    Object GetMainFrm();

    void DBAdjustSchema(boolean useCompleteSQLDeclaration);

    /**
     * Declares SQLException, so callers must handle database failures that occur while objects are
     * adjusted.
     */
    void AdjustObjects(LinkedList Tables, LinkedList Views, LinkedList Indexes) throws SQLException;

    int OpenConnection(String p1, String p2, String p3);

    void CloseConnection(boolean DoCheckPoint);

    int SetError(String p1, Exception E);

}
