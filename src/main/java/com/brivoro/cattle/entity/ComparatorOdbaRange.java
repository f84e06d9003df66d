package com.brivoro.cattle.entity;

import java.util.Comparator;

/**
 * This raw comparator casts both arguments, so anything other than ODBARange throws
 * ClassCastException.
 */
public class ComparatorOdbaRange implements Comparator {
		/*
         * int compare(Object o1, Object o2) 返回一个基本类型的整型，
		 * 返回负数表示：o1 小于o2，
		 * 返回0 表示：o1和o2相等，
		 * 返回正数表示：o1大于o2。
		 */
    @Override
    public int compare(Object o1, Object o2) {
        // 按照对象中的index升序排序
        ODBARange s1 = (ODBARange) o1;
        ODBARange s2 = (ODBARange) o2;
        // Integer.compare gives ascending index order without the overflow risk of subtracting the
        // two values.
        int flag = Integer.compare(s1.index, s2.index);
        return flag;
    }
}
