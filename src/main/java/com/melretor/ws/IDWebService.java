/*
 * Calls operations of a remote SOAP service through Apache Axis. Each method builds its own Call
 * against Url and invokes it under NameSpace, so both fields must be set first. ID_DOExecute sends
 * an XML document, method and class names and parameters, then unpacks the returned array.
 * SendFile reads a local file and uploads it through ID_ReceiveFile, while ReceiveFile downloads
 * through ID_SendFile and writes the bytes locally.
 */
package com.melretor.ws;

import com.melretor.GUID;
import com.melretor.IDVariant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

public class IDWebService {
	public String Url="";
	public String NameSpace="";
	
	public Object ID_DOExecute(String DOXML, String MethodName, String ClassName, Object Params[], boolean RetDoc, IDVariant RetDocXML) {
		try {
			// Converts IDVariant arguments to their SOAP form in place, so the caller's array is
			// changed too.
			for(int i=0;i<Params.length;i++) {
				if(Params[i] instanceof IDVariant) {
					Params[i] = ((IDVariant)Params[i]).GetSOAPobj();
				}
			}
			
			Call call = (Call) new Call(this.Url);
	
			//options
			call.setOption("sendMultiRefs", new Boolean(false));
			call.setOption("sendXsiTypes",new Boolean(false));
	
			//parametri
			call.addParameter("DOXML",XMLType.XSD_STRING,ParameterMode.IN);
	
			call.addParameter("MethodName",XMLType.XSD_STRING, ParameterMode.IN);
	
			call.addParameter("ClassName",XMLType.XSD_STRING,ParameterMode.IN);
	
			call.addParameter("Params",new QName("http://jaxb.dev.java.net/array","anyTypeArray"),Object[].class,ParameterMode.IN);
			// Index 3 is the Params parameter added just above, and its array elements are
			// serialized as unqualified item elements.
			call.getOperation().getParameter(3).setItemQName(new QName("","item"));
	
			call.addParameter("RetDoc",XMLType.XSD_INT,ParameterMode.IN);
	
			call.setReturnType(new QName("http://jaxb.dev.java.net/array","anyTypeArray"),Object[].class);
			call.getOperation().getReturnParamDesc().setItemQName(new QName("","item"));
			// RetDoc travels as -1 for true and 0 for false; the reply array holds the return
			// value at index 0 and, when requested, the document XML at index 1.
			Object Res[] = (Object[])call.invoke(this.NameSpace, "ID_DOExecute", new Object[]{DOXML,MethodName,ClassName,Params,new Integer(RetDoc?-1:0)});
			if(RetDoc) {
				RetDocXML.set(new IDVariant((String)Res[1]));
			}
			return Res[0];
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} catch (java.lang.NoClassDefFoundError e1) {
			e1.printStackTrace(System.err);
		}
		return null;
	}
	
	/*
	 * Riceve un file byte[] e ritorna l'id assegnato al file.
	 */
	public String ID_ReceiveFile(byte FileData[], String Extension) throws Exception {
		Call  call = (Call) new Call(Url);

		//options
		call.setOption("sendMultiRefs", new Boolean(false));
		call.setOption("sendXsiTypes",new Boolean(false));

		//parametri
		call.addParameter("FileData",XMLType.XSD_BASE64,ParameterMode.IN);
		call.addParameter("Extension",XMLType.XSD_STRING,ParameterMode.IN);

		call.setReturnType(XMLType.XSD_STRING);
		Object Res = call.invoke(this.NameSpace, "ID_ReceiveFile", new Object[] {FileData,Extension});
		
		return (String)Res;
	}
	
	public IDVariant SendFile(IDVariant FileName) throws Exception {
		FileInputStream fs = new FileInputStream(FileName.stringValue());
		// The buffer is sized by available() and filled by a single read call.
		byte[] FileData = new byte[fs.available()];
		fs.read(FileData, 0, fs.available());
		fs.close();
		
		// Takes the text after the last dot as the extension, so "report.pdf" gives "pdf" and a
		// name without a dot gives an empty string.
		String Ext=FileName.stringValue().lastIndexOf(".")!=-1?FileName.stringValue().substring(FileName.stringValue().lastIndexOf(".")+1):"";
			
		String resp = ID_ReceiveFile(FileData,Ext);
		// An empty id from the service becomes an IDVariant holding null.
		return new IDVariant(resp.length()>0?resp:null);
	}
	
	public byte[] ID_SendFile(String FileName) throws Exception {
		Call  call = (Call) new Call(Url);

		//options
		call.setOption("sendMultiRefs", new Boolean(false));
		call.setOption("sendXsiTypes",new Boolean(false));

		//parametri
		call.addParameter("FileName",XMLType.XSD_STRING,ParameterMode.IN);
		call.setReturnType(XMLType.XSD_BASE64);
		
		byte Res[] = (byte[])call.invoke(this.NameSpace, "ID_SendFile", new Object[] {FileName});
		
		return (byte[])Res;
	}
	
	public IDVariant ReceiveFile(IDVariant DestFile, IDVariant SrcFile) throws Exception {
		byte FileData[] = ID_SendFile(SrcFile.stringValue());
		// An empty download returns an empty IDVariant and creates no file.
		if(FileData.length==0) {
			return new IDVariant();
		}
		
		String LocalFileName=DestFile.stringValue();
		
		// A directory destination gets a GUID file name with the source extension, so "out" and
		// "a.txt" give "out/<guid>.txt".
		if(new File(LocalFileName).isDirectory()) {
			//FileName dinamico
			String Ext=SrcFile.stringValue().lastIndexOf(".")!=-1?SrcFile.stringValue().substring(SrcFile.stringValue().lastIndexOf(".")+1):"";
			
			LocalFileName=LocalFileName+"/"+(new GUID()).toString()+"."+Ext;
		}
		
		FileOutputStream fs = new FileOutputStream(LocalFileName);
		fs.write(FileData,0,FileData.length);
		fs.close();
		
		return new IDVariant(LocalFileName);
	}	
}
