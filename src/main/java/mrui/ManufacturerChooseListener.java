/*
 * Records the manufacturer picked in a combo box and closes its dialog: it stores the selected
 * item, cast to String, in mrui.returnValue and in the lastOpenAsMethod preference, then disposes
 * the dialog.
 */
package mrui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Listener to dispose of a manufacturer selection dialog
 * and record the manufacturer selected
 */
class ManufacturerChooseListener implements ActionListener
{
   final JComboBox comboManufacturer;
   final JDialog dialog;
   final Mrui mrui;
   ManufacturerChooseListener(Mrui mrui, JComboBox comboManufacturer, JDialog dialog)
   {
      this.mrui=mrui;
      this.comboManufacturer=comboManufacturer;
      this.dialog=dialog;
   }
   public void actionPerformed(ActionEvent e)
   {
      mrui.returnValue=(String) comboManufacturer.getSelectedItem();
      mrui.preferences.lastOpenAsMethod=mrui.returnValue;
      dialog.dispose();
   }
}
