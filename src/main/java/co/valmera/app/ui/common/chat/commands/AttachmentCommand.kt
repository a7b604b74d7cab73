package co.valmera.app.ui.common.chat.commands

import java.io.File

/** A file picked to send in a chat (camera, gallery or document) and its attachment type. */
class AttachmentCommand(val file: File?, val type: Int)
