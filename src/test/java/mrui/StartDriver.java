package mrui;

import java.awt.Rectangle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the desktop program in a process of its own (MruiTest runs it in a temporary working
 * directory). With no argument it prints the main window's bounds and stops; with "x y w h" it
 * moves the main window there and chooses File > Exit.
 */
public class StartDriver {

    public static void main(final String[] args) throws Exception {
        // Mrui.main blocks in the modal wizard.
        new Thread(() -> Mrui.main(new String[0])).start();
        // Once the wizard shows, the main window exists and its bounds are final.
        MruiTest.waitForWizard();
        if (args.length == 0) {
            Rectangle b = Mrui.mainWindow.getBounds();
            System.out.println("BOUNDS " + b.x + " " + b.y + " " + b.width + " " + b.height);
            // Exit is forced because Mrui.main's thread stays blocked in the modal wizard.
            // runProgram expects code 0.
            System.exit(0);
        }
        // Bounds are set before Exit so the saved preferences hold them.
        SwingUtilities.invokeLater(() -> {
            Mrui.mainWindow.setBounds(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                    Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            JMenu file = Mrui.mainWindow.getJMenuBar().getMenu(0);
            for (int i = 0; i < file.getItemCount(); i++) {
                JMenuItem item = file.getItem(i);
                // getItem gives null for separators.
                if (item != null && item.getText().equals("Exit")) {
                    item.doClick();
                }
            }
        });
        // runProgram waits up to 60 s and requires code 0, so reaching code 2 fails the test.
        Thread.sleep(30000);
        System.exit(2); // Exit did not end the program
    }
}
