/*
 * Helpers that pack a file into a single-entry zip archive next to it, unpack such an archive
 * back, and test a file extension without regard to case.
 */
package mrui.utils;

import mrui.Mrui;
import mrui.constantInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileAccess implements constantInterface {
	
	private static File compress(File in, String ext) {
		File out = null;
		String el = in.getName();
		// Only the last extension is removed, so "scan.raw" with ext ".zip" gives "scan.zip"; a
		// name with no dot, or with only a leading one, is kept whole.
		int ind = el.lastIndexOf('.');
		String elNoExt;
		if(ind>0)
			elNoExt = el.substring(0,ind);
		else
			elNoExt = in.getName();
		out = new File(in.getParent(),elNoExt+ext);
		
		Mrui.logger.info("compress " + out.getName());
		
		FileInputStream fin = null;
		FileOutputStream fout = null;
		ZipOutputStream zout = null;
		try {
			fin = new FileInputStream (in);
			fout = new FileOutputStream (out);
			zout = new ZipOutputStream(fout);
			zout.putNextEntry(new ZipEntry(el));
			byte[] buf = new byte [1024*4]; 
			int l;  
			while ((l = fin.read(buf)) != -1)  
				zout.write(buf,0,l);
			fin.close();
			fin = null;
			// Closing the zip stream also closes fout, so fout is cleared to keep finally from
			// closing it a second time.
			zout.close();
			fout = null;
		} catch (IOException ie) {
			return null;
		} finally {
			try {
				if (fin != null) fin.close();
				if (fout != null) fout.close();
			} catch (IOException ie) {
			}
		}
		// The original is deleted only after the archive is written; if delete returns false, out
		// is still returned.
		try {
			in.delete();
		} catch (Exception e) {
			out=null;
			Mrui.logger.warning(e);
		}
		return out;
	}
	private static File uncompress(File in) {
		byte[] buf;
		String nomArch;
		File DatFile;
		FileInputStream zin = null;
		FileOutputStream fout = null;
		String el = in.getName();
		// The name must contain a '.', or substring throws; "scan.zip" unpacks to "scan".
		nomArch = el.substring(0,el.lastIndexOf('.'));
		DatFile = new File(in.getParent(),nomArch);
		try {
			zin=new FileInputStream (in);
			fout=new FileOutputStream(DatFile);
			ZipInputStream zinp=new ZipInputStream(zin);
			// Only the first entry is extracted; on an I/O error the method logs it and still
			// returns the target file.
			zinp.getNextEntry();
			buf = new byte [1024*4];
			int l;
			while((l=zinp.read(buf,0,1024*4))!=-1) {
				fout.write(buf,0,l);
			}
			zinp.close();
			zin = null;
			fout.close();
			fout = null;
		} catch(IOException ie) {
			Mrui.logger.warning(ie);
		} finally {
			try {
				if (zin != null) zin.close();
				if (fout != null) fout.close();
			} catch(IOException e) {
				Mrui.logger.warning(e);
			}
		}
		return DatFile;
	}
	private boolean checkExtension(String suffix, File file) {
		String temp;
		int i = file.getName().lastIndexOf('.');
		// The dot must be neither first nor last, so ".zip" and "data." never match; suffix is
		// given without a dot and in lower case.
		if (i>0 &&  i<file.getName().length()-1) {
			temp = file.getName().substring(i+1).toLowerCase();
			if (temp.equals(suffix)) return true;
		}
		return false;
	}
}
