package co.valmera.app.data.model.sms;

import java.util.ArrayList;

/** How many SMS a text takes: the count, how full the last one is (percent) and notes on the count. */
public class SmsCountDetailModel {

    private int smsLength;
    private float smsPercentage;
    private ArrayList<String> infoMessageList;

    public int getSmsLength() {
        return smsLength;
    }

    public float getSmsPercentage() {
        return smsPercentage;
    }

    public ArrayList<String> getInfoMessageList() {
        return infoMessageList;
    }
}
