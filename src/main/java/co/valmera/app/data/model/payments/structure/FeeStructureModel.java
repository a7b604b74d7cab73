/*
 * Holds the parsed structures; the list is empty rather than null when the key is absent.
 */
package co.valmera.app.data.model.payments.structure;

import java.util.ArrayList;

/** {"structures": [...]}: the tutor's fee structures. */
public class FeeStructureModel {

    private ArrayList<FeeStructure> structures = new ArrayList<>();

    public ArrayList<FeeStructure> getStructures() {
        return structures;
    }
}
