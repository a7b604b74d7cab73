package co.valmera.app.data.model.tabs;

import java.util.ArrayList;

/** {"data": {"tabs": [...]}}: the bottom tabs of the user's home, in their order. */
public class BottomTabsResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<BottomTabs> tabs;

        public ArrayList<BottomTabs> getTabs() {
            return tabs;
        }
    }
}
