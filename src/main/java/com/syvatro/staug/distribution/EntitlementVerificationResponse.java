package com.syvatro.staug.distribution;

import com.syvatro.staug.model.vo.FolioDescriptor;

/**
 * Answer of the distribution server to an entitlement verification: the folio as the server
 * describes it (its id set) and the nonce to send back once the download is complete.
 */
public class EntitlementVerificationResponse
{
    /**
     * Both fields stay null until the server's answer fills them in.
     */
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;
}
