package co.valmera.app.data.model.chatV2;

import java.util.ArrayList;

/** A tutor a learner can chat under: the row's id, the tutor's id, name and picture. */
public class TutorListItemModel {

    private String id;
    private String tutorId;
    private String name;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getTutorId() {
        return tutorId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The list as the backend sends it. */
    public static class Response {
        private ArrayList<TutorListItemModel> data;

        public ArrayList<TutorListItemModel> getData() {
            return data;
        }
    }
}
