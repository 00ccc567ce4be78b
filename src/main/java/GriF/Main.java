/*
 * Starts the program: on the Swing event thread it opens one window holding a YattecMngParam panel
 * built from the six command-line arguments, and closing that window ends the process.
 */
package GriF;

import javax.swing.JFrame;

public class Main {

    /** Shows the panel; args: ext key endpoint username pwd loginhost (endpoint and loginhost are host:port). */
    public static void main(final String[] args) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // At least six arguments are needed; fewer make args[5] throw
                // ArrayIndexOutOfBoundsException on the event thread, and no window appears.
                frame.add(new YattecMngParam(args[0], args[1], args[2], args[3], args[4], args[5]));
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
