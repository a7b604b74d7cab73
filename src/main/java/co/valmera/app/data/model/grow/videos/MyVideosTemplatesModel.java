package co.valmera.app.data.model.grow.videos;

import java.util.ArrayList;

/** A page of the tutor's saved grow videos; toClear is set for the first page, whose rows replace those shown. */
public class MyVideosTemplatesModel {

    private MyVideosList list;
    private boolean toClear;

    public MyVideosList getList() {
        return list;
    }

    public boolean getToClear() {
        return toClear;
    }

    public void setToClear(boolean toClear) {
        this.toClear = toClear;
    }

    public static class MyVideosList {
        private ArrayList<MyVideoTemplateModel> myVideosList;
        private int count;

        public ArrayList<MyVideoTemplateModel> getMyVideosList() {
            return myVideosList;
        }

        public int getCount() {
            return count;
        }
    }
}
