package co.valmera.app.data.model.jwplayer;

/** One help video of the organisation's list (kept as a whole; no field is read yet). */
public class HelpVideoData {
}
