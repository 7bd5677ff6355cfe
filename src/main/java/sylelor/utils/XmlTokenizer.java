/*
 * Splits an XML string on each opening tag of one element name and hands out, as tokens, the text
 * between each such tag and its closing tag, either in order through nextToken and hasMoreTokens
 * or by index through getToken. Static helpers read the first named element's content as text, int
 * or double, cut out an element or comments, and read a comment or CDATA body, all by string
 * search rather than parsing.
 */
package sylelor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlTokenizer {

	/**
	 * Stays 0 unless the constructor finds text before the first tag; then 1, so index-based
	 * access skips that piece.
	 */
	public int firstRec;
	public String token = null;
	public String[] mArray;
	protected String mItem = " ";
	protected String mDelimiter = " "; 
	protected String mTerminator = " ";
	public int mPointer = -1;
	
	public XmlTokenizer(String xml, String item) {
		xmlTokenizer(xml, item, false);
	}

	public XmlTokenizer(String xml, String item, boolean noCompleteTag) {
		xmlTokenizer(xml, item, noCompleteTag);
	}
	
	protected void xmlTokenizer(String xml, String item, boolean noCompleteTag) {
		mItem = item;
		if (noCompleteTag)
		  mDelimiter = "<" + item + "(?=[\\s>])";	// not an element whose name only begins with item
		else	
		  mDelimiter = "<" + item + ">";
		mTerminator = "</" + item + ">";
		// String.split drops trailing empty pieces, so the array length counts only tags followed
		// by some text.
		mArray = xml.split(mDelimiter);
		mPointer = -1;
		
		// Text before the first tag becomes piece 0. Setting mPointer to 0 makes nextToken start
		// at piece 1, and firstRec makes getToken and countTokens skip it.
		if ((countTokens() > 1) && !mArray[0].contains(mTerminator)) {
			mPointer = 0;
			firstRec = 1;
		}
	}
	
	public String nextToken() {
	  mPointer += 1;
	  if (mPointer < mArray.length)
		  token = stripTerminator(mArray[mPointer]);
	  else
		  token = "";
	  return token;
	}
	
	public String stripTerminator(String s) {
		int tp = s.indexOf(mTerminator);
		// A piece that starts with the closing tag (an empty element) yields "" just like a piece
		// with no closing tag.
		if (tp > 0) {
			return s.substring(0, tp);
		}
		else {
		  return "";
		}
	}
	
	public int countTokens() {
		return mArray.length - firstRec;
	}
	
	/**
	 * pos is zero-based over the element pieces only, since firstRec offsets past any leading
	 * text.
	 */
	public String getToken(int pos) {
		if ((pos + firstRec) >= 0 && (pos + firstRec) < mArray.length)
		  return stripTerminator(mArray[pos + firstRec]);
		else
		  return "";
	}
	
	public boolean hasMoreTokens() {
		return (mPointer < mArray.length - 1);
	}
	
	public static String getItem(String item, String data)
	{
		String res = "";
	    // Any self-closing form of item anywhere in data makes the result "".
	    if ((data != null) && !data.contains("<" + item + "/>") && data.contains("<" + item))
	    {
	      try {
	    	// the element itself, not one whose name only begins with item
	    	Matcher m = Pattern.compile("<" + Pattern.quote(item) + "[\\s>]").matcher(data);
  	    	if (!m.find()) return res;
  	    	int start = m.start();
	    	// For item "id" and data "<id>42</id>", the match is at 0, start becomes 3 and end 6,
	    	// so the substring from 4 to 6 gives "42".
	    	start = data.indexOf(">", start);
	    	int end = data.indexOf("</" + item + ">", start);
	    	if (end > start+1)
	    	  res = data.substring(start+1,end);
	      } catch (Exception e) {
	      }
	    }
	    return res;
	}
	
	public static int getItemInt(String item, String data) {
		// Returns 0 when the element is absent, empty or not a number.
		try {
		  return Integer.parseInt(getItem(item, data));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static double getItemDouble(String item, String data) {
		try {
		  return Double.parseDouble(getItem(item, data));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0;
	}
	
	/**
	 * Drops size characters from startPos, e.g. ("abcdef", 2, 3) gives "abf".
	 */
	public static String stringRemove(String s, int startPos, int size) {
	  if (startPos == 0) 
	    return s.substring(startPos+size);
	  else
	    return s.substring(0, startPos) + s.substring(startPos+size);
	}
	
	public static String getXML(String item, String xml) {
		return getXML(item, xml, false);
	}
	
	public static String getXML(String item, String xml, boolean preTrim) {
		int start;
		if (preTrim) {
		  xml = stringRemove(xml, 1, xml.indexOf("<" + item));	
		  start = xml.indexOf(">") + 1;
		}
		else
   		  start = xml.indexOf("<" + item + ">") < 0 ? -1 : xml.indexOf("<" + item + ">") + item.length() + 2;

		int end = xml.indexOf("</" + item + ">");
		if ((start > 0) && (end > 0))
		  return xml.substring(start, end);
		else
		  return "";
	}
	
	public static String removeXML(String item, String xml) {
		int start;
   		start = xml.indexOf("<" + item + ">");
		int end = xml.indexOf("</" + item + ">", start);
		if ((start >= 0) && (end > 0))
		  return stringRemove(xml, start, end-start + item.length() + 3);
		else
		  return xml;
	}
	
	public static String removeComments(String xml) {
	  while (xml.contains("<!--")) {
		int start = xml.indexOf("<!--");
		int end = xml.indexOf("-->", start);
		// An opening marker with no closing marker ends the loop, since otherwise the contains
		// check would stay true forever.
		if ((start >= 0) && (end > 0))
		  xml = stringRemove(xml, start, end + 3 - start);
		else
		  break;
	  }
	  return xml;
	}

	public static String createXmlComment(String xml) {
		return "<!-- " + xml + " -->";
	}
	
	public static String getXmlComment(String xml) {
		String comment = "";
		if (xml.contains("<!--")) {
  		  int start = xml.indexOf("<!--");
  		  int end = xml.indexOf("-->");
  		  if (end < 0) end = xml.length() - 1;
  		  comment = xml.substring(start + 4, end).trim();
		}
		return comment;
	}
	
	public static String getCdata(String xml) {
		// Input without a CDATA section comes back unchanged; otherwise the first section's body
		// is returned trimmed.
		String cdata = xml;
		if (xml.contains("<![CDATA[")) {
	  	  int start = xml.indexOf("<![CDATA[");
  		  int end = xml.indexOf("]]>");
  		  if (end < 0) end = xml.length() - 1;
  		  cdata = xml.substring(start + "<![CDATA[".length(), end).trim();
		}
		return cdata;
	}
}
