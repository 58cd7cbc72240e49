/*
 * Holds string identifiers for operations such as signing, encryption, envelopes, certificate
 * handling and image checks, each value prefixed with TO_.
 */
package com.seldebex.hnxacasdk.bean

class Flag {
    companion object FlagCompanion{
        private val OPEN_ENVELOPE = "TO_OPEN_ENVELOPE"
        private val ASY_DECRYPT = "TO_ASY_DECRYPT"
        private val SIGN_HASH_DATA_P7 = "TO_SIGN_HASH_DATA_P7"
        private val GENERATOR_KEYPAIR ="TO_GENERATOR_KEYPAIR"
        private val SIGN_DATA = "TO_SIGN_DATA"
        private val SIGN_DATA_P7 = "TO_SIGN_DATA_P7"
        private val SELF_CHECK = "TO_SELF_CHECK"
        private val SCAN_CODE = "TO_SCAN_CODE"
        private val UN_REGISTER = "TO_UN_REGISTER"

        private val ASY_ENCRYPT = "TO_ASY_ENCRYPT"
        private val DELETE_APP = "TO_DELETE_APP"
        private val GET_CERT = "TO_GET_CERT"
        private val SYMM_DECRYPT = "TO_SYMM_DECRYPT"

        /**
         * Being a function, it reads HASH_DATA at call time, after the companion has initialised,
         * so declaring HASH_DATA below it is harmless; it is the only public way to read a
         * companion value.
         */
        fun getHashData():String{
            return HASH_DATA
        }

        private val APPLY_CERT = "TO_APPLY_CERT"
        private val SYMM_ENCRYPT = "TO_SYMM_ENCRYPT"

        private val HASH_DATA = "TO_HASH_DATA"

        private val MOTIFY_PIN = "TO_MOTIFY_PIN"
        private val SIGN_HASH_DATA = "TO_SIGN_HASH_DATA"

        private val DELETE_ALL_CERT = "TO_DELETE_ALL_CERT"

        private val MAKE_ENVELOPE = "TO_MAKE_ENVELOPE"

        private val FACE_compare = "TO_FACE_compare"

        private val GENERATOR_QR_CODE = "TO_GENERATOR_QR_CODE"

        private val OCR_ID_CARD = "TO_OCR_ID_CARD"

        private val LIVENESS_CHECK = "TO_LIVENESS_CHECK"

    }

    /**
     * Unlike the companion values, this is a mutable per-instance property visible across the
     * module, so reading it needs a Flag instance.
     */
    internal var GEN_RANDOM = "TO_GEN_REAL_RANDOM"
}
