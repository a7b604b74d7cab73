/*
 * Maps the response as data, then categoryList, then each Category's name and deeplink.
 */
package co.valmera.app.data.model.videostore.categories;

import java.util.ArrayList;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** The store's sub-categories of one category, each with the deeplink a tap follows. */
public class GetCategoryResponseModel {

    private CategoryList data;

    public CategoryList getData() {
        return data;
    }

    public static class CategoryList {

        /**
         * Not initialised, so it is null unless the response carries the list; read it with a null
         * check.
         */
        private ArrayList<Category> categoryList;

        public ArrayList<Category> getCategoryList() {
            return categoryList;
        }
    }

    public static class Category {

        private String name;
        private DeeplinkModel deeplink;

        public String getName() {
            return name;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }
}
