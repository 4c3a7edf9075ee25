/*
 * Checked exception that carries a message for USB open, permission, interface and endpoint
 * failures.
 */
package brisato.hw;

public class HardwareException extends Exception
{

    public HardwareException(String message)
    {
        super(message);
    }

}
