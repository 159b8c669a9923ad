/*
 * Toggles the pulse-form combo box of a SeqWin from the choice combo box: for the selective-pulse
 * entry it is enabled, its popup opened and setParameters called; otherwise it is disabled and
 * hidden.
 */
package mrui.simBch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChoiceListener implements ActionListener {
		final SeqWin seqWin;
		ChoiceListener (SeqWin seqWin){
			this.seqWin = seqWin;
		}
		public void actionPerformed(ActionEvent e){
			 if (seqWin.choiceComboBox.getSelectedItem() == "Selective pulses"){
			 	seqWin.formComboBox.setEnabled(true);
			 	seqWin.formComboBox.setPopupVisible(true);
				seqWin.formComboBox.showPopup();
				seqWin.setParameters();
			}
			else{
				seqWin.formComboBox.setEnabled(false);
				seqWin.formComboBox.setPopupVisible(false);
				seqWin.formComboBox.hidePopup();
				}
			
		}			
}
