/*
 * A Logger subclass that adds itself to the global LogManager when created. Its overloads log an
 * exception's text plus its first stack frame, after an optional message. print and println write
 * to standard output, not to the log.
 */
package mrui;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class MruiLogger extends Logger {

  protected MruiLogger(String name, String resourceBundleName) {
    super(name, resourceBundleName);
    LogManager.getLogManager().addLogger(this);
  }

  public void warning(String msg, Exception ex){
    if (ex != null) warning(msg + " " + ex.toString() + "->" + ex.getStackTrace()[0]);
    else warning(msg);
  }

  public void warning(Exception ex) {
    // A null exception logs nothing here, whereas the two-argument forms still log the message.
    if (ex != null) warning(ex.toString() + "->" + ex.getStackTrace()[0]);
  }

  public void severe(String msg, Exception ex){
    if (ex != null) severe(msg + " " + ex.toString() + "->" + ex.getStackTrace()[0]);
    else severe(msg);
  }

  public void severe(Exception ex) {
    if (ex != null) severe(ex.toString() + "->" + ex.getStackTrace()[0]);
  }

  public void println(String s) {
    System.out.println(s);
  }

  public void print(String s) {
    System.out.print(s);
  }




}
