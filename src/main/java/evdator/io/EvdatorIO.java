package evdator.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;

public class EvdatorIO {
  public static final int FS_OPTIONS = 3;
  
  public static final int TECI_VERSION = 19;

  public static enum Version {
    VER_PRE_ALPHA_00 (0),
    VER_ALPHA (1),
    VER_0200 (200),
    VER_0201 (201),
    VER_0202 (202),
    VER_204 (204),
    VER_205 (205),
    VER_206 (206),
    VER_207 (207),
    VER_208 (208),
    VER_209 (209),
    VER_210 (210),
    VER_211 (211),
    VER_212 (212),
    VER_213 (213),
    VER_214 (214),
    VER_215 (215),
    VER_216 (216),
    VER_217 (217),
    VER_218 (218),
    VER_219 (219),
    VER_220 (220),
    VER_221 (221),
    VER_222 (222),
    VER_223 (223),
    VER_224 (224),
    VER_225 (225),
    VER_226 (226);
    
    public final int num;
    private Version(int n) {
      assert 0 <= n;
      num = n;}
    
    public static Version curr() {
      return values()[values().length-1];}
    
    /**
     * Tests if this version is prior to an argument version 
     * 
     * @param ver
     * @return true if this version is prior to ver, false otherwise
     */
    public boolean isPrior(Version ver) {
      return num < ver.num;}
    
    /**
     * Tests if this version is prior to an argument version 
     * number 
     * 
     * @param ver
     * @return true if this version is prior to ver, false otherwise
     */
    public boolean isPrior(int ver) {
      return num < ver;}
    
    /**
     * Tests if this version is the argument version 
     * 
     * @param ver
     * @return true if this version is the same as ver, false otherwise
     */
    public boolean isVersion(Version ver) {
      return num == ver.num;}
    
    /**
     * Tests if this version is the argument version number 
     * 
     * @param ver
     * @return true if this version is the same as ver, false otherwise
     */
    public boolean isVersion(int ver) {
      return num == ver;}
    
    /**
     * Tests if this version is after argument version 
     * 
     * @param ver
     * @return true if this version is later than ver, false otherwise
     */
    public boolean isLater(Version ver) {
      return num > ver.num;}
    
    /**
     * Tests if this version is after argument version 
     * 
     * @param ver
     * @return true if this version is later than ver, false otherwise
     */
    public boolean isLater(int ver) {
      return num > ver;}
    
    /**
     * Tests if this version is *crossed* by two version numbers, and is a useful convenience for
     * the typical case where you want to do an update at a certain version exactly
     * 
     * @param newVersion
     * @param prevVersion
     * @return True if this version number is crossed
     */
    public boolean testCrossed(int newVersion, int prevVersion) {
      return (newVersion == num) && (prevVersion < num);}
    
    public static Version getVersion(int num) {
      for (Version ver : Version.values()) {
        if (ver.num == num) {
          return ver;}}
      return null;}
  }

  public static void writeModel(String filename, EvdatorData md) throws IOException {
    try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))) {
      oos.writeModel(md);}}
  
  public static class OpenResult {
    public final EvdatorData data;
    public final WarningReport<? extends IWarning> warnings;
    public OpenResult(EvdatorData data, WarningReport<? extends IWarning> warnings) {
      this.data = data;
      this.warnings = warnings;}}
  
  public static class BadVersionException extends Exception {
    private static final long serialVersionUID = 1L;
    public final boolean tooNew;
    public BadVersionException(String msg, boolean tooNew) {
      super(msg);
      this.tooNew = tooNew;}}
  
  public OpenResult openModel(
      Component parent, 
      String filename, 
      BiConsumer<TaskProgress, guiProgressMonitor.PMRunnable> execSkippableTask, 
      EvdatorOIS.DecisionMaker decisions, 
      Collection<IInputStreamFeatureHandler> featureUpdaters) 
      throws IOException, CancelledException, BadVersionException {
    EvdatorOIS ois = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(filename);
      BufferedInputStream bis = new BufferedInputStream(fis);        
      ois = new EvdatorOIS(bis, false, featureUpdaters);
        
      if (!ois.canOpenVersion()) {
        String msg = String.format(Intl.intl("The file was made with an old version of %s."), "Evdator");  
        throw new BadVersionException(msg, false);
      } else if (ois.isNewer()) {
        int option = JOptionPane.showConfirmDialog(
            parent,
            String.format(Intl.intl(
              "This file was created with %s, which is newer\n" +
              "than this version.  Would you like to try to open it anyway?\n" +
              "NOTE: Some newer features may be lost if the file is resaved."),
              "Evdator " + ois.getRevision()),
            String.format(Intl.intl("Newer %s File"), "Evdator"),
            JOptionPane.YES_NO_OPTION);
        if (option != JOptionPane.OK_OPTION) {
          throw new CancellationException();
        }
      }
      EvdatorData md = ois.readModel(decisions);
      return new OpenResult(md, ois.getWarnings());
      
    } catch (CancellationException e) {
      throw new CancelledException();
      
    } catch (Throwable t) {
      if ((ois != null) && ois.isNewer()) {
        String msg = String.format(Intl.intl("The file was made with a newer version of %s."), "Evdator"); 
        throw new BadVersionException(msg, true);
      } else if (t instanceof IOException) {
        throw (IOException)t;
      } else {
        throw new IOException(t);}
    } finally {
      if (ois != null)
        try {
          ois.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      if ((ois == null) && (fis != null))
        try {
          fis.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
    }
  }
}
