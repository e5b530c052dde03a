package com.vallenex.android.interfaces;

import com.vallenex.android.ItvList;
import com.vallenex.android.throwables.EdgeCommException;

/**
 * Category browsing with paging. getNextPage returns only the newly loaded page, not the items
 * loaded before it, so callers that show the whole category must append each page themselves. Keep
 * paging until isEndOfCategoryReached reports true. loadSubCategory and getNextPage can fail with
 * EdgeCommException or InstantiationException. The other methods declare no checked exceptions.
 */
public interface LoadableCategory {
    /**
     * Returns all the sub categories and contents of a specific node.
     *
     * @param parent    The category to be browsed.
     * @return          The content of the requested category.
     */
    ItvList<? extends CommonInfo> getCategory(CommonInfo parent, boolean skipCancel);

    /**
     * Returns only the playable contents of a specific node.
     * <p/>
     * This method behaves as {@link #getCategory(CommonInfo, boolean)} but returns only the
     * playable objects.
     *
     * @param parent    The category to be browsed.
     * @param skipCancel
     * @return          The playable content of the requested category.
     */
    ItvList<? extends CommonInfo> getCategoryPlayables(CommonInfo parent, boolean skipCancel);

    /**
     * Returns all sub categories of the given category.
     *
     * @param parent   The category to be browsed.
     * @return         The sub-categories of the given object.
     */
    ItvList<CommonInfo> getAllSubCategories(CommonInfo parent);

    /**
     * Loads all sub categories.
     *
     * @param parent    The category to be browsed.
     * @throws InstantiationException
     * @throws EdgeCommException
     */
    void loadSubCategory(CommonInfo parent) throws EdgeCommException, InstantiationException;

    /**
     * Checks whether the given category is a root category.
     *
     * @param parent The category to be checked.
     * @return       true if it is a root category.
     */
    boolean isRootCategory(CommonInfo parent);

    /**
     * Performs loading of subsequent set of assets for the given category.
     * @return The results of the current request WITHOUT the items loaded previously for the category.
     * @param category  The category to browse for subsequent set of assets.
     */
    ItvList<CommonInfo> getNextPage(CommonInfo category) throws EdgeCommException, InstantiationException;

    /**
     * Checks whether all items of the category have been loaded.
     *
     * @param parent    The category to be checked.
     * @return          true if no more items can be loaded for the category.
     */
    boolean isEndOfCategoryReached(CommonInfo parent);
}
