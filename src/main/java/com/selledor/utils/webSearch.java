/*
 * Declares an empty public class in the utils package with no members.
 */
package com.selledor.utils;

public class webSearch {
}
