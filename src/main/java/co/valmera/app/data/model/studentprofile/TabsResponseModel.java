package co.valmera.app.data.model.studentprofile;

import java.util.ArrayList;

/** A user's profile as the backend sends it: the header and the tabs. */
public class TabsResponseModel {

    private TabsResponse data;

    public TabsResponse getData() {
        return data;
    }

    public static class TabsResponse {
        private MetaData metaData;
        private ArrayList<Tab> tabs;

        public MetaData getMetaData() {
            return metaData;
        }

        public ArrayList<Tab> getTabs() {
            return tabs;
        }
    }
}
