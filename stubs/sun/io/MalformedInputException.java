package sun.io;

/**
 * Stands in for the JDK 1.x sun.io.MalformedInputException (gone from the JDK): a character
 * conversion error, so the catch clauses that name it compile.
 */
public class MalformedInputException extends java.io.CharConversionException {
}
