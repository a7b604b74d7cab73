package co.valmera.app.data.model.dynamiccards.cards;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/** {"data": {"cards": [...]}}: the home cards of the user's role. */
public class FetchCardsResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<JsonObject> cards;

        public ArrayList<JsonObject> getCards() {
            return cards;
        }
    }
}
