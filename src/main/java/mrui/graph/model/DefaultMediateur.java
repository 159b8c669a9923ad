/*
 * Implements Mediateur by holding a replaceable Data reference and a SpectrumMap that is created
 * with the mediator and never replaced, so setData leaves the zoom views as they are.
 */
package mrui.graph.model;

import mrui.Data;

/**
 * Holds one Data and one SpectrumMap.
 */
public class DefaultMediateur implements Mediateur {
    private Data data;
    private SpectrumMap map = new SpectrumMap();

    public DefaultMediateur(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public SpectrumMap getMap() {
        return map;
    }
}
