/*
 * Shows action names as a one-row list that wraps horizontally inside a toolbar with a scroll
 * pane. Callers clear it with removeAllActions and then add each name again, and every add scrolls
 * to the newest name.
 */
package mrui.history;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import mrui.DesktopWin;
import mrui.Mrui;

/**
 * The preprocessing actions done, in order, shown at the bottom of the main window in 1D mode.
 */
public class OutputToolBar extends JToolBar {
    private DefaultListModel actions = new DefaultListModel();
    private JList list = new JList(actions);

    public OutputToolBar(DesktopWin desktopWin, Mrui mrui) {
        super("History");
        setLayout(new BorderLayout());
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(1);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(200, 42));
        add(new JLabel(" History: "), BorderLayout.WEST);
        add(scroll, BorderLayout.CENTER);
    }

    public void addAction(String action) {
        actions.addElement(action);
        // Runs after addElement so that the last index exists, and keeps the newest action visible
        // in the single visible row.
        list.ensureIndexIsVisible(actions.size() - 1);
    }

    public void removeAllActions() {
        actions.removeAllElements();
    }
}
