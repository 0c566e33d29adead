/*
 * Raw Comparator that orders Group objects by ascending getSortOrder; compare casts both
 * arguments, so any other type throws ClassCastException.
 */
package com.renvodor.renvodor.Utility;

import com.renvodor.renvodor.model.Group;

import java.util.Comparator;

public class ValueComparator implements Comparator{
    public int compare(Object objectOne, Object objectTwo) {
        return compareBySortOrder((Group) objectOne, (Group) objectTwo);

    }

    /**
     * Equal sort orders return 0, so a stable sort such as Collections.sort keeps those groups in
     * their existing order.
     */
    public int compareBySortOrder(Group one, Group two) {
        if (one.getSortOrder() == two.getSortOrder())
            return 0;
        else if (one.getSortOrder() > two.getSortOrder())
            return 1;
        else
            return -1;
    }
}
