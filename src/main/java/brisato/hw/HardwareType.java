/*
 * The three hardware kinds setHwType accepts: empty, USB and RS232.
 */
package brisato.hw;

public enum HardwareType
{
    eEMPTY,
    eUSB,
    eRS232
}
