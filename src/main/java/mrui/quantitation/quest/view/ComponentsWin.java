package mrui.quantitation.quest.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import mrui.Mrui;
import mrui.quantitation.quest.controler.GUIComponents;
import mrui.utils.DecNumberField;

/**
 * Creation of the GUI for quasar when the components window is displayed.
 */
public class ComponentsWin {
	
	
	private Quasar quasar;
	
	
	public JLabel    nameLabel;
	public JButton   addButton;
	public JButton   removeButton;
	public JButton   addAllButton;
	public JButton   removeAllButton;
	public JButton   changeNameButton;
	public JButton   printButton;
	public JButton   setDamp;
	public JButton   setConcentration;
	public JList     inList;
	public JList     outList;
	public JList     outCList;
	
	private double       value = 1.0;
	
	
	/**
	 * Constructor
	 */
	public ComponentsWin(Quasar quasar){
		this.quasar = quasar;
	}
	
	/**
	 * Creates the GUI components of the components windows.
	 * Creation of the in and out coliumn.
	 * Creation of the action buttons.
	 */
	protected JPanel getComponentsWin(){
		// Three equal columns: available metabolites, controls, chosen metabolites.
		JPanel temp = new JPanel();
		temp.setLayout(new GridLayout(1,3));
		temp.add(getInPanel());
		temp.add(getControlPanel());
		temp.add(getOutPanel());
		// Registers this window with GUIComponents so its listeners can reach these lists and
		// buttons. It runs after the panels are built so the fields are no longer null.
		GUIComponents.setCWin(this);
		return temp;
	}

	/**
	 * Creation of the action buttons.
	 */
	private JPanel getControlPanel(){
		// The grid has fourteen rows but twelve components are added, so the last rows stay empty.
		JPanel temp = new JPanel(new GridLayout(14,1));
		temp.setBorder(new TitledBorder(new EtchedBorder(),"Controls"));
		
		JLabel    infoLabel 	      = new JLabel("Current selected metabolite :");
		nameLabel 		          	  = new JLabel("");
		nameLabel.setForeground(Color.blue);
		addButton         	          = new JButton("> Add One>");	
		addAllButton  		          = new JButton(">>> Add More >>>");	
		JLabel    dummyLabel1         = new JLabel();	
		removeButton                  = new JButton("< Remove <");	
		removeAllButton               = new JButton("<<< Remove All <<<");
		JLabel    dummyLabel2         = new JLabel();
		changeNameButton 		      = new JButton("* Change Name *");
		printButton  			      = new JButton("* Print List *");
		JLabel    dummyLabel3 		  = new JLabel();
		setDamp		 			      = new JButton("* Set Damping *");
		setConcentration 		      = new JButton("* Set Concentration *");
								
		// Event types handled by GUIComponents
		addButton.addActionListener(new GUIComponents(GUIComponents.ADDBUTTON));
		addAllButton.addActionListener(new GUIComponents(GUIComponents.ADDALLBUTTON));
		removeButton.addActionListener(new GUIComponents(GUIComponents.REMOVEBUTTON));
		removeAllButton.addActionListener(new GUIComponents(GUIComponents.REMOVEALLBUTTON));
		changeNameButton.addActionListener(new GUIComponents(GUIComponents.CHANGENAMEBUTTON));
		printButton.addActionListener(new GUIComponents(GUIComponents.PRINTBUTTON));
		setDamp.addActionListener(new GUIComponents(GUIComponents.SETDAMPBUTTON));
		setConcentration.addActionListener(new GUIComponents(GUIComponents.SETCONCBUTTON));
		
		// Add and Remove start disabled until a metabolite is selected in a list. update()
		// disables them again.
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
		
		temp.add(infoLabel);
		// Index 1 places the name label directly under the info label.
		temp.add(nameLabel,1);
		temp.add(addButton);
		temp.add(addAllButton);
		temp.add(dummyLabel1);
		temp.add(removeButton);
		temp.add(removeAllButton);
		temp.add(dummyLabel2);
		temp.add(changeNameButton);
		temp.add(printButton);
		temp.add(setDamp);
		temp.add(setConcentration);
		
		return temp;
	}
	
	/**
	 * Creation of the in coliumn. 
	 * This coliumn contains all the available database metabolites.
	 * The metabolites are displayed in alphabetical order.
	 */
	private JScrollPane getInPanel(){
		// Backed by quasar.inMetaboliteList. After that list changes, update() must be called to
		// refresh the view.
		inList  = new JList(quasar.inMetaboliteList);
		inList.addListSelectionListener(new GUIComponents(GUIComponents.INLISTSELECT));
		inList.addFocusListener(new GUIComponents(GUIComponents.INLISTFOCUS));
		inList.setBackground(Color.lightGray);
		
		JScrollPane temp = new JScrollPane(inList); 
		temp.createVerticalScrollBar();
		temp.createHorizontalScrollBar();
		temp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		temp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		temp.setPreferredSize(new Dimension(150,235));
		temp.setBorder(new TitledBorder(new EtchedBorder(),"Choose a metabolite"));
		return temp;
	}
	
