/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.selledor.utils;

public class ObjectNotFoundException  extends Exception
{

    /**
     * @param msg
     */
    public ObjectNotFoundException(String msg)
    {
        super(msg);
    }

}
