/*
 * Lists three device architectures as enum constants: PIC16, PIC18 and PIC32.
 */
package i2cBootloaderModel;

public enum DeviceArchitecture {
    PIC16, PIC18, PIC32
}
