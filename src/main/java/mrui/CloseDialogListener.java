/*
 * Disposes the dialog given at construction whenever the component it is registered on fires an
 * action, such as a button press.
 */
package mrui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Listener to dispose of a simple dialog
 */
class CloseDialogListener implements ActionListener
{
   final JDialog dialog;
   final Mrui mrui;
   CloseDialogListener(Mrui mrui, JDialog dialog)
   {
      this.mrui=mrui;
      this.dialog=dialog;
   }
   public void actionPerformed(ActionEvent e)
   {
      dialog.dispose();
   }
}
