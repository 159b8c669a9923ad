package mrui.graph.model;

import mrui.Data;

/**
 * Link between a Graph and what it shows: the Data plotted and the map of the view shown.
 */
public interface Mediateur {
    public Data getData();
    public void setData(Data data);
    /**
     * Graphs holding the same map show and change one zoom.
     */
    public SpectrumMap getMap();
}
