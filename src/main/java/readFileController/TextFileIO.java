package readFileController;

/**
 * Reads an Intel HEX file for a 32-bit device: every data byte goes into the MCU32 memory model
 * at its full address.
 */
public class TextFileIO extends HexFileIO {
}
