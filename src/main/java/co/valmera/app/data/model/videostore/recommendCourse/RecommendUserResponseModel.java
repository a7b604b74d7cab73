package co.valmera.app.data.model.videostore.recommendCourse;

import java.util.ArrayList;

/** One page of the students a course can be recommended to, with the count of all that match. */
public class RecommendUserResponseModel {

    private RecommendUserResponse data;

    public RecommendUserResponse getData() {
        return data;
    }

    public static class RecommendUserResponse {

        private ArrayList<RecommendUser> list;
        private Integer count;

        public ArrayList<RecommendUser> getList() {
            return list;
        }

        public Integer getCount() {
            return count;
        }
    }
}
