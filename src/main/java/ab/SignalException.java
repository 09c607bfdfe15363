package ab;

/**
 *  Reports Signal-related errors.
 */
public class SignalException extends RuntimeException
{

    /**
     * @param sMessage the error message
     */
    public SignalException(String sMessage)
    {
        // The message always starts with "SignalException: ".
        super("SignalException: " + sMessage);
    }

}
