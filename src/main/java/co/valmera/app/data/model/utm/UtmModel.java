/*
 * Holds the six referrer values, set once through the constructor and only read afterwards.
 */
package co.valmera.app.data.model.utm;

/** The utm_* values of the install referrer. */
public class UtmModel {

    private String source;
    private String medium;
    private String campaign;
    private String term;
    private String content;
    private String anid;

    /**
     * All six parameters are Strings, so passing them in another order compiles but files values
     * under the wrong getter; none is checked for null.
     */
    public UtmModel(String source, String medium, String campaign, String term, String content, String anid) {
        this.source = source;
        this.medium = medium;
        this.campaign = campaign;
        this.term = term;
        this.content = content;
        this.anid = anid;
    }

    public String getSource() {
        return source;
    }

    public String getMedium() {
        return medium;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getTerm() {
        return term;
    }

    public String getContent() {
        return content;
    }

    public String getAnid() {
        return anid;
    }
}
