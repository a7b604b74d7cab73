package co.valmera.app.data.model.base;

import java.util.ArrayList;

/** A list of subjects or chapters: {data: {list: [NameId]}}. */
public class NameIdModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<NameId> list;

        public ArrayList<NameId> getList() {
            return list;
        }
    }
}
