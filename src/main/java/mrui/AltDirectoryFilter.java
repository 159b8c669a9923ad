/*
 * Accepts a File only when it is a directory, so listings filtered through it skip ordinary files.
 */
package mrui;

import java.io.File;
import java.io.FileFilter;

/**
 * A FileFilter to detect directories
 */
class AltDirectoryFilter implements FileFilter
{
   final Mrui mrui;
   AltDirectoryFilter(Mrui mrui)
   {
      this.mrui=mrui;
   }
   public boolean accept(File f)
   {
      if (f.isDirectory()) return true;
      return false;
   }
}
