package evdator.io;

import java.io.File;

/**
 * Functions for filenames/dirs/convinience
 * 
 *
 */
public class FileUtil {
  public static enum Types {
    CONTAM_PRJ (".prj"),
    INPUT (".txt"),
    VIEWS ("_views.json"),
    GEOM (".geom"),
    LIB (".vlib"), //library file
    IFC (".ifc");
    
    public final String tail;
    Types(String tail) {
      this.tail = tail;}
  }
  
  /**
   * Appends tail to root filename & returns
   * 
   * @param dir
   * @param rootFn
   * @param ftype
   * @return file in dir named rootFn followed by the type's tail
   */
  public static File getFn(File dir, String rootFn, Types ftype) {
      return new File(dir, rootFn + ftype.tail);}
}
