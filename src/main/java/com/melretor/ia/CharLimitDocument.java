/*
 * Used as a text component's document, it cuts each insertion down to the room left under limit
 * and beeps when it does; limit 0 turns the check off.
 */
package com.melretor.ia;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// Document that limits the number of characters to a limit
class CharLimitDocument extends PlainDocument
	{
	int limit=0;

	public void insertString(int offs,String text,AttributeSet attr)
		 throws BadLocationException 
		{
		// md is the room left; with limit 10, length 8 and "abcd" inserted, only "ab" is kept.
		int md=limit-getLength();
			if((text.length()>md) && limit!=0)
			{
			super.insertString(offs,text.substring(0,md),attr);
			Toolkit.getDefaultToolkit().beep();
			}
		else
			super.insertString(offs,text,attr);
		}
	}
