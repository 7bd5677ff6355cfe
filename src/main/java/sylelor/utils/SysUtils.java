package sylelor.utils;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Class with utilities to handle data.
 * All methods are static.
 */
public class SysUtils {
	public static String TAG = "SysUtils";
	//End-Of-Line separator of the runtime system (Windows CrLf, Linux+Android LF)
	public static String CRLF = System.getProperty("line.separator");
	
	
	
	/**
	 * Rename (Move) the file to a Filename.bak, which must not exist on the destination folder.
	 * Returns true if this was a success, false otherwise.
	 * @param fn File name
	 * @return Success, yes or no
	 */
	public static boolean bakFile(String fn){
		boolean b = false;
		try{
			File file = new File(fn);	// File to rename.
			// Only the last dot of the file name counts, so "a.b.txt" is renamed to "a.b.bak", and a
			// name without one gets ".bak" added.
			File fileNew = new File(changeFileExt(fn, ".bak"));	// Old with new file extension.
			Log.d(TAG, "Rename to : " + changeFileExt(fn, ".bak"));
			b = file.renameTo(fileNew);
		} catch(Exception x) { x.printStackTrace(); }
		return b; 
	}
	
	
	
	/**
	 * Download a web page to a text file.
	 * @param strURL URL to download  
	 * @param localFilePathAndName Filename including path
	 * @return Success yes or no
	 */
	public static boolean downloadFile(String strURL, String localFilePathAndName)        {
		boolean b = false;
        URL url;
        BufferedReader in = null;
        OutputStreamWriter oSW = null;
		try {
	        url = new URL(strURL);
	        // The parent folder must exist before the FileOutputStream opens, or opening the file
	        // fails.
	        chkDir(localFilePathAndName);
	        // With no charset given, the page is decoded with the platform default charset and
	        // then written out as UTF-8.
	        in = new BufferedReader(new InputStreamReader(url.openStream()));
	        FileOutputStream fout = new FileOutputStream(localFilePathAndName);
	        oSW = new OutputStreamWriter(fout, "UTF-8");
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) {
	        	// Line endings become "\n" whatever the server sent, and a last line without a
	        	// terminator still gets one.
	        	oSW.write(inputLine + "\n");
	        }
	        oSW.close();
	        in.close();
	        b = true;
		} catch (MalformedURLException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
		finally {
			try { if (oSW != null) oSW.close(); if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
        return b;
    }
    
	
	
	/**
	 * Download a web page with URL and save it to a String variable.
	 * Authentication is not supported.
	 * @param strURL
	 * @return The String
	 */
	public static String downloadFile(String strURL){
		// The result is "" on any failure, which cannot be told apart from an empty page.
		String strRes = "";
		URL url;
		try {
		    url = new URL(strURL);
		    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    String inputLine;
		    while ((inputLine = in.readLine()) != null) {
		    	// Lines are joined with "\r\n" here, unlike the file variant above, which uses
		    	// "\n".
		    	strRes += inputLine + "\r\n";
		    }
	         
	        in.close();
		} catch(MalformedURLException x){x.printStackTrace(); Log.d(TAG, "MalformedURLException " + x.toString());}
		  catch(IOException x){x.printStackTrace(); Log.d(TAG, "IOException " + x.toString());}
		  catch(Exception x){x.printStackTrace(); Log.d(TAG, "Exception " + x.toString());}
		
		return strRes;
	}
	
	
	
	/**
	 * Download a webpage from URL and save it to target file
	 * @param downloadURL URL to download
	 * @param targetFilePathName Name of the target file with path
	 * @return Success yes or no
	 */
	public static boolean downloadFromUrl(String downloadURL, String targetFilePathName) {
		boolean b = false;
		try {
			// Create the target directory
	        File fn = new File(stripFileDir(targetFilePathName));
		    if(!fn.exists()) fn.mkdirs();    

	        long startTime = System.currentTimeMillis();
	        Log.d(TAG, "### downloadFromUrl: download begining");
	        Log.d(TAG, "download   from url:  " + downloadURL);
	        Log.d(TAG, "downloaded file name: " + targetFilePathName);

	        
	        //Download file; an empty answer is a failed download and leaves the target as it was
	        String page = SysUtils.downloadFile(downloadURL);
	        b = !page.equals("") && SysUtils.saveString(page,targetFilePathName);
	        
	        // Integer division gives whole seconds, e.g. 2500 ms logs as 2.
	        Log.d(TAG, "download finished in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
	            
		} catch (Exception e) {
			Log.d(TAG,"downloadFromUrl: Error: " + e);
		}
		return b;
	}
	
	
	
	/**
	 * Read the content from a file and place it in a String.
	 * Function uses ANSI Cp1252 character encoding.
	 * @param path Path with file name (C:/Data/...)
	 * @return The content of the file as a String
	 */
	public static String readFileANSI(String path) {
		// An unknown charset name raises UnsupportedEncodingException, an IOException that
		// readFile catches.
		return readFile(path, "Cp1252");
	}
	
	
	
	/**
	 * Read the content from a file and place it in a String.
	 * Function uses UTF-8 character encoding.
	 * @param path Path with file name (e.g. "C:/Data/TextFile.csv")
	 * @return File content
	 */
	public static String readFile(String path){
		return readFile(path, "UTF-8");
	}



	/**
	 * Read the content from a file and place it in a String.
	 * Same as readFile but chooses the encoding with boolean:
	 * ANSI Cp1252 if true, UTF-8 otherwise.
	 * @param path Path with file name (e.g. "C:/Data/TextFile.csv")
	 * @param ansi Use ANSI Cp1252 encoding
	 * @return File content
	 */
	public static String readFile(String path, boolean ansi) {
		if(ansi) return readFileANSI(path);
		else return readFile(path);
	}



	/**
	 * Read the content from a file and place it in a String.
	 * Linux (Android) LF end-of-line
	 * @param path Path with file name. e.g. "C:/Data/TextFile.csv"
	 * @param fileFormatCoding Character encoding of the file
	 * @return File content
	 */
	public static String readFile(String path, String fileFormatCoding){
		String temp = "";
		StringBuilder sb = new StringBuilder();
		// open the file for reading
		try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(path), fileFormatCoding))) {
			// read every line of the file into the line-variable, on line at the time
			while (( temp = buffreader.readLine()) != null) {
				sb.append(temp);
				// Every line gets "\n", the last one included, and CRLF input loses its CR. An
				// empty file gives "".
				sb.append("\n");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// A missing file gives "". Other read errors return the lines read so far.
			if (fileExists(path) == false) return "";
		}
		return sb.toString();
	}



	/**
	 * Check if the file or folder exists.
	 * @param fn File name. e.g. "C:/Data/TextFile.csv"
	 * @return Returns true if the file exists otherwise false.
	 */
	public static boolean fileExists(String fn) {
		// null gives false. Directories count as existing too.
		if(fn == null) return false;
		File f = new File(fn);
		return f.exists();
	}



	/**
	 * Delete a file.
	 * @param fn Filename
	 * @return yes or no
	 */
	public static boolean deleteFile(String fn) {
		boolean b = false;
		if(fn != null) {
			// false when fn is null or missing. File.delete also refuses a non-empty directory.
			if(fileExists(fn)) {
				File f = new File(fn);
				b = f.delete();
			}
		}
		return b;
		
	}



	/**
	 * Copy a file
	 * @param fileIn Source
	 * @param fileOut Target
	 */
	public static void copyFile(String fileIn, String fileOut){
		copyFile(new File(fileIn), new File(fileOut));		
	}
	/**
	 * File copying utility.
	 * @param in Source file
	 * @param out Target file
	 */
	private static void copyFile(File in, File out) {
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	 
	    try {
	        // The target is created or truncated, and its parent folder must already exist, since
	        // chkDir is not called here.
	        inChannel = new FileInputStream(in).getChannel();
	        outChannel = new FileOutputStream(out).getChannel();
	           
	        // A single transferTo call from position 0 for size bytes. Errors are only printed,
	        // and the caller gets no result.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    catch (Exception e) { e.printStackTrace(); }
	    finally {
	        try {
	            if (inChannel != null) inChannel.close();
	            if (outChannel != null) outChannel.close();
	        }
	        catch (Exception e) { e.printStackTrace(); }
	    }
	}
	
	
	
	
	/**
	 * Deletes the folder from the full file name.
	 * @param fn
	 * @return
	 */
	public static String stripFileName(String fn) {
		return getFileName(fn);
	}
	
	
	public static String getFileName(String fn) {
		String f = "";
		// A backslash takes precedence over '/'. With no separator, -1 + 1 = 0 returns the whole
		// string: "C:\\Data\\a.csv" gives "a.csv", and "a.csv" gives "a.csv".
		if(fn.contains("\\")) f = fn.substring(fn.lastIndexOf('\\') + 1);
		else f = fn.substring(fn.lastIndexOf('/') + 1);
		return f;
	}
	
	

	public static String stripFileDir(String fn) {
		return getFileDir(fn);
	}



	public static String getFileDir(String fn) {
		String f = "";
		// The result has no trailing separator: "/sdcard/x/a.csv" gives "/sdcard/x", and a name
		// without a separator gives "".
		if(fn.contains("\\")) f = fn.substring(0, fn.lastIndexOf('\\'));
		else if (fn != null) {
			if(fn.contains("/")) f = fn.substring(0, fn.lastIndexOf('/'));
		}

		return f;
	}
	
	
	
	/**
	 * Returns a file name without an extension.
	 * @param fn
	 * @return
	 */
	public static String removeFileExt(String fn) {
		String f = fn;
		if(getFileName(fn).contains(".")) {
			// Cuts at the last dot of the file name, e.g. "x.y" gives "x". A name without a dot is
			// returned unchanged, even when a folder name has one.
			f = fn.substring(0, fn.lastIndexOf('.'));
		}
		return f;
	}
	
	
	/**
	 * Returns the file extension without the dot, e.g. "bat"
	 * @param fn
	 * @return
	 */
	public static String getFileExt(String fn) {
		// "run.bat" gives "bat". With no dot, -1 + 1 = 0 returns the whole name.
		return fn.substring(fn.lastIndexOf(".") + 1, fn.length());
	}
	
	
	
	/**
	 * Replaces the file extension. 
	 * @param fn
	 * @param newExt
	 * @return
	 */
	public static String changeFileExt(String fn, String newExt) {
		// Accepts both "txt" and ".txt": changeFileExt("a.csv", "txt") gives "a.txt".
		if (!newExt.startsWith(".")) newExt = "." + newExt;
		return removeFileExt(fn) + newExt;
	}
	
	
	
	
	/**
	 * Extends the filename with a sequence number in brackets.
	 * Example: abc_1(1).txt
	 * @param fn
	 * @return New filename
	 */
	public static String createNumberedFileName(String fn) {
		String f = fn;
		int i = 0;
		String fileTitle = removeFileExt(f);
		String ext = fileTitle.equals(f) ? "" : "." + getFileExt(f);
		// An existing counter is continued: "abc(2).txt" parses 2 and strips "(2)", so the first
		// candidate is "abc(3).txt". If the brackets hold no number, the title keeps them and
		// counting starts at 1.
		if(fileTitle.endsWith(")")) {
			try {
				i = Integer.parseInt(fileTitle.substring(fileTitle.lastIndexOf("(") + 1, fileTitle.length() - 1));
				fileTitle = fileTitle.substring(0, fileTitle.lastIndexOf("("));
			} catch (Exception x) {}
		}
		boolean bNo = false;
		// Counts up until a name is found that does not exist on disk.
		do {
			i++;
			f = fileTitle + "("+i+")" + ext;
			bNo = new File(f).exists();
		} while (bNo == true);
		return f;
	}
	

	
	
	/**
	 * Create a folder (directory) for the target filename
	 * @param fn
	 * @return Exists
	 */
    public static boolean chkDir(String fn) {
		boolean b = true;
		String fnPath = stripFileDir(fn);
		// A bare file name has no folder part, so the result is true and nothing is created.
		if (fnPath == null || fnPath.trim().length() <= 0) return b;
        File dir = new File(fnPath);
        if(!dir.exists()) dir.mkdirs();
        // Reports whether the folder exists after mkdirs, so a folder that already existed also
        // gives true.
        return dir.exists();
    }
    
    
    
    
    /**
     * Write a string into a file.
     * Encoding is UTF-8
     * @param data String
     * @param fn File name
     */
    public static boolean saveString(String data, String fn) {
    	boolean bOK = false;
    	// Writing happens only when the parent folder is available. An existing file is
    	// overwritten.
    	if (chkDir(fn)){
	        try {
	        	File fNoBom = new File(fn);
	            FileOutputStream oFNoBom = new FileOutputStream(fNoBom);
	            OutputStreamWriter oSW = new OutputStreamWriter(oFNoBom);
	            // StandardCharsets is available from API 19. Below that, the first writer, using
	            // the platform default charset, stays in use.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) oSW = new OutputStreamWriter(oFNoBom, StandardCharsets.UTF_8);
	            oSW.write(data);
	            oSW.flush();
	            oSW.close();
	            bOK = true;
	        } catch (Exception e) {e.printStackTrace();}
        }
    	return bOK;
    }
    


	public static boolean readText(ArrayList<String> arrStr, String fn) {
		boolean b = false;
		try  { 
			  // FileReader decodes with the platform default charset, and readLine strips line
			  // terminators.
			  BufferedReader in = new BufferedReader(new FileReader(fn)); 
			  String linie;
			  // The list is cleared only after the file has opened, so a missing file leaves the
			  // caller's list untouched.
			  arrStr.clear();
			  // Read line per line 
			  while((linie = in.readLine()) != null) {
				  arrStr.add(linie); 
			  }
			  in.close(); 
			  b = true;
			} catch(FileNotFoundException e) { e.printStackTrace(); Log.d(TAG,"readFile: FileNotFound Exception: " + fn); 
			} catch(IOException e) { e.printStackTrace(); Log.d(TAG,"readFile: IO Exception");}
			return b;
	}



    /**
     * Append a string to the end of the file, if nothing is found, the file is created.
     * @param data
     * @param fn
     * @return
     */
    public static boolean appendString(String data, String fn) {
    	boolean bOK = false;
    	if (chkDir(fn)){
	        try {
	        	File file = new File(fn);
	        	// true opens in append mode, and the file is created if missing. Text is encoded
	        	// with the platform default charset.
	        	FileWriter writer = new FileWriter(file, true);
	        	writer.write(data);
	            writer.close();
	            bOK = true;
	        } catch (IOException e) {e.printStackTrace();}
        }
    	return bOK;
    }
    


	/**
	 * Check if the system allows the writing of a dummy file whether the directory exists and writing is allowed in the directory. 
	 * @param dir
	 * @return
	 */
	public static boolean checkWriteableDir(String dir) {
			String fn = dir;
		// Ensures exactly one '/' before the test file name.
		if(!fn.endsWith("/")) fn += "/";
		fn += "test.txt";
		// An existing test.txt in that folder is overwritten and then deleted.
		boolean bVerified = saveString("Testfile, delete this file.", fn);
		Log.d(TAG, "fn =  " + fn + "  write: " + bVerified);
		if(bVerified) deleteFile(fn);
		return bVerified;
	}
	
	
	
	public static boolean checkWriteableFile(String fn) {
		return checkWriteableDir(stripFileDir(fn));
	}
	
	
	
	
	/**
	 * Copies a String list to a String array.
	 * @param list
	 * @return
	 */
	public static String[] listToArray(List<String> list){
		// A null list throws. Null elements are copied as they are.
		String[] res = new String[list.size()];
		for(int i = 0; i < list.size(); i++){
			res[i] = list.get(i);
		}
		return res;
	}
	
	
	
	/**
	 * Return a String list from a String array.
	 * @param arr
	 * @return
	 */
	public static List<String> arrayToList(String[] arr){
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < arr.length; i++){
			list.add(arr[i]);
		}
		return list;
	}
}
