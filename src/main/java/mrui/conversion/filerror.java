package mrui.conversion;

/**
 * Error met while reading a data file (bad type, bad label, ...).
 */
public class filerror extends Exception
{
    /**
     * Carries only the message; loadMru passes the IOException text here.
     */
    public filerror(String message)
    {
        super(message);
    }
}
