/*
 * Reads a JCAMP file into a list of JcampBlock objects, then copies their contents into a Data
 * object. The constructor takes the file one line at a time from FileManagementRead and acts on
 * the label of each line. ##TITLE= opens a block and ##END= closes the active block. ##PAGE= hands
 * the lines that follow to loadNtuples, and any other label, or a continuation line, is stored in
 * the active block. JcampBlock's static getActiveBlock and closeActiveBlock carry the current
 * block from one step to the next. Once the file is read, getDat validates the blocks and fills a
 * Data, and getParamBruker returns the getBru vector of a file that holds one block.
 */
package mrui.conversion.jcamp;

import mrui.Data;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.conversion.filerror;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class JcampLoader {

    private Vector vecOfLine = null;
    /**
     * Blocks in the order their ##TITLE= lines appear; CheckBlock, getDat, displayVec and
     * getParamBruker all walk this list, and it stays empty when the file has no title.
     */
    public Vector vecOfBlock = null;
    private FileManagementRead data = null;

    /**
     * A missing or unreadable file, or a malformed line, is logged and rethrown, so no part of
     * the file is returned.
     */
    public JcampLoader(String filename) throws filerror, IOException {
        // Zero-based number of the next line to read; loadNtuples may consume many lines, and its
        // return value replaces this count.
        int noline = 0;
        Vector vc;
        boolean jcamp;
        String activ;

        // Passed to FileManagementRead as true, then reused as a flag that stays true only until
        // the first ##TITLE= is seen.
        jcamp = true;
        // The label that continuation lines are stored under; null until a label is read, then set
        // by the first title and by each ##END= or other label line.
        activ = null;
        vecOfBlock = new Vector();

        FileManagementRead freader = null;
        try {
            try {
                freader = new FileManagementRead(filename, jcamp);
            } catch (FileNotFoundException ex) {
                Mrui.logger.warning(ex);
                throw ex;
            } catch (IOException e) {
                Mrui.logger.warning(e);
                throw e;
            }
            while (freader.AvailablePsb() != 0) {
                vc = freader.ReadAJcampLine(noline++);
                // A single-element line carries no label and is a continuation of the label kept
                // in activ; a blank one, as before the first block or after the last, is skipped.
                if (vc.size() != 1) {
                    switch (specialString.checkType((String) vc.elementAt(0))) {

                        case 0:
                            // The first title opens a top-level block with no parent; each later
                            // title opens a block whose parent is the block active at that moment.
                            if (jcamp) {
                                JcampBlock j = new JcampBlock(null);
                                vecOfBlock.add(j);
                                JcampBlock.getActiveBlock().AddLabel(vc, JcampBlock.getActiveBlock().getMap());
                                activ = "##TITLE=";
                                jcamp = false;
                            } else {
                                // The constructed object is not kept; the block added and labelled
                                // is whatever getActiveBlock returns after the construction.
                                new JcampBlock(JcampBlock.getActiveBlock());
                                vecOfBlock.add(JcampBlock.getActiveBlock());
                                JcampBlock.getActiveBlock().AddLabel(vc, JcampBlock.getActiveBlock().getMap());
                            }
                            break;
                        case 1:
                            activ = (String) vc.elementAt(0);
                            JcampBlock.getActiveBlock().AddLabel(vc, JcampBlock.getActiveBlock().getMap());
                            JcampBlock.closeActiveBlock();
                            break;
                        case 2:
                            // The tuple data spans many lines read straight from freader, so the
                            // line counter is taken from what loadNtuples returns.
                            noline = JcampBlock.getActiveBlock().loadNtuples(noline, vc, freader);
                            break;
                        // Reached both for ##ENDNTUPLES= (type 3) and for any label checkType does
                        // not know (-1).
                        default:
                            activ = (String) vc.elementAt(0);
                            JcampBlock.getActiveBlock().AddLabel(vc, JcampBlock.getActiveBlock().getMap());
                            break;
                    }
                } else if (((String) vc.elementAt(0)).trim().length() != 0) {
                    JcampBlock.getActiveBlock().AddSimple(activ, vc, JcampBlock.getActiveBlock().getMap());
                }

            }
            Mrui.logger.info("fin de la lecture");

        } catch (filerror e) {
            Mrui.logger.warning(e);
            throw e;
        }
    }

    public void displayVec() {

        for (int i = 0; i < vecOfBlock.size(); i++) {
            Mrui.logger.info("block : " + String.valueOf(i + 1) + " " + String.valueOf(((JcampBlock) vecOfBlock.elementAt(i)).getClosed()));

            for (Iterator it = ((JcampBlock) vecOfBlock.elementAt(i)).getMap().entrySet().iterator(); it.hasNext();) {
                Mrui.logger.info("" + it.next());
            }
        }

        for (int j = 0; j < vecOfBlock.size(); j++) {
            Mrui.logger.info(String.valueOf(vecOfBlock.elementAt(j)));
        }

        for (int h = 0; h < vecOfBlock.size(); h++) {
            Mrui.logger.info("parent : " + String.valueOf(((JcampBlock) vecOfBlock.elementAt(h)).getParent()));
        }

        for (int b = 0; b < vecOfBlock.size(); b++) {
            Mrui.logger.info("child : " + String.valueOf(((JcampBlock) vecOfBlock.elementAt(b)).getChild()));
        }
        for (int v = 0; v < vecOfBlock.size(); v++) {
            Mrui.logger.info("DataType : " + ((JcampBlock) vecOfBlock.elementAt(v)).getDataType());
        }

    }

    /**
     * A block that fails checkLabelPresent is only logged with its cause and stays in vecOfBlock,
     * so getDat still reads it.
     */
    public void CheckBlock() {
        for (int i = 0; i < vecOfBlock.size(); i++) {
            try {

                ((JcampBlock) vecOfBlock.elementAt(i)).checkLabelPresent(); //check each block

            } catch (filerror ex) {
                Mrui.logger.warning(ex);
                Mrui.logger.info("the block : " + (i + 1) + " is invalid because : " + ((JcampBlock) vecOfBlock.elementAt(i)).getInvalidcause());


            }
        }
    }

    /**
     * Runs CheckBlock first, but its outcome filters nothing: invalid blocks are still copied into
     * the Data below.
     */
    public Data getDat() {
        CheckBlock();

        Data d = new Data();

        for (int i = 0; i < vecOfBlock.size(); i++) {
            JcampBlock b = ((JcampBlock) vecOfBlock.elementAt(i));

            // LINK blocks are skipped without a message, while a block of any other data class
            // than NTUPLES is logged and skipped.
            if (!b.getDataType().equals("LINK")) {
                // Normal block
                if (b.getDataClass().equals("NTUPLES")) {
                    if (! (b.getDataType().equals("NMRSPECTRUM") | b.getDataType().equals("NMRFID"))) {
                        Mrui.logger.info("bribetor does accept only data of type  : NMR SPECTRUM or NMR FID");
                        // Returns at once with what earlier blocks added; no later block is read.
                        return d;
                    }

                    if (b.getDataType().equals("NMRSPECTRUM")) {
                        // frequency, b0, transmitterFreq, nucleus, autophaseB, hzref, ppmref 
                        d.setHeader(b.getStepTime(), b.getB0(), b.getTransmitterFreq(), b.getNucleus(), false, b.getHzRef(), b.getPpmRef());
                        // Each block sets the header again, so the header of the last block read
                        // wins. The header comes first: the signal takes its step time.
                        d.addSpectrum(b.getSignal());
                    }

                    if (b.getDataType().equals("NMRFID")) {
                        // frequency, b0, transmitterFreq, nucleus, autophaseB, hzref, ppmref 
                        d.setHeader(b.getStepTime(), b.getB0(), b.getTransmitterFreq(), b.getNucleus(), false, b.getHzRef(), b.getPpmRef());
                        d.addSignal(b.getSignal());
                    }


                } else {
                    Mrui.logger.info("bribetor does accept only data class of type  : NTUPLES");
                }
            }


        }
        return d;
    }

    /**
     * Throws filerror when the file held no block or more than one; otherwise returns that one
     * block's getBru result.
     */
    public Vector getParamBruker() throws filerror {
        //cherche les données spécifique au brucker
        if (vecOfBlock.size() != 1) {
            throw new filerror("the configurations file should contains one and only one block");
        }

        return ((JcampBlock) vecOfBlock.elementAt(0)).getBru();
    }
}
