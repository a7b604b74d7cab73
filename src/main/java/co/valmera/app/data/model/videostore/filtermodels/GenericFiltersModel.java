/*
 * Maps the response as data, then a list of CourseFilter objects, which stays null when the
 * response has no filters list.
 */
package co.valmera.app.data.model.videostore.filtermodels;

import java.util.ArrayList;

/** The filters the store offers for a listing. */
public class GenericFiltersModel {

    private FiltersData data;

    public FiltersData getData() {
        return data;
    }

    public static class FiltersData {

        private ArrayList<CourseFilter> filters;

        public ArrayList<CourseFilter> getFilters() {
            return filters;
        }
    }
}
