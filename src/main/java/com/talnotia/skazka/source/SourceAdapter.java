/*
 * Minimal source contract of an id and a capability set; a null capability is never supported.
 */
package com.talnotia.skazka.source;

import java.util.Set;

public interface SourceAdapter {
    String id();

    Set<SourceCapability> capabilities();

    default boolean supports(SourceCapability capability) {
        return capability != null && capabilities().contains(capability);
    }
}
