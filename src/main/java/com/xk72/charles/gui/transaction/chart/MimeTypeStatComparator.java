/*
 * Sorts MimeTypeStat objects by ascending count, so the least frequent type comes first.
 */
package com.xk72.charles.gui.transaction.chart;

import java.util.Comparator;

final class MimeTypeStatComparator implements Comparator
{
    private static int compareByCount(MimeTypeStat s1, MimeTypeStat s2)
    {
        long n1 = s1.count;
        long n2 = s2.count;

        if (n1 < n2)
        {
            return -1; 
        }
        else if (n1 > n2)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public final int compare(Object o1, Object o2)
    {
        // Compares rather than subtracts, so counts far apart cannot overflow an int result:
        // counts 3 and 7 give -1, and equal counts give 0.
        MimeTypeStat s1 = (MimeTypeStat)o1;
        MimeTypeStat s2 = (MimeTypeStat)o2;
        long n1 = s1.count;
        long n2 = s2.count;

        if (n1 < n2)
        {
            return -1; 
        }
        else if (n1 > n2)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
