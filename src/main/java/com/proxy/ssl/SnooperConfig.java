package com.proxy.ssl;

/**
 * A position among the generated SSL socket configurations: which cipher choice, which protocol group and whether
 * SSLv2Hello is enabled. advance steps through them with SSLv2Hello changing fastest and the cipher choice slowest;
 * once every configuration has been passed, choiceIndex equals the number of cipher choices.
 */
final class SnooperConfig {

    int choiceIndex;
    int groupIndex;
    boolean includeSslV2Hello;

    SnooperConfig(final int choiceIndex, final int groupIndex, final boolean includeSslV2Hello) {
        this.choiceIndex = choiceIndex;
        this.groupIndex = groupIndex;
        this.includeSslV2Hello = includeSslV2Hello;
    }

    /**
     * Move the given configuration on to the next one. The SSLv2Hello variant is only visited when the SSL context
     * supports SSLv2Hello.
     */
    static void advance(final SnooperConfig config) {
        // Example with three protocol groups and SSLv2Hello supported: (0,0,false), (0,0,true),
        // (0,1,false) … (0,2,true), then (1,0,false).
        if (!config.includeSslV2Hello && SSLSocketConfigurationGenerator.supportsSslV2Hello) {
            config.includeSslV2Hello = true;
            return;
        }
        config.includeSslV2Hello = false;
        // Past the last group, groupIndex wraps to zero and the cipher choice moves on.
        if (++config.groupIndex < SSLSocketConfigurationGenerator.PROTOCOL_GROUPS.length) {
            return;
        }
        config.groupIndex = 0;
        // Not bounded here; callers stop once it reaches the number of cipher choices.
        ++config.choiceIndex;
    }

    @Override
    public final String toString() {
        return "choiceIndex = " + choiceIndex + ", groupIndex = " + groupIndex + ", includeSslV2Hello = " + includeSslV2Hello;
    }
}
