/*
 * Formats the header fields of mrui.data as one line per field and shows them in an information
 * dialog over Mrui.mainWindow. getText rebuilds the text on every call, so the dialog shows the
 * data as it is when showSignalInformation runs.
 */
package mrui;

import javax.swing.JOptionPane;

/**
 * Message listing the header of the current data.
 */
public class SignalInformation implements constantInterface {
    protected Mrui mrui;

    public SignalInformation(Mrui mrui) {
        this.mrui = mrui;
    }

    /** The header of mrui.data, one line per field. */
    public String getText() {
        Data d = mrui.data;
        // NUCLEUS starts with "Unknown" for nucleus -1
        int n = (int) d.nucleus + 1;
        // The double nucleus is truncated toward zero and shifted by one to index NUCLEUS; any
        // index outside the array falls back to NUCLEUS[0]. For example, nucleus -1.0 gives index
        // 0.
        String nucleus = (n >= 0 && n < NUCLEUS.length) ? NUCLEUS[n] : NUCLEUS[0];
        return "File name: " + d.getNameOfFile()
            + "\nSignals: " + d.getSignalsNb()
            + "\nPoints: " + d.getOriginalLength()
            + "\nStep time: " + d.stepTime + " ms"
            + "\nTransmitter frequency: " + d.transmitterFreq + " Hz"
            + "\nNucleus: " + nucleus
            + "\nB0: " + d.B0 + " T"
            + "\nEchoes: " + (d.areEchoes ? "yes" : "no")
            + "\nPatient: " + d.nameOfPatient
            + "\nDate: " + d.dateOfExperiment
            + "\nSpectrometer: " + d.spectrometer
            + "\nAdditional information: " + d.additionalInformation;
    }

    public void showSignalInformation() {
        JOptionPane.showMessageDialog(Mrui.mainWindow, getText(), "Signal information",
                                      JOptionPane.INFORMATION_MESSAGE);
    }
}
