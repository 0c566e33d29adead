package com.renvodor.renvodor.Utility;

import com.renvodor.renvodor.model.Group;

import java.util.Comparator;

public class ValueComparator implements Comparator{
    public int compare(Object objectOne, Object objectTwo) {
        return compareByValue((Group) objectOne, (Group) objectTwo);

    }

    public int compareByValue(Group one, Group two) {
        if (one.getValue() == two.getValue())
            return 0;
        else if (one.getValue() > two.getValue())
            return 1;
        else
            return -1;
    }
}
