/*
 * Routes status-bar indicator reads and writes by index to AIndicator objects, with each per-index
 * accessor passing LastActiveForm as the form whose values apply. Slot 0 is never used: the array
 * is sized MAX_INDICATORS+1 and every loop starts at 1. PanelIndicatorChanged drives both the
 * panel and system indicators from a panel's state.
 */
package com.melretor.ia;

import javax.swing.JPanel;

public class IndHandler
{
	public AIndicator[] Indicators=new AIndicator[0];
	int LastActiveForm=0;
	public int SystemIndicator=-1;
	public int PanelIndicator=-1;
	public WebEntryPoint MainFrm;
	public IndHandler(WebEntryPoint p)
	{
		MainFrm=p;
		if(Glb.MAX_INDICATORS>0) Indicators=new AIndicator[Glb.MAX_INDICATORS+1];
	}
	
	public void set_Enabled(int idx,boolean bEnabled)
	{
		 Indicators[idx].set_bEnabled(LastActiveForm,bEnabled);
	}
	
	public void set_Text(int idx,String bText)
	{
		 Indicators[idx].set_bText(LastActiveForm,bText);
	}
	
	public void set_Visible(int idx,boolean bVisible)
	{
		 Indicators[idx].set_bVisible(LastActiveForm,bVisible);
	}
	
	public void set_Image(int idx,String bImage)
	{
		 Indicators[idx].set_bImage(LastActiveForm,bImage);
	}
	
	public void Refresh(int idx)
	{
     	Indicators[idx].UpdateSB(LastActiveForm,MainFrm);
		Indicators[idx].Refresh();
	}
	
	public boolean Enabled(int idx)
	{
		return Indicators[idx].bEnabled(LastActiveForm);
	}
	
	public String Text(int idx)
	{
		return Indicators[idx].bText(LastActiveForm);
	}
	
	public boolean Visible(int idx)
	{
		return Indicators[idx].bVisible(LastActiveForm);
	}
	
	public String Image(int idx)
	{
		return Indicators[idx].bImage(LastActiveForm);
	}
	
  public boolean IsStatusBarPresent()
	{
		// Zero length means MAX_INDICATORS was not positive, so no indicator array was allocated.
		return (Indicators.length>0);
	}

	public void SetSysMsg(String Msg,String ImgIdx)
	{
		// A SystemIndicator of 0 or the default -1 turns system messages off.
		if(SystemIndicator>0)
		{
			set_Text(SystemIndicator,Msg);
			set_Image(SystemIndicator,ImgIdx);
		}
	}
	
  public void RealizeSB(JPanel parent,WebEntryPoint w)
	{
		for(int i=1;i<Indicators.length;i++)
		{
			Indicators[i].RealizeSB(parent,w);
		}
	}
	
  public void UpdateSB(int FormIndex,WebEntryPoint w)
	{
		for(int i=1;i<Indicators.length;i++)
		{
			Indicators[i].UpdateSB(FormIndex,w);
		}
	}
	
	public void PanelIndicatorChanged(IDPanel SrcObj,String Text)
	{
		if(PanelIndicator>-1)
		{
			set_Text(PanelIndicator,Text+" ");
			set_Visible(PanelIndicator,true);
			if(Text.length()==0)
			{
				set_Image(PanelIndicator,"");
			}
			else
			{
				String i="";
				// Status 1, 2 or 3 picks an icon; any other status leaves the image empty.
				switch(SrcObj.Status())
				{
				case 1:i="pqbe.gif";break;
				case 2:i="pdata.gif";break;
				case 3:i="pupd.gif";break;
				}
				set_Image(PanelIndicator,i);
			}
			// A negative ActiveField means no active field; otherwise its error text, if any,
			// becomes the system message with the pupd.gif icon, else its tooltip does with no
			// icon.
			if(SrcObj.ActiveField()>=0)
			{
				String err=SrcObj.GetFieldErrorText(SrcObj.ActiveField());
				if(err==null)
				{
					SetSysMsg(SrcObj.ToolTip(2,SrcObj.ActiveField())+" ","");
				}
				else
				{
					SetSysMsg(err+" ","pupd.gif");
				}
			}
		}
	}
	
	public String GetIndicatorCode(Object o)
	{
		for(int i=1;i<Indicators.length;i++)
		{
			// Matches by reference identity against each indicator's label and returns null when
			// none matches.
			if(Indicators[i].label==o) return Indicators[i].Code;
		}
		return null;
	}
}
