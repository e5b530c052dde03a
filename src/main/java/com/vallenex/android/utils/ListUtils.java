package com.vallenex.android.utils;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This utility class has methods to aid in working with lists in the data model.
 */
public class ListUtils {
    /**
     * Interleaves the lists in rounds, taking up to chunkSize items from each list in turn. For
     * example, [a1,a2,a3] and [b1] with chunkSize 2 give a1,a2,b1,a3. With exactly one list, that
     * same list object is returned. With no lists, the result is an empty ItvList.
     */
    public static List<CommonInfo> combineLists(int chunkSize,
        List<CommonInfo>... lists) {
        List<CommonInfo> combinedList = null;
        if (lists.length == 1) {
            combinedList = lists[0];
        }
        else {
            combinedList = new ItvList<CommonInfo>();
            int totalLength = 0;
            ArrayList<Iterator<CommonInfo>> iterators = new ArrayList<Iterator<CommonInfo>>(
                lists.length);

            // get iterators and total number of assets
            for (int i = 0; i < lists.length; i++) {
                iterators.add(lists[i].iterator());
                totalLength += lists[i].size();
            }

            // while not all assets included
            while (combinedList.size() < totalLength) {
                // traverse each list
                for (int j = 0; j < lists.length; j++) {
                    Iterator<CommonInfo> iterator = iterators.get(j);
                    // add up to chunkSize items from this list
                    for (int i = 0; i < chunkSize; i++) {
                        if (iterator.hasNext()) {
                            combinedList.add(iterator.next());
                        }

                    }

                }
            }
        }

        return combinedList;
    }

    /**
     * Сортируем список по типу в порядке, указанном в параметре sortOrder.
     * Элементы других типов в результат не попадают.
     * 
     * @param itemList
     * @param sortOrder
     * @return new sorted ItvList
     */
    public static <E extends CommonInfo> List<E> sortListByType(
        List<E> itemList, ItvObjectType... sortOrder) {
        // Items keep their input order within each type. A type listed twice in sortOrder adds its
        // items twice.
        ItvList<E> sortedList = new ItvList<E>(itemList.size());

        for (ItvObjectType type : sortOrder) {
            for (E item : itemList) {
                if (item.getType() == type) {
                    sortedList.add(item);
                }
            }
        }
        return sortedList;
    }

    /**
     * Use reflection to call a boolean method, if that boolean is found to be true,
     * then the object will be added to the return list.
     * 
     * @param objs
     *            - List to be iterated through
     * @param method
     *            - method to be called
     * @return new list of the items for which the method returned true
     */
    public static <E extends CommonInfo> List<E> filterListByMethodResponse(
        List<E> objs, String method) {
        ItvList<E> returnItems = new ItvList<E>(objs.size());

        for (E item : objs) {
            boolean addItem = false;
            try {
                // getDeclaredMethod only sees methods declared on the item's own runtime class,
                // not inherited ones. A lookup or invoke failure, or a non-Boolean result, leaves
                // addItem false, so the item is dropped.
                Method m = item.getClass().getDeclaredMethod(method,
                    (Class<?>[]) null);
                addItem = (Boolean) m.invoke(item, (Object[]) null);
            }
            catch (NoSuchMethodException e) {
            }
            catch (ClassCastException e) {
            }
            catch (IllegalArgumentException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
            if (addItem) {
                returnItems.add(item);
            }
        }

        return returnItems;
    }
}
