package com.xk72.charles.gui.settings;

/**
 * The fields of the PEM import panel that can hold an error.
 */
enum ImportCertificateHelper$ImportPemPanel$ErrorType {
    /**
     * Keys of the panel's error labels. While any label is shown, preSave refuses.
     */
    CERT_CHAIN, PRIVATE_KEY
}
