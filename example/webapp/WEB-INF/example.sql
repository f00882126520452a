-- Schema and rows of the example application, run once when the database file is new.
CREATE TABLE PRODUCTS (
  ID INTEGER PRIMARY KEY AUTOINCREMENT,
  NAME VARCHAR(50) NOT NULL,
  PRICE NUMERIC(10,2),
  STOCK INTEGER,
  PICTURE BLOB
);
INSERT INTO PRODUCTS (NAME, PRICE, STOCK) VALUES ('Hammer', 12.5, 10);
INSERT INTO PRODUCTS (NAME, PRICE, STOCK) VALUES ('Screwdriver', 4.2, 25);
INSERT INTO PRODUCTS (NAME, PRICE, STOCK) VALUES ('Wrench', 9.9, 7);
CREATE TABLE PRODUCT_NOTES (
  ID INTEGER PRIMARY KEY AUTOINCREMENT,
  PRODUCT_ID INTEGER NOT NULL,
  TEXT VARCHAR(200) NOT NULL
);
INSERT INTO PRODUCT_NOTES (PRODUCT_ID, TEXT) VALUES (1, 'Steel head');
-- Runtime configuration (RTCEngine, SQLite): the stored design of the product panel's fields (form
-- 7D0E5A30-...-000000000001, fields ...100 to ...103), their labels in other languages (RTCU_, with the
-- base texts they translate in the _old columns) and the view RTCP_PanelFields that the engine reads.
-- Stored changes: the Name field is captioned "Product" and drawn in red (ForeColor 255).
CREATE TABLE RTC_PanelFields (
  RTC_Guid VARCHAR(36) PRIMARY KEY, RTC_Form VARCHAR(36), RTC_Parent VARCHAR(36), RTC_Sequence INTEGER,
  RTC_Name VARCHAR(100), RTC_Description VARCHAR(255) DEFAULT '', RTC_ListHeader VARCHAR(100) DEFAULT '', RTC_FormHeader VARCHAR(100) DEFAULT '',
  RTC_DataType INTEGER, RTC_Length INTEGER, RTC_Scale INTEGER DEFAULT 0, RTC_Icon VARCHAR(100) DEFAULT '',
  RTC_Pos1 INTEGER, RTC_Pos2 INTEGER DEFAULT 0, RTC_Dim1 INTEGER, RTC_Dim2 INTEGER DEFAULT 20, RTC_Dim3 INTEGER DEFAULT 0,
  RTC_HResMode1 INTEGER DEFAULT 1, RTC_VResMode1 INTEGER DEFAULT 1,
  RTC_Pos3 INTEGER DEFAULT 10, RTC_Pos4 INTEGER, RTC_Dim4 INTEGER DEFAULT 300, RTC_Dim5 INTEGER DEFAULT 20, RTC_Dim6 INTEGER DEFAULT 0,
  RTC_HResMode2 INTEGER DEFAULT 1, RTC_VResMode2 INTEGER DEFAULT 1,
  RTC_HdrHL CHAR(1) DEFAULT 'N', RTC_HdrVL CHAR(1) DEFAULT 'N', RTC_HdrHF CHAR(1) DEFAULT 'N', RTC_HdrVF CHAR(1) DEFAULT 'N',
  RTC_Visible CHAR(1) DEFAULT 'Y', RTC_Enabled CHAR(1) DEFAULT 'Y', RTC_Vertical CHAR(1) DEFAULT 'N',
  RTC_InForm CHAR(1) DEFAULT 'Y', RTC_InList CHAR(1) DEFAULT 'L', RTC_IsOptional CHAR(1) DEFAULT 'Y', RTC_NoActDis CHAR(1) DEFAULT 'N',
  RTC_IsActive CHAR(1) DEFAULT 'N', RTC_VStyle VARCHAR(36) DEFAULT '', RTC_MaxAutoShow INTEGER DEFAULT 0, RTC_MaxUpload INTEGER DEFAULT 0,
  RTC_TabOrder1 INTEGER DEFAULT -1, RTC_TabOrder2 INTEGER DEFAULT -1,
  RTC_CanSort CHAR(1) DEFAULT 'N', RTC_AutoGroup CHAR(1) DEFAULT 'N', RTC_OnEachKey CHAR(1) DEFAULT 'N', RTC_OnlyIcon CHAR(1) DEFAULT 'N',
  RTC_ShowAct CHAR(1) DEFAULT 'N', RTC_Hidden CHAR(1) DEFAULT 'N', RTC_CanHide CHAR(1) DEFAULT 'N',
  RTC_BackColor INTEGER DEFAULT -1, RTC_ForeColor INTEGER DEFAULT -1, RTC_Align INTEGER DEFAULT 1, RTC_Mask VARCHAR(50) DEFAULT '',
  RTC_FontMod VARCHAR(20) DEFAULT '', RTC_Watermark VARCHAR(100) DEFAULT '', RTC_ResImg INTEGER DEFAULT 1
);
INSERT INTO RTC_PanelFields (RTC_Guid, RTC_Form, RTC_Sequence, RTC_Name, RTC_ListHeader, RTC_FormHeader, RTC_DataType, RTC_Length, RTC_Pos1, RTC_Dim1, RTC_Pos4, RTC_Enabled)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000100', '7D0E5A30-2B4C-4E1F-8A6D-000000000001', 1, 'ID', 'ID', 'ID', 1, 9, 0, 60, 10, 'N');
INSERT INTO RTC_PanelFields (RTC_Guid, RTC_Form, RTC_Sequence, RTC_Name, RTC_ListHeader, RTC_FormHeader, RTC_DataType, RTC_Length, RTC_Pos1, RTC_Dim1, RTC_Pos4, RTC_IsOptional, RTC_ForeColor)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000101', '7D0E5A30-2B4C-4E1F-8A6D-000000000001', 2, 'Product', 'Product', 'Product', 5, 50, 60, 260, 36, 'N', 255);
INSERT INTO RTC_PanelFields (RTC_Guid, RTC_Form, RTC_Sequence, RTC_Name, RTC_ListHeader, RTC_FormHeader, RTC_DataType, RTC_Length, RTC_Scale, RTC_Pos1, RTC_Dim1, RTC_Pos4)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000102', '7D0E5A30-2B4C-4E1F-8A6D-000000000001', 3, 'Price', 'Price', 'Price', 3, 10, 2, 320, 120, 62);
INSERT INTO RTC_PanelFields (RTC_Guid, RTC_Form, RTC_Sequence, RTC_Name, RTC_ListHeader, RTC_FormHeader, RTC_DataType, RTC_Length, RTC_Pos1, RTC_Dim1, RTC_Pos4)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000103', '7D0E5A30-2B4C-4E1F-8A6D-000000000001', 4, 'Stock', 'Stock', 'Stock', 1, 9, 440, 120, 88);
CREATE TABLE RTCU_PanelFields (
  RTC_Guid VARCHAR(36), RTC_Language VARCHAR(3), RTC_Group INTEGER DEFAULT 0, RTC_User INTEGER DEFAULT 0,
  RTC_Name VARCHAR(100), RTC_Name_old VARCHAR(100), RTC_Description VARCHAR(255), RTC_Description_old VARCHAR(255),
  RTC_ListHeader VARCHAR(100), RTC_ListHeader_old VARCHAR(100), RTC_FormHeader VARCHAR(100), RTC_FormHeader_old VARCHAR(100)
);
INSERT INTO RTCU_PanelFields (RTC_Guid, RTC_Language, RTC_Name, RTC_Name_old, RTC_ListHeader, RTC_ListHeader_old, RTC_FormHeader, RTC_FormHeader_old)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000101', 'ITA', 'Prodotto', 'Product', 'Prodotto', 'Product', 'Prodotto', 'Product');
INSERT INTO RTCU_PanelFields (RTC_Guid, RTC_Language, RTC_Name, RTC_Name_old, RTC_ListHeader, RTC_ListHeader_old, RTC_FormHeader, RTC_FormHeader_old)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000102', 'ITA', 'Prezzo', 'Price', 'Prezzo', 'Price', 'Prezzo', 'Price');
INSERT INTO RTCU_PanelFields (RTC_Guid, RTC_Language, RTC_Name, RTC_Name_old, RTC_ListHeader, RTC_ListHeader_old, RTC_FormHeader, RTC_FormHeader_old)
  VALUES ('7D0E5A30-2B4C-4E1F-8A6D-000000000103', 'ITA', 'Giacenza', 'Stock', 'Giacenza', 'Stock', 'Giacenza', 'Stock');
-- The base rows have language '.', which every language also reads: a translation sorts just before
-- its base row (RTC_Sequence), so that RTCEngine.SearchObject meets it first. The columns named first
-- hide their namesakes of A.* (renamed "name:1" in the view).
CREATE VIEW RTCP_PanelFields AS
  SELECT A.RTC_Sequence * 2 + 1 AS RTC_Sequence, '.' AS RTC_Language, 0 AS RTC_Group, 0 AS RTC_User,
    A.RTC_Name AS RTC_Name, A.RTC_Description AS RTC_Description, A.RTC_ListHeader AS RTC_ListHeader, A.RTC_FormHeader AS RTC_FormHeader,
    A.* FROM RTC_PanelFields A
  UNION ALL
  SELECT A.RTC_Sequence * 2, U.RTC_Language, U.RTC_Group, U.RTC_User,
    COALESCE(U.RTC_Name, A.RTC_Name), COALESCE(U.RTC_Description, A.RTC_Description),
    COALESCE(U.RTC_ListHeader, A.RTC_ListHeader), COALESCE(U.RTC_FormHeader, A.RTC_FormHeader),
    A.* FROM RTC_PanelFields A JOIN RTCU_PanelFields U ON U.RTC_Guid = A.RTC_Guid
