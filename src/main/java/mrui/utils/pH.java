package mrui.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import mrui.Data;
import mrui.DataResult;
import mrui.Mrui;
import mrui.constantInterface;

/**
 * this class compute pH.
 */
public class pH implements constantInterface {

    private int userChoice;
    private double freqPCr;
    private boolean isHz;
    private double tf;
    /**
     * isHz tells whether the PCr frequency is typed in Hz or in ppm, converted with the
     * transmitter frequency.
     */
    public pH(boolean isHz) {
        this.isHz=isHz;
    }

    /**
      computes frequence  of Pi and PCr on the nuclear magnetic resonance 31P
      spectre to indicate the pH
    */

    public Double[] calculate(Data data, JInternalFrame jit) {
        tf=data.transmitterFreq;
        // Blocks until OK with a valid value (userChoice 0), Cancel or Escape (userChoice 1).
        dialogFreq(jit);
        if (userChoice==0) {
            DataResult result=data.result;
            Double[] tempPH=new Double[2*result.getSignalsNb()];
            for (int FIDIndex = 0; FIDIndex < result.getSignalsNb(); FIDIndex++) {
                Vector freq = result.getFrequencyAt(FIDIndex);
                Vector errorFreq = result.getFrequencyErrorAt(FIDIndex);
                boolean found=false;
                double f=0;
                double e=0;
                //f is the frequency of the first compound whose error interval contains the PCr frequency
                int p=0;
                // The loop still increments p on the matching pass, so p ends one past the matched
                // compound, or at size when none matched.
                for (p = 0; p < freq.size() && !found ; p++) {
                    // Stored frequencies (cycles per point) are turned into Hz, the unit of freqPCr.
                    f=((Double) freq.elementAt(p)).doubleValue()*1000/data.stepTime;
                    e=((Double) errorFreq.elementAt(p)).doubleValue()*1000/data.stepTime;
                    if(freqPCr>=f-e && freqPCr<f+e){
                        found=true;
                    }
                }

                if (!found)
                    Mrui.logger.info("no found "+f+" "+e+" "+freqPCr);
                if (!found) {

                    tempPH[FIDIndex*2] = null;
                    tempPH[FIDIndex*2+1] = null;
                }
                else {
                    int keep=-1;

                    // Every compound is searched, whatever its place beside the PCr match; the
                    // last one within range wins.
                    for (int i = 0; i < freq.size(); i++) {
                        double fi=((Double) freq.elementAt(i)).doubleValue()*1000/data.stepTime;
                        double depch=Math.abs((f-fi)*1000000/data.transmitterFreq);
                        // Keeps shifts from 3.27 to 5.69, the limits of the log formula; outside
                        // them its argument is zero or negative.
                        if (depch>=3.27 && depch<=5.69) {
                            keep=i;
                        }
                    }
                    if (keep==-1)
                        Mrui.logger.info("no keep");
                    if (keep==-1) {
                        tempPH[FIDIndex*2] = null;
                        tempPH[FIDIndex*2+1] = null;
                    }
                    else {
                        double fi=((Double) freq.elementAt(keep)).doubleValue()*1000/data.stepTime;
                        double ei=((Double) errorFreq.elementAt(keep)).doubleValue()*1000/data.stepTime;
                        double depch=Math.abs((f-fi)*1000000/data.transmitterFreq);
                        double error=(e/(2*Math.PI)+ei/(2*Math.PI))/Math.PI;

                        // With depch 4.48, (3.27-4.48)/(4.48-5.69) is 1, so the pH is 6.75.
                        tempPH[FIDIndex*2]=new Double(6.75+(Math.log((3.27-depch)/(depch-5.69))/Math.log(10.)));
                        tempPH[FIDIndex*2+1]=new Double((2.4200000000000004*error)/(Math.log(10.)*(depch-5.69)*(3.27-depch)));
                    }
                }
            }

            return tempPH;
        }
        else
            return null;
    }


    private void dialogFreq(JInternalFrame jit) {
        final ImageIcon icon=new ImageIcon("images/PH.gif");
        final JLabel label0=new JLabel("frequency of the PCr line : ");
        final DecNumberField tFreq=new DecNumberField(1d,0);
        tFreq.selectAll();
        final Object array[] = {label0,tFreq};
        final JButton bFreq=new JButton("OK");
        final JButton bCanc=new JButton("Cancel");
        final Object buttons[] = {bFreq,bCanc};

        final JOptionPane optionPane = new JOptionPane(array,JOptionPane.QUESTION_MESSAGE,JOptionPane.YES_NO_OPTION,icon,buttons,buttons[0]);

        final JDialog dFreq=optionPane.createDialog(jit,"Frequency of PCr line");
        // The window close button does nothing; OK, Cancel or Escape end the dialog.
        dFreq.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        bFreq.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (tFreq.checkField()) {
                    if (isHz){
                    	freqPCr = tFreq.getValue();
                    }
                    else{
                    	// A ppm value times the transmitter frequency over 10^6 gives Hz; 4.0 ppm
                    	// at 100 MHz is 400 Hz.
                    	freqPCr= tFreq.getValue()*tf/1000000;
                    }
                    userChoice=0;
                    dFreq.dispose(); //hidden the dfreq
                } else {
                    JOptionPane.showMessageDialog(dFreq,"frequency is not correct.","Message" , JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        bCanc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userChoice=1;
                dFreq.dispose();
            }
        });
        // Escape hides the dialog without OK or Cancel, so it counts as Cancel.
        userChoice=1;
        dFreq.show();
    }
}
