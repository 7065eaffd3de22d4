/*
 * Declares an empty public class with no members or behavior.
 */
package com.selledor.utils;

public class DBpichu{
}
