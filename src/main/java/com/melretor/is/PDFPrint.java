/*
 * Holds one PDF print job: the file, a message text, a page range and several flags. The
 * constructor sets both page bounds to 0, turns FitToPaper on and leaves every other flag off.
 */
package com.melretor.is;

import java.io.Serializable;

/** Holds the info on a PDF file to print.
 */

public  final class PDFPrint implements Serializable {
    public String PDFFile;
    public String MsgText;
    public int  FromPage, ToPage;
    public boolean FitToPaper;
    public boolean AutoDelete;
    public boolean PrintDlg;
    public boolean Printed;
    public boolean Rendered;

    public PDFPrint(){
        PDFFile = "";
        MsgText = "";
        FromPage = ToPage = 0;
        FitToPaper = true;
        AutoDelete = false;
        PrintDlg = false;
        Printed = false;
        Rendered = false;
    }

}
