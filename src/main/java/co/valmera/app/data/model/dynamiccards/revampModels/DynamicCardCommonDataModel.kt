/*
 * Describes one home card: a background colour and a Card with title, image and up to three Cta
 * parts, all nullable.
 */
package co.valmera.app.data.model.dynamiccards.revampModels

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A card with its colours, its emblem and its two actions. */
class DynamicCardCommonDataModel {
    var bgColor: String? = null
    var card: Card? = null

    class Card {
        var title: String? = null
        var titleColor: String? = null
        var imageUrl: String? = null
        var emblem1: Cta? = null
        var cta: Cta? = null
        var cta2: Cta? = null
    }

    /**
     * Shared by the emblem and both buttons: label text, colours and the target link.
     */
    class Cta {
        var text: String? = null
        var color: String? = null
        var bgColor: String? = null
        var deeplink: DeeplinkModel? = null
    }
}