	/**
	 * Creation of the out coliumn. 
	 * This coliumn will contain the metabolite model chosen by the user for the current database.
	 * It also contains the concentration of each chosen metabolite.
	 */
	private JScrollPane getOutPanel(){
		 outList = new JList(quasar.outMetaboliteList);
		 outList.addListSelectionListener(new GUIComponents(GUIComponents.OUTLISTSELECT));
		 outList.addFocusListener(new GUIComponents(GUIComponents.OUTLISTFOCUS));
		 outList.setBackground(Color.lightGray);
		 
		 // The concentration list sits beside the metabolite list with the same selection event
		 // type. Entry i in outConcentrationList belongs to entry i in outMetaboliteList.
		 outCList = new JList(quasar.outConcentrationList);
		 outCList.addListSelectionListener(new GUIComponents(GUIComponents.OUTLISTSELECT));
		 
		 JPanel temp = new JPanel(new GridLayout(1,2));
		 temp.add(outList);
		 temp.add(outCList);
		 
		 JScrollPane temp2 = new JScrollPane(temp);
		 temp2.createVerticalScrollBar();
		 temp2.createHorizontalScrollBar();
		 temp2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		 temp2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		 temp2.setPreferredSize(new Dimension(150,235));
		 temp2.setBorder(new TitledBorder(new EtchedBorder(),"Chosen metabolite(s)/Concentration"));
		 return temp2;
	}
	
	
	/**
	 *  Updates the content of the Components window.
	 * (components library and out metabolites).
	 */
	public void update(){
		// Reloads all three lists from Quasar and clears the current selection state shown in the
		// controls.
		inList.setListData(quasar.inMetaboliteList);
		outList.setListData(quasar.outMetaboliteList);
		outCList.setListData(quasar.outConcentrationList);
		nameLabel.setText("");
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
	}
	
	/**
	 *  Set textbox for typing in DecNumberField in the panel.
	 */
	public void setConcentrationMet(){
		
 		// Needs at least one chosen metabolite, and the current metabolite must be among the
 		// chosen ones. Otherwise only an error message is shown.
 		if (quasar.outConcentrationList.size() > 0){
			if (quasar.outMetaboliteList.contains(quasar.currentMetaboliteName)){
				final JLabel conc = new JLabel("Concentration");
				// The field starts at 1.0.
				final DecNumberField decField = new DecNumberField(1.0,5);
				decField.selectAll();
				decField.grabFocus();

				final Object[] array = {conc,
										decField};
		        final JButton bConc = new JButton("Set Concentration");
				final JButton bCanc = new JButton("Cancel");
		        final Object[] buttons = {bConc,
		                            	  bCanc};
		        final JOptionPane optionPane = new JOptionPane(array,
						                    JOptionPane.QUESTION_MESSAGE,
						                    JOptionPane.YES_NO_OPTION,
						                    null,
						                    buttons,
						                    buttons[0]);
				final JDialog dConc = optionPane.createDialog(Mrui.mainWindow,"Set Concentration");
				// The window close button is ignored, so the dialog closes only through the two
				// buttons.
				dConc.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				bConc.addActionListener(
		            new ActionListener(){
		                public void actionPerformed(ActionEvent e){
		               		// The dialog stays open until the field passes checkField. Only then
		               		// is value replaced.
		               		if (decField.checkField()){
		                   		value = decField.getValue();
		                   		optionPane.setValue(bConc);
		                   		dConc.dispose();
		               		}
		               		else {
		                 		JOptionPane.showMessageDialog(dConc,"Parameters not filled correctly.","Message",JOptionPane.ERROR_MESSAGE);
		               		}
		            	}
					});
				bCanc.addActionListener(
		            new ActionListener(){
		                public void actionPerformed(ActionEvent e){
		                    dConc.dispose();
		                }
		            });
					// The option pane dialog is modal, so the lines below run only after it is
					// disposed. Only Set Concentration marks the pane's value; Cancel writes nothing.
					dConc.show();
				if (optionPane.getValue() != bConc) return;
				String valConc;
				// Stored as text, for example 2.5 becomes "conc= 2.5".
				valConc = "conc= " + value ;
				// Sets the current metabolite, the one checked above to be in the chosen list.
				quasar.metaboliteList.getMetabolite(quasar.currentMetaboliteName).setConcentration(valConc);
				// Kept at the same index as that metabolite so the two columns stay aligned.
				quasar.outConcentrationList.set(quasar.outMetaboliteList.indexOf(quasar.currentMetaboliteName),new String(valConc));
			} 
			else JOptionPane.showMessageDialog(quasar,"You must first choose a metabolite in the Chosen Metabolite List.","Message",JOptionPane.ERROR_MESSAGE);
		 } else JOptionPane.showMessageDialog(quasar,"You must first choose a metabolite in the Chosen Metabolite List.","Message",JOptionPane.ERROR_MESSAGE);
	}
}
