/*
 * Turns a DOS-style wildcard mask into an anchored, lower-cased regular expression once, at
 * construction, and then serves as the FilenameFilter for VBFiles.Dir. accept first drops
 * directories and hidden entries unless attribute bits 16 and 2 admit them, then matches the name
 * against the pattern.
 */
package com.melretor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class WildcardFilter implements FilenameFilter
{

	private String filter;
	private String Mask;
	private int attributes = 0;

	public WildcardFilter(String Mask,int attributes)
	{
		this.Mask = Mask;
		this.attributes = attributes;
		// "*" becomes ".*" and "?" a single ".", so "*.TXT" turns into "^.*\.txt$".
		StringBuffer sMask = new StringBuffer(Mask.length());
		sMask.append('^');
		for(int i = 0; i < Mask.length(); i++)
		{
			char c = Mask.charAt(i);
			switch(c)
			{
				case '*': 
					sMask.append(".*");
					break;
				case '?': 
					sMask.append(".");
					break;

				case '.': 
				case '\\': 
				case '{': 
				case '}': 
				case '(': 
				case ')': 				
				case '[': 
				case ']': 				
				case '|':
				case '+':
				case '^':
				case '$':
					// Regex metacharacters are escaped so they match literally.
					sMask.append("\\");
					sMask.append(c);
					break;

				default: 					
					sMask.append(c);
					break;							
			}
		}
		sMask.append('$');
		filter = sMask.toString().toLowerCase();
	}

	@Override
	public boolean accept(File dir,String name)
	{
		File f = new File(dir + "/" + name);
		if((attributes & 16) == 0 && f.isDirectory()) return false;
		if((attributes & 2) == 0 && f.isHidden()) return false;

		// Names without an extension get a trailing dot when the mask
		// has one, so that a mask like "*.*" also matches them

		int MaskDotPos = Mask.lastIndexOf(".");
		if (name.indexOf(".") == -1 && MaskDotPos != -1 &&
			MaskDotPos > Mask.lastIndexOf("\\") && MaskDotPos > Mask.lastIndexOf("/"))
		{
			name += ".";
		}

		// Pattern and name are both lower-cased, so matching ignores case: "Notes.TXT" matches
		// "*.txt".
		return(Pattern.matches(filter,name.toLowerCase()));
	}
}
