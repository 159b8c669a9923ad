package mrui;

/**
 * The options class of the method variables.
 */
public class Options
{
    /**
     * The pointer to the parent Mrui object.
     */
    private Mrui mrui;


    /**
     * Creates an Options object for the given Mrui object.
     */
    public Options(Mrui mrui)
    {
        // Preferences are read through mrui on every call, so a later replacement of
        // mrui.preferences is picked up.
        this.mrui = mrui;
    }

    /**
     * Get the working directory path.
     * @return String
     */
    public String getWorkingDirPath()
    {
        // useLastWork true picks the last directory, false picks the start directory.
        if ( mrui.preferences.useLastWork ) {
            return mrui.preferences.lastWorkDirectory;
        } else {
            return mrui.preferences.startWorkDirectory;
        }
    }

    /**
     * Set the working directory path.
     */
    public void setWorkingDirPath(String startWorkDirectory)
    {
        // With useLastWork on, this call changes nothing; this method never updates the last
        // directory.
        if ( !mrui.preferences.useLastWork ) {
            mrui.preferences.startWorkDirectory = startWorkDirectory;
        }
    }

    /**
     * Get the prior directory path.
     * @return String
     */
    public String getPriorDirPath()
    {
        if ( mrui.preferences.useLastPrior ) {
            return mrui.preferences.lastPriorDirectory;
        } else {
            return mrui.preferences.startPriorDirectory;
        }
    }

    /**
     * Set the prior directory path.
     */
    public void setPriorDirPath(String startPriorDirectory)
    {
        // Same rule as setWorkingDirPath, governed by useLastPrior.
        if ( !mrui.preferences.useLastPrior ) {
            mrui.preferences.startPriorDirectory = startPriorDirectory;
        }
    }

    /**
     * Get the output directory path.
     * @return String
     */
    public String getOutputDirPath()
    {
        if ( mrui.preferences.useLastOutput ) {
            return mrui.preferences.lastOutputDirectory;
        } else {
            return mrui.preferences.startOutputDirectory;
        }
    }

    /**
     * Get the results directory path.
     * @return String
     */
    public String getResultsDirPath()
    {
        // The results directory ignores the useLast flags.
        return mrui.preferences.saveResultsDirectory;
    }

}
