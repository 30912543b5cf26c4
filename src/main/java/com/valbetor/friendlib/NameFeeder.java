/*
 * Reads names one per line from the first entry of a zipped asset and returns them decoded. Each
 * stored line is Base64 text whose bytes were transformed with a salt that depends on the line
 * number and byte position, and getNextName reverses this before decoding UTF-8. The constructor
 * opens the asset, zip and reader streams that skip, getNextName and close all share; skip and
 * getNextName move the same line counter forward, so lines are decoded with their true line
 * numbers. If opening fails or the first entry is a directory, mLnr stays null and the read
 * methods return false or null. obsEncFile produces the encoded form from a plain text asset.
 */
package com.valbetor.friendlib;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NameFeeder {

	private InputStream mIs;
	private ZipInputStream mZis;
	private LineNumberReader mLnr;
	
	public NameFeeder(Context ctx, String path){
	    try {
			InputStream is = ctx.getAssets().open(path);
	        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
	        ZipEntry ze = zis.getNextEntry();
	        Log.d("@@@", "ze.getName(): " + ze.getName());
	
	        // Only the first zip entry is read; when it is a directory, mLnr is left null.
	        LineNumberReader lnr = ze.isDirectory() ? null : new LineNumberReader(new InputStreamReader(zis));
	        
	        mIs = is;
	        mZis = zis;
	        mLnr = lnr;
	        
	    } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// move forward n lines without doing anything
	public boolean skip(int n){
        // A null mLnr means the constructor failed or the entry was a directory.
        if(mLnr == null){
        	return false;
        }
		
        // non-null so that skipping zero lines succeeds
        String line = "";
        
        try {
			// read to skip lines equal to n
			for(int i = 0; i < n; ++i){
	            line = mLnr.readLine();
	            if(line == null){
	            	break;
	            }
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        
        // True only if the n-th line was read; asking to skip 3 lines when 2 remain returns false,
        // and those 2 lines are still used up.
        return (line != null);
	}
	
    // returns the next decoded name, or null at the end
    public String getNextName(){
        
    	if(mLnr == null){
    		return null;
    	}
    	
        try{
        	String nameLine = mLnr.readLine();
        	if(nameLine == null){
        		return null;
        	}
        	// After readLine this is the 1-based number of the line just read, the same number
        	// obsEncFile used to encode it, so lines skipped earlier keep the numbering right.
        	int linenum = mLnr.getLineNumber();
        	byte[] knownUnicode = Base64.decode(nameLine, Base64.DEFAULT);
        	byte[] orgUnicode = obsDec(knownUnicode, linenum);
        	// obsDec changes the Base64-decoded array in place, so no extra copy is made.
        	String ret = new String(orgUnicode, "UTF-8");
        	return ret;
        } catch(IOException exp){
        	exp.printStackTrace();
        }
        
        return null;
    }
    
    public void close(){
        try {
        	if(mLnr != null){
        		mLnr.close();
        	}
            if(mZis != null){
            	// The entry is closed before the zip stream, and the asset stream is closed last.
            	mZis.closeEntry();
            	mZis.close();
            }
            if(mIs != null){
            	mIs.close();
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static byte bitsRev(byte by){      
        // The byte is sign-extended to an int, so its 8 bits end up reversed in the top 8 bits and
        // >>> 24 brings them back down; for example 0x01 becomes 0x80.
        return (byte)(Integer.reverse(by) >>> 24);
    }

    public static void obsEncFile(Context ctx, String from, String to){
    	try{
        	InputStream is = ctx.getAssets().open(from);
        	FileWriter wrt = new FileWriter(to);
    	    LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));

        	while(true){
        		String line = lnr.readLine();
        		if(line == null){
        			break;
        		}
        		int linenum = lnr.getLineNumber();
            	// Base64.DEFAULT output ends with a newline, which separates the encoded lines in
            	// the output file.
            	String encline = Base64.encodeToString(obsEnc(line.getBytes("UTF-8"), linenum), Base64.DEFAULT);
        		Log.d("@@@", linenum + ": " + line + " -> " + encline);
        		wrt.write(encline);
        		// Decodes the line just encoded and logs the result, as a round-trip check.
        		byte[] knownUnicode = Base64.decode(encline, Base64.DEFAULT);
        		Log.d("@@@", " -> " + new String(obsDec(knownUnicode, linenum), "UTF-8"));
        	}
        	lnr.close();
        	wrt.close();
        	is.close();
        	
        }catch(IOException e){
        	e.printStackTrace();
        }
    }

    public static byte[] bitsRev(byte[] by){
    	// Reverses each byte in place and returns the same array.
    	for(int i = 0; i < by.length; ++i){
    		by[i] = bitsRev(by[i]);
    	}
    	return by;
    }

    private static byte getSalt(int linenum, int i){
    	return (byte) (((linenum + 13) % 4096) * ((i + 17) % 256) >> 0);
    }
    
    public static byte[] obsEnc(byte[] by, int linenum){
    	// Each byte is bit-reversed and then XORed with its salt, overwriting the input array.
    	for(int i = 0; i < by.length; ++i){
    		by[i] = (byte) (bitsRev(by[i]) ^ getSalt(linenum, i));
    	}
    	return by;
    }

    public static byte[] obsDec(byte[] by, int linenum){
    	// XOR with the same salt undoes the XOR, and bit reversal is its own inverse, so this
    	// exactly reverses obsEnc for the same line number.
    	for(int i = 0; i < by.length; ++i){
    		by[i] = bitsRev((byte) (by[i] ^ getSalt(linenum, i)));
    	}
    	return by;
    }
}
