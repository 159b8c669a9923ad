/*
 * Loads and saves a boolean voxel mask as text, made of a "rows cols" header and then one line per
 * voxel or rectangle. read fills a matrix indexed [column][row] and turns row numbers counted from
 * the bottom into array indices. write emits the same format with one voxel per line.
 */
package mrui.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MrsiTxtReader {
	
    public static class WrongFormatException extends Exception {
        public WrongFormatException(String message) {
            super(message);
        }
    }

    private static String nextLine(BufferedReader in) throws IOException {
        String line = null;
        while(true) {
            line = in.readLine();
            if(line == null) break;
            // Skips blank or whitespace-only lines and lines with '#' in the first column; returns
            // null at end of input.
            if(line.trim().length()==0 || line.charAt(0)=='#')
                continue;
            break;
        }
        return line;
    }
        
    public static boolean[][] read(File file) throws FileNotFoundException, IOException, WrongFormatException {
        BufferedReader buff = new BufferedReader(new FileReader(file));
        String line;
        String[] splitLine;
        int x,y;
        int nbRow = 0, nbCol = 0;
        boolean[][] mrsi1D = null;
        String[] firstLn, xRng, yRng;
        // read file
		try {
	        // read header and initialize matrix
			line = nextLine(buff);
			// The header is split on single whitespace characters, so two spaces between the
			// numbers give an empty field and a parse error.
			firstLn = line.split("\\s");
			nbRow = Integer.valueOf(firstLn[0]).intValue();
			nbCol = Integer.valueOf(firstLn[1]).intValue();
			mrsi1D = new boolean[nbCol][nbRow];
			for(int i=0; i<nbRow; i++) {
				for(int j=0; j<nbCol; j++) {
					mrsi1D[j][i] = false;
				}
			}
			System.out.println("nbRow nbCol "+nbRow+" "+nbCol);
			line = nextLine(buff);
	        while(line != null) {
				splitLine = line.split(",");
				xRng = splitLine[0].split(":");
				yRng = splitLine[1].split(":");
				// For nbRow = 10, "3:5, 2:4" sets rows 7 down to 5 and columns 1 to 3; a range
				// must give its smaller row number first, or the x loop runs zero times.
				int x1 = nbRow-Integer.valueOf(xRng[0].trim()).intValue();
		        int y1 = Integer.valueOf(yRng[0].trim()).intValue()-1;
		        int x2 = (xRng.length==1)?x1:nbRow-Integer.valueOf(xRng[1].trim()).intValue();
		        int y2 = (yRng.length==1)?y1:Integer.valueOf(yRng[1].trim()).intValue()-1;
		        for(x = x2;x<=x1;x++)
		            for(y = y1;y<=y2;y++)
		                mrsi1D[y][x] = true;
				line = nextLine(buff);
	        }
		}catch(Exception e){
			System.out.println("ERROR");
			e.printStackTrace();
	        throw new WrongFormatException("Error when reading mrsi file\n"+e.getMessage());
		}
        buff.close();
        return mrsi1D;
     }
    
    public static void write(boolean[][] matrix, File file) throws IOException {
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        // Writes read's format for matrix[column][row]: "rows cols", then one "x, y" per set
        // voxel with x counted from the bottom and y 1-based, with no ranges.
        out.println(matrix[0].length+" "+matrix.length);
        for(int x=0;x<matrix.length;x++) {
            for(int y=0;y<matrix[0].length;y++) {
                if(matrix[x][y]) {
                    out.println((matrix[0].length-y)+", "+(x+1));
                }
            }            
        }
        out.close();
    }
}
