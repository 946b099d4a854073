/*
 * Immutable diagnostics holding a node id, runtime revision, runtime signer and a support flag.
 * The constructor rejects null strings and any string longer than 160 characters, so every
 * instance, including the all-empty EMPTY constant, carries non-null text within that bound.
 */
package com.talnotia.skazka.update.android;

public record UpdateDetails(String nodeId, String runtimeRevision, String runtimeSigner, boolean supportAvailable) {
    public static final UpdateDetails EMPTY = new UpdateDetails("", "", "", false);

    public UpdateDetails(String nodeId,
                         String runtimeRevision,
                         String runtimeSigner,
                         boolean supportAvailable) {
        // Length is counted in UTF-16 chars, so 160 passes and 161 throws. The exception names no
        // field, so a caller cannot tell which argument failed.
        if (nodeId == null
                || runtimeRevision == null
                || runtimeSigner == null
                || nodeId.length() > 160
                || runtimeRevision.length() > 160
                || runtimeSigner.length() > 160) {
            throw new IllegalArgumentException("Invalid update diagnostics");
        }
        this.nodeId = nodeId;
        this.runtimeRevision = runtimeRevision;
        this.runtimeSigner = runtimeSigner;
        this.supportAvailable = supportAvailable;
    }

    public String nodeId() { return nodeId; }

    public String runtimeRevision() { return runtimeRevision; }

    public String runtimeSigner() { return runtimeSigner; }

    public boolean supportAvailable() { return supportAvailable; }

}
