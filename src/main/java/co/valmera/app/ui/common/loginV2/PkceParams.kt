package co.valmera.app.ui.common.loginV2

/** The PKCE pair of a WhatsApp (OTPless) sign-in, handed on with its OTP. */
class PkceParams(val codeVerifier: String?, val codeChallenge: String?)
