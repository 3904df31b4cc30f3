/*
 * Starts the application on the Swing event thread. It builds either the normal EvdatorApp or,
 * when the iresults system property is set to any value, a results test subclass that is loaded by
 * name, shown and then connected.
 */
package evdator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

public class Run {
    
    /** for debugging */
    private static final boolean DEBUG_RESULTS = System.getProperty("iresults") != null;

    public static void main(final String[] args) {
        
        // Construction and showing of the frame are queued with invokeLater so that this Swing
        // work runs on the event dispatch thread, not on main.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (DEBUG_RESULTS) {
                    // load the results test app by name through reflection
                    try {
                        Class<?> clazz = Class.forName("evdator.MerlinAppResultsTest");
                        Constructor<?> constructor = clazz.getConstructor(String[].class);
                        // Wrapping args in an Object array passes the String array as the single
                        // constructor argument instead of spreading its elements as varargs.
                        EvdatorApp app = (EvdatorApp) constructor.newInstance(new Object[] {args});
                        app.getMainFrame().setVisible(true);

                        // invoke connect
                        Method connectMethod = clazz.getMethod("connect");
                        connectMethod.invoke(app);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    } 
                } else {
                    EvdatorApp app = new EvdatorApp(args);
                    app.getMainFrame().setVisible(true);                    
                }               
            }
        });
    }
}
