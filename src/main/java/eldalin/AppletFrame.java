package eldalin;

import javax.swing.JFrame;

/**
 * Does an applet host's part for JSystemQuery, since no applet host runs on JDK 17: creates the
 * applet, starts it and shows it in a frame.
 */
public class AppletFrame {
    public static void main(String[] args) throws Exception {
        final JSystemQuery applet = new JSystemQuery();
        // init waits on the event thread with invokeAndWait, so it is called from this thread.
        applet.init();
        applet.start();
        // Swing components are built and shown on the event thread; the applet was made on this
        // thread and is only added here.
        java.awt.EventQueue.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                JFrame frame = new JFrame("JSystemQuery");
                // Closing the frame ends the whole JVM.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(applet);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
