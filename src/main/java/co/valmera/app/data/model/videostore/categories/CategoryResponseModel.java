package co.valmera.app.data.model.videostore.categories;

import java.util.ArrayList;

/** The sub-categories of the store categories a course listing was opened with. */
public class CategoryResponseModel {

    private ArrayList<CategoryResponse> data;

    public ArrayList<CategoryResponse> getData() {
        return data;
    }

    public static class CategoryResponse {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
