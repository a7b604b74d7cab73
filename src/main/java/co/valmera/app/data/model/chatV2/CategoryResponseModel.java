package co.valmera.app.data.model.chatV2;

import java.util.ArrayList;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** The categories offered to the user; after saving, also the thank-you message and where to go next. */
public class CategoryResponseModel {

    private CategoryResponse data;
    private String message;
    private DeeplinkModel deeplink;

    public CategoryResponse getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }

    public static class CategoryResponse {

        private String title;
        private ArrayList<Category> categories;

        public String getTitle() {
            return title;
        }

        public ArrayList<Category> getCategories() {
            return categories;
        }
    }
}
