package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** One page of a group chat's members, with how many there are in all. */
public class ParticipantsResponseModel {

    @SerializedName("data")
    private ParticipantsResponse participantsResponse;

    public ParticipantsResponse getParticipantsResponse() {
        return participantsResponse;
    }

    public static class ParticipantsResponse {
        private ArrayList<ChatUser> participantList;
        private int totalCount;

        public ArrayList<ChatUser> getParticipantList() {
            return participantList;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
