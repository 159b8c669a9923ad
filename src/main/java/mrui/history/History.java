package mrui.history;

import java.util.Stack;

import mrui.Data;
import mrui.Mrui;

/**
 * Undo and redo of the preprocessing steps: a copy of the data is kept before each step. A
 * restore copies the kept state into the live Data, so windows and graphs keep their reference.
 */
public class History {
    private Stack undoStates = new Stack(), redoStates = new Stack();
    private Stack undoActions = new Stack(), redoActions = new Stack();
    /** The Data the states are restored into. */
    private Data live;

    /**
     * Keeps a copy of data before the step named action is applied to it; clears the redo.
     */
    public void saveState(Data data, String action) {
        Data copy = data.getCopyDataObject();
        // Without a copy no step is recorded, and live and the stacks stay as they were.
        if (copy == null) return;
        // Undo and redo later restore into this object.
        live = data;
        undoStates.push(copy);
        undoActions.push(action);
        redoStates.clear();
        redoActions.clear();
        showActions();
    }

    /** Restores the state before the last step; false when there is none. */
    public boolean undoState() {
        return step(undoStates, undoActions, redoStates, redoActions);
    }

    /** Applies again the last step undone; false when there is none. */
    public boolean redoState() {
        return step(redoStates, redoActions, undoStates, undoActions);
    }

    /** Forgets every state. */
    public void resetCache() {
        undoStates.clear();
        undoActions.clear();
        redoStates.clear();
        redoActions.clear();
        live = null;
        showActions();
    }

    private boolean step(Stack fromStates, Stack fromActions, Stack toStates, Stack toActions) {
        if (fromStates.isEmpty() || live == null) return false;
        // The current state is copied to the other stack before the restore overwrites it.
        Data current = live.getCopyDataObject();
        if (current == null) return false;
        toStates.push(current);
        toActions.push(fromActions.pop());
        restore((Data) fromStates.pop(), live);
        showActions();
        return true;
    }

    /** Copies the fields of a kept state into the live Data (the result is left alone). */
    private static void restore(Data from, Data to) {
        to.setOfFIDs = from.setOfFIDs;
        to.saveNameOfFile = from.saveNameOfFile;
        to.nameOfFile = from.nameOfFile;
        to.nameOfConversion = from.nameOfConversion;
        to.stepTime = from.stepTime;
        to.nucleus = from.nucleus;
        to.B0 = from.B0;
        to.transmitterFreq = from.transmitterFreq;
        to.areEchoes = from.areEchoes;
        to.truncateInPrepro = from.truncateInPrepro;
        // setErfrequency adds to erfrequency and hzref; hzref is set after it
        to.setErfrequency(from.getErfrequency() - to.getErfrequency());
        to.hzref = from.hzref;
        to.ppmref = from.ppmref;
        to.nameOfPatient = from.nameOfPatient;
        to.dateOfExperiment = from.dateOfExperiment;
        to.spectrometer = from.spectrometer;
        to.additionalInformation = from.additionalInformation;
        to.zeroOrderPhase = from.zeroOrderPhase;
        to.beginTime = from.beginTime;
        to.apodizeView = from.apodizeView;
        to.zeroFillingView = from.zeroFillingView;
        to.zoomStart = from.zoomStart;
        to.zoomWidth = from.zoomWidth;
        to.dataWidthForMrsi = from.dataWidthForMrsi;
        to.dataHeightForMrsi = from.dataHeightForMrsi;
        to.leftPointsEcho = from.leftPointsEcho;
    }

    /** The history bar lists the steps that can be undone; Undo/Redo follow the stacks. */
    private void showActions() {
        // Without a main window only the stacks change.
        if (Mrui.mainWindow == null) return;
        Mrui.mainWindow.outputBar.removeAllActions();
        for (int i = 0; i < undoActions.size(); i++)
            Mrui.mainWindow.outputBar.addAction((String) undoActions.elementAt(i));
        // Edit is enabled while either undo or redo has a state.
        Mrui.mainWindow.menu.setEdit(!undoStates.isEmpty() || !redoStates.isEmpty());
    }
}
