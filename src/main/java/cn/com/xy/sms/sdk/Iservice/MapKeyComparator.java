/*
 * Orders integer slot keys in ascending numeric order, so slot 1 comes before slot 8; null keys
 * throw.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.util.Comparator;

/**
 * Orders the sort slots of the actions: ascending sort value.
 */
public class MapKeyComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer slot1, Integer slot2) {
        return slot1.compareTo(slot2);
    }
}
