package com.selledor.utils;

import java.util.Date;

/**
 * A ScheduleIterator generates a series of {@link Date Date}s.
 */
public interface ScheduleIterator
{
   /**
    * @return The next scheduled date.
    */
   Date next();
}
