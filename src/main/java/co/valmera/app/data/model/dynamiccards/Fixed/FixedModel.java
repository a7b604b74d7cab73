package co.valmera.app.data.model.dynamiccards.Fixed;

/** The user's subscription as the tabs response sends it; the home cards page shows its title above the cards. */
public class FixedModel {

    private String title;

    public String getTitle() {
        return title;
    }
}
