/*
 * Orders ItemDetails entries by their names, compared without regard to letter case.
 */
package com.altemex.multiwindowmanager;

import java.util.Comparator;

public class CustomComparator implements Comparator<ItemDetails> {
    @Override
        public int compare(ItemDetails o1, ItemDetails o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
