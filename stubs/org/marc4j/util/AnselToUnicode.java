package org.marc4j.util;

/**
 * Stands in for the old marc4j org.marc4j.util.AnselToUnicode (convert(String): MARC-8/ANSEL text
 * to Unicode), handing on to marc4j 2.9's org.marc4j.converter.impl.AnselToUnicode.
 */
public class AnselToUnicode extends org.marc4j.converter.impl.AnselToUnicode {
}
